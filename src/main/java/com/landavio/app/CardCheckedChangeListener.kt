/*
 * Forwards a checkbox's checked-state change to TempleCardPrintManager.handleCheckedChange. It
 * passes along the card index, lists, scale, button and label captured when the listener was
 * built.
 */
package com.landavio.app

import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView

class CardCheckedChangeListener(
    private val index: Int,
    private val cards: List<*>,
    private val scale: Float,
    private val selection: List<*>,
    private val button: Button,
    private val label: TextView
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        TempleCardPrintManager.handleCheckedChange(index, cards, scale, selection, button, label, compoundButton, isChecked)
    }
}
