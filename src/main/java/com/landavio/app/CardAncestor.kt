/*
 * Holds a page index, card index, full name and person ID, compared by value.
 */
package com.landavio.app

data class CardAncestor(
    val pageIndex: Int,
    val cardIndex: Int,
    val fullName: String,
    val personId: String
)
