/*
 * Initializes the shared Store at process start and, only in debuggable builds, turns on WebView
 * remote debugging.
 */
package dev.ralvilin.lockedin

import android.app.Application
import android.content.pm.ApplicationInfo
import android.webkit.WebView

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
            WebView.setWebContentsDebuggingEnabled(true)
    }
}
