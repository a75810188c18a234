/*
 * Routes URLs opened in a popup WebView window, and the popup itself never loads them. Card URLs
 * go with their cookies to the print manager; all other URLs load in the main WebView. handledCard
 * is shared by both callbacks so that onPageStarted skips a card already handed over.
 */
package com.landavio.app

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

/**
 * WebViewClient for windows the page opens: card URLs go to the print manager,
 * other URLs load in the main WebView.
 */
class CardInterceptWebViewClient(
    private val handledCard: Ref.BooleanRef,
    private val activity: MainActivity
) : WebViewClient() {
    // Intercept URL loads in the new window
    override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
    ): Boolean {
        // A null request returns false, which leaves the load to the WebView.
        val url = request?.url?.toString() ?: return false
        KioskLog.d("LandaVioNewTab", "New tab URL intercepted: $url")

        // Card URLs are handed to the print manager instead of being loaded
        if (TempleCardPrintManager.matchesCardUrl(url)) {
            // Set before handing off so that onPageStarted does not send the same card again.
            handledCard.element = true

            // Pass the page's cookies along with the card URL
            val cookie = CookieManager.getInstance().getCookie(url)
            activity.templeCardPrintManager.handleCardUrl(url, cookie)
            return true // Cancels loading this URL in the WebView
        }

        // Other links open in the main WebView
        activity.runOnUiThread { activity.binding.webView.loadUrl(url) }
        // Returning true cancels the load in the popup; the URL is loaded in the main WebView on
        // the UI thread instead.
        return true
    }

    // Fallback check in case the card URL starts loading without being intercepted above
    override fun onPageStarted(
            view: WebView?,
            url: String?,
            favicon: Bitmap?
    ) {
        if (!handledCard.element && url != null && TempleCardPrintManager.matchesCardUrl(url)) {
            handledCard.element = true
            val cookie = CookieManager.getInstance().getCookie(url)
            activity.templeCardPrintManager.handleCardUrl(url, cookie)
        }
    }
}
