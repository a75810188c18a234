/*
 * Returns true when a timestamp lies more than 3000 before the captured now value.
 */
package com.landavio.app

internal class DispatchKeyTimeout(private val now: Long) : (Long) -> Boolean {
    override fun invoke(timestamp: Long): Boolean {
        return now - timestamp > 3_000L
    }
}
