package com.lorvilix.ump

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** El origen de la página; lo que sale de él se abre en otra app. */
private const val ORIGEN = "https://cdn.example"

/**
 * Client of the page's WebView. When document-start scripts are not supported ([antes] false) the
 * bridge goes in as each page starts. The finished load marks the page as loaded and hands on a
 * sign-in token that arrived before it.
 */
class ClienteWeb(private val antes: Boolean, private val act: MainActivity) : WebViewClient() {
    override fun onPageStarted(v: WebView, url: String?, icono: Bitmap?) {
        if (!antes) v.evaluateJavascript(act.PUENTE, null)
    }

    override fun onPageFinished(v: WebView, url: String?) {
        act.cargo = true
        act.tokenPendiente?.let { act.entrarConToken(it) }
    }

    override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
        val u = r.url
        if ("${u.scheme}://${u.authority}" == ORIGEN) return false
        act.afuera(u)
        return true
    }
}

/**
 * Client of the throwaway WebView that carries a window the page opens (window.open,
 * target=_blank): its first address goes to another app and the WebView is dropped.
 */
class ClienteVentana(private val act: MainActivity) : WebViewClient() {
    private var fuera = false

    override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
        salir(v, r.url)
        return true
    }

    override fun onPageStarted(v: WebView, url: String?, icono: Bitmap?) {
        if (url != null && url.startsWith("http")) salir(v, Uri.parse(url))
    }

    private fun salir(v: WebView, u: Uri) {
        if (fuera) return
        fuera = true
        act.afuera(u)
        v.stopLoading()
        v.post { v.destroy() }
    }
}
