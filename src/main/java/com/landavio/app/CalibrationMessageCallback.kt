/*
 * Shows a calibration message as a long toast, then opens the card length calibration dialog 500
 * ms later through the decor view.
 */
package com.landavio.app

import android.widget.Toast

internal class CalibrationMessageCallback(
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        activity.window.decorView.postDelayed({ activity.showCardLengthCalibrationDialog() }, 500)
    }
}
