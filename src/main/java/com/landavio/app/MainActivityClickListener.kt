/*
 * Forwards a view click to MainActivity.handleDialogClick together with the dialog state captured
 * at construction. The pending holder is a Ref, so the handler can replace its element in place.
 */
package com.landavio.app

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class MainActivityClickListener(
    val label: TextView,
    val pending: Ref.ObjectRef<*>,
    val index: Int,
    val items: List<*>,
    val text: String,
    val anchor: View,
    val dialog: AlertDialog,
    val activity: MainActivity,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        MainActivity.handleDialogClick(
            label,
            pending,
            index,
            items,
            text,
            anchor,
            dialog,
            activity,
            view,
        )
    }
}
