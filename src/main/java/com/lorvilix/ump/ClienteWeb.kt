package com.lorvilix.ump

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** El origen de la página; lo que sale de él se abre en otra app. */
private const val ORIGEN = "https://cdn.example"

/**
 * Cliente del WebView de la página. Si no hay scripts de document-start ([antes] false), el puente
 * entra al empezar cada página. La carga terminada marca la página como cargada, le dice la vista de
 * la pestaña en pantalla y le pasa el token de entrada que llegó antes; si falló la página misma, se
 * abre la copia local.
 */
class ClienteWeb(private val antes: Boolean, private val act: MainActivity) : WebViewClient() {
    override fun onPageStarted(v: WebView, url: String?, icono: Bitmap?) {
        if (!antes) v.evaluateJavascript(act.PUENTE, null)
    }

    // La página misma no cargó (sin conexión): su página de error no cuenta.
    private var fallo = false

    override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
        if (r.isForMainFrame) fallo = true
    }

    override fun onPageFinished(v: WebView, url: String?) {
        if (fallo) { fallo = false; act.abrirSemilla(); return }
        act.cargo = true
        act.vistaWeb()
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
 * Cliente del WebView de paso que lleva una ventana que abre la página (window.open,
 * target=_blank): su primera dirección va a otra app y el WebView se descarta.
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
        // El WebView de paso nunca entra en una ventana: su post no correría.
        Handler(Looper.getMainLooper()).post { v.destroy() }
    }
}
