/*
 * Routes a remote command and its optional JSON payload from the sync service to
 * MainActivity.handleRemoteCommand on the UI thread.
 */
package com.landavio.app

import com.google.gson.JsonObject

internal class ServiceCommandCallback(
    private val activity: MainActivity
) : (String, JsonObject?) -> Unit {
    override fun invoke(command: String, payload: JsonObject?) {
        activity.runOnUiThread {
            activity.handleRemoteCommand(command, payload)
        }
    }
}
