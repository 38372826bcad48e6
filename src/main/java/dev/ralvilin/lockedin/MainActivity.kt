package dev.ralvilin.lockedin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/** Het startscherm: één WebView met de pagina's uit de assets, via [Bridge] aan de app gekoppeld.
 *  De quiz in de app draait in dezelfde WebView. */
class MainActivity : Activity(), Bridge.Host {

    private companion object {
        const val HOME = "file:///android_asset/index.html"
        const val PICK = 7
    }

    private lateinit var web: WebView

    /** Wacht op het bestand dat de gebruiker kiest voor een bestandsveld van de pagina. */
    private var picked: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            setBackgroundColor(0xFF14162B.toInt())
            webViewClient = AssetOnlyClient(this@MainActivity)
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(v: WebView?, cb: ValueCallback<Array<Uri>>?, p: FileChooserParams?): Boolean {
                    picked?.onReceiveValue(null)
                    picked = cb
                    val pick = p?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                    try { startActivityForResult(pick, PICK) } catch (e: Exception) { picked = null; cb?.onReceiveValue(null) }
                    return true
                }
            }
            addJavascriptInterface(Bridge(this@MainActivity, this@MainActivity, false), "LockedIn")
        }
        setContentView(web)
        // Zonder deze toestemming tonen de meldingen van Notify niets (API 33+).
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        web.loadUrl(HOME)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != PICK) return super.onActivityResult(requestCode, resultCode, data)
        picked?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        picked = null
    }

    override fun js(code: String) { runOnUiThread { web.evaluateJavascript(code, null) } }

    override fun closeQuiz() { runOnUiThread { web.loadUrl(HOME) } }
}
