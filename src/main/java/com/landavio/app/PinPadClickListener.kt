/*
 * Forwards a view click to MainActivity.handlePinPadClick together with the dialog state captured
 * at construction. The entered-PIN holder is a Ref, so the handler can replace its element in place.
 */
package com.landavio.app

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class PinPadClickListener(
    val errorLabel: TextView,
    val enteredPin: Ref.ObjectRef<*>,
    val pinLength: Int,
    val dots: List<*>,
    val adminPin: String,
    val dotsContainer: View,
    val dialog: AlertDialog,
    val activity: MainActivity,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        MainActivity.handlePinPadClick(
            errorLabel,
            enteredPin,
            pinLength,
            dots,
            adminPin,
            dotsContainer,
            dialog,
            activity,
            view,
        )
    }
}
