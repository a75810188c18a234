/*
 * Uploads a Base64 screenshot through the activity's sync service; a null image or a null service
 * is skipped.
 */
package com.landavio.app

internal class ServiceScreenshotCallback(
    private val activity: MainActivity
) : (String?) -> Unit {
    override fun invoke(base64Img: String?) {
        if (base64Img != null) {
            activity.syncService?.uploadScreenshot(base64Img)
        }
    }
}
