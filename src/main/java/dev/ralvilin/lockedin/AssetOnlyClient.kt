package dev.ralvilin.lockedin

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Only our own assets load in-WebView. Any other link is handed off to
 *  an external app; a request without a URL is blocked. */
class AssetOnlyClient(private val ctx: Context) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val u = request?.url ?: return true
        val s = u.toString()
        // Asset URLs stay in this WebView; every other URL returns true below.
        if (s.startsWith("file:///android_asset/")) return false // safe to load
        try {
            // NEW_TASK is needed because ctx need not be an Activity. If no app can open the link,
            // it is dropped silently.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
        return true
    }
}
