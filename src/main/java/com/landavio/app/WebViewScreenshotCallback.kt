/*
 * Uploads a non-null Base64 WebView screenshot through syncService, skipping null images and a
 * null service.
 */
package com.landavio.app

internal class WebViewScreenshotCallback(
    private val activity: MainActivity
) : (String?) -> Unit {
    override fun invoke(base64Img: String?) {
        if (base64Img != null) {
            activity.syncService?.uploadScreenshot(base64Img)
        }
    }
}
