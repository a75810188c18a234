/*
 * Adapts a dialog key listener to MainActivity.handleDialogKey. It passes along the dialog state
 * captured at construction (the pending Ref, label, items, index, text and anchor view), so each
 * key press is handled with those values.
 */
package com.landavio.app

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class MainActivityKeyListener(
    val pending: Ref.ObjectRef<*>,
    val label: TextView,
    val dialog: AlertDialog,
    val index: Int,
    val items: List<*>,
    val text: String,
    val anchor: View,
    val activity: MainActivity,
) : DialogInterface.OnKeyListener {

    /**
     * Returns handleDialogKey's result as is. True tells the dialog the key was consumed.
     */
    override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return MainActivity.handleDialogKey(
            pending,
            label,
            dialog,
            index,
            items,
            text,
            anchor,
            activity,
            dialogInterface,
            keyCode,
            event,
        )
    }
}
