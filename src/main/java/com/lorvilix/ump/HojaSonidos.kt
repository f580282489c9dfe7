package com.lorvilix.ump

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * "Sounds & packs": los packs del CDN por grupo (Sonidos.grupos); un pack
 * abre el menú de sus sonidos y el sonido tocado se baja (una vez) y queda
 * en el pad elegido como un archivo importado.
 */
fun abrirSonidos(ctx: Context) {
    val k = Tema.actual; val s = Sampler.sonidos
    val col = LinearLayout(ctx).columna(8)
    lateinit var d: Dialog
    var cerrado = false

    fun tomar(p: PackRemoto, so: SonidoRemoto) {
        aviso(ctx, "Downloading “${so.nombre}”…")
        val pad = Sampler.seleccionado   // el pad elegido al tocar el sonido, no al terminar la bajada
        // bajar es bloqueante: va en un hilo y el resultado vuelve al principal.
        Thread {
            val r = runCatching { s.bajar(p, so) }
            Sampler.main.post {
                r.onSuccess { f ->
                    if (Sampler.ponerArchivo(pad, f, so.nombre)) d.dismiss()
                    else aviso(ctx, "Couldn't open “${so.nombre}”.")
                }.onFailure { aviso(ctx, it.message ?: "Couldn't download “${so.nombre}”.") }
            }
        }.start()
    }

    fun pintar(mensaje: String?) {
        col.removeAllViews()
        if (mensaje != null) col.addView(texto(ctx, mensaje, 13f, k.tenue).apply { isSingleLine = false })
        Sonidos.grupos(s.packs).forEach { (grupo, packs) ->
            col.addView(texto(ctx, grupo.uppercase(), 11f, k.tenue, Typeface.BOLD))
            packs.forEach { p ->
                col.addView(etiqueta(ctx, p.nombre, "waveform") { v ->
                    menu(v, p.sonidos.map { so -> so.nombre to { tomar(p, so) } })
                }, lp(WRAP, ctx.dp(32)))
            }
        }
    }

    // Primero lo ya bajado; el catálogo nuevo llega después.
    pintar(if (s.packs.isEmpty()) "Loading the packs…" else null)
    d = hoja(ctx, "Sounds & packs", ScrollView(ctx).apply { addView(col) }, null) {}
    d.setOnDismissListener { cerrado = true }
    Thread {
        val m = s.refrescar()
        Sampler.main.post { if (!cerrado) pintar(m) }
    }.start()
}
