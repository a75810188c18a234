/*
 * Adapts a dialog key listener to MainActivity.handlePinPadKey. It passes along the dialog state
 * captured at construction (the entered-PIN Ref, error label, dots, PIN length, PIN and dots
 * view), so each key press is handled with those values.
 */
package com.landavio.app

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class PinPadKeyListener(
    val enteredPin: Ref.ObjectRef<*>,
    val errorLabel: TextView,
    val dialog: AlertDialog,
    val pinLength: Int,
    val dots: List<*>,
    val adminPin: String,
    val dotsContainer: View,
    val activity: MainActivity,
) : DialogInterface.OnKeyListener {

    /**
     * Returns handlePinPadKey's result as is. True tells the dialog the key was consumed.
     */
    override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return MainActivity.handlePinPadKey(
            enteredPin,
            errorLabel,
            dialog,
            pinLength,
            dots,
            adminPin,
            dotsContainer,
            activity,
            dialogInterface,
            keyCode,
            event,
        )
    }
}
