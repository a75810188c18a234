/*
 * Holds a float position paired with integer start and end bounds.
 */
package com.landavio.app

data class Line(val pos: Float, val start: Int, val end: Int)
