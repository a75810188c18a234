/*
 * Produces screenshots as base64 JPEG data URLs and hands them to a String? callback.
 * captureWindow tries a PixelCopy of the whole window on API 26 and above. It falls back to
 * captureSoftware, which draws only the WebView, when there is no window, PixelCopy fails, the API
 * is older or an exception occurs. Both routes end in compressBitmap, and null is delivered when
 * no WebView is found or drawing throws.
 */
package com.landavio.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.PixelCopy
import android.webkit.WebView
import java.io.ByteArrayOutputStream

object ScreenshotCapturer {
    private const val TAG = "ScreenshotCapturer"

    /**
     * Captures the full window as a base64 JPEG data URL.
     * Uses PixelCopy on API 26+ and falls back to a software capture of the WebView
     * when PixelCopy is unavailable or fails.
     */
    fun captureWindow(activity: Activity, callback: (String?) -> Unit) {
        // Window and view access happen on the UI thread, and every callback path also runs there.
        activity.runOnUiThread {
            try {
                val window = activity.window
                if (window == null) {
                    Log.w(TAG, "Window is null, falling back to software capture")
                    callback(captureSoftware(activity.findViewById(R.id.webView)))
                    return@runOnUiThread
                }

                val decorView = window.decorView
                // A decor view that has not been laid out reports 0, so 1080x1920 defaults stop
                // createBitmap from rejecting a zero size.
                val width = decorView.width.takeIf { it > 0 } ?: 1080
                val height = decorView.height.takeIf { it > 0 } ?: 1920

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    // The null source rect copies the whole window, and the listener is posted to
                    // the main looper, so the callback arrives later on the UI thread.
                    PixelCopy.request(
                        window,
                        null,
                        bitmap,
                        { result ->
                            if (result == PixelCopy.SUCCESS) {
                                callback(compressBitmap(bitmap))
                            } else {
                                Log.w(TAG, "PixelCopy returned status code: $result, using software fallback")
                                callback(captureSoftware(activity.findViewById(R.id.webView)))
                            }
                        },
                        Handler(Looper.getMainLooper())
                    )
                } else {
                    // API < 26: capture only the WebView in software.
                    callback(captureSoftware(activity.findViewById<WebView>(R.id.webView)))
                }
            } catch (e: Exception) {
                // Failures such as bitmap allocation or PixelCopy.request errors still end in a
                // software attempt, so the caller gets an answer.
                Log.e(TAG, "Exception during captureWindow: ${e.message}", e)
                callback(captureSoftware(activity.findViewById(R.id.webView)))
            }
        }
    }

    /**
     * Captures just the WebView content.
     */
    fun captureWebViewBase64(webView: WebView?): String? {
        return captureSoftware(webView)
    }

    private fun captureSoftware(webView: WebView?): String? {
        // Without a WebView there is nothing to draw, so the result is null rather than an empty
        // image.
        if (webView == null) return null
        return try {
            // Uses the same zero-size guard as captureWindow, with 800x1200 defaults.
            val width = webView.width.takeIf { it > 0 } ?: 800
            val height = webView.height.takeIf { it > 0 } ?: 1200
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            webView.draw(canvas)
            compressBitmap(bitmap)
        } catch (e: Exception) {
            Log.e(TAG, "Software capture failed: ${e.message}")
            null
        }
    }

    private fun compressBitmap(bitmap: Bitmap): String {
        val targetWidth = 600
        // Width is fixed at 600 and height keeps the aspect ratio, with a floor of 100. For
        // example, 1080x1920 gives 600/1080*1920 ≈ 1066.
        val targetHeight = (targetWidth.toFloat() / bitmap.width * bitmap.height).toInt().coerceAtLeast(100)
        val scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
        val stream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 75, stream)
        val bytes = stream.toByteArray()
        // NO_WRAP keeps the base64 text free of line breaks, so the data URL stays one unbroken
        // string.
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
