/*
 * Formats a RectF as left,top and width x height to one decimal, e.g. "[1.0,2.5 10.0x4.0pt]".
 */
package com.landavio.app

import android.graphics.RectF

internal object RectFormatter : (RectF) -> CharSequence {
    override fun invoke(rect: RectF): CharSequence {
        return String.format("[%.1f,%.1f %.1fx%.1fpt]", rect.left, rect.top, rect.width(), rect.height())
    }
}
