package com.jalvelix.hutor3d

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * Единственный экран: WebView с веб-фронтом игры (assets/index.html).
 * Менеджеры возвращают ответы во фронт через evalJs.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(NbBridge(this), "NB")
        setContentView(web)
        web.loadUrl("file:///android_asset/index.html")
    }

    /** Выполнить JS во фронте; менеджеры зовут из своих потоков, поэтому — на UI-потоке. */
    fun evalJs(js: String) {
        runOnUiThread { web.evaluateJavascript(js, null) }
    }

    override fun onResume() {
        super.onResume()
        MessageManager.onResume(this)
    }

    override fun onPause() {
        MessageManager.onPause(this)
        super.onPause()
    }
}
