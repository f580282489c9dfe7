package com.lorvilix.ump

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

class AreaSample(context: Context, private val s: Sampler, private val k: Skin) : LinearLayout(context) {

    // 0 = inicio, 1 = fin, 2 en adelante = indice de marca + 2.
    private var editando = 0
    private var fina: OndaFina? = null
    private var onda: OndaZoom? = null

    private fun selectorPad(): LinearLayout {
        val fila = LinearLayout(context).fila(8)
        val prev = FrameLayout(context).apply {
            background = caja(k.panel, 9f, context)
            addView(icono(context, "chevron.left", k.tinta, 14), FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER))
            alApretar { moverPad(-1) }
        }
        fila.addView(prev, lp(dp(40), dp(36)))

        // El pad en edicion: color, numero y nombre del sonido.
        val pd = s.pad(getI())
        val cuerpo = LinearLayout(context).fila(6).apply {
            setPadding(dp(12), 0, dp(12), 0)
            background = caja(k.panel, 9f, context)
        }
        cuerpo.addView(View(context).apply {
            background = caja(if (pd.suena) k.pad(pd.color) else Color.GRAY, 0f, context, redondo = true)
        }, lp(dp(10), dp(10)))
        cuerpo.addView(texto(context, nombre(getI()), 16f, k.tinta, Typeface.BOLD, true))
        cuerpo.addView(texto(context, if (pd.suena) pd.nombre.ifEmpty { "Untitled" } else "Empty", 14f, k.tenue).apply {
            ellipsize = TextUtils.TruncateAt.END
        }, lp(0, -2, 1f))
        cuerpo.addView(icono(context, "chevron.up.chevron.down", k.tinta.conAlfa(0.5f), 10))
        cuerpo.alApretar {
            val con = s.proyecto.pads.filter { it.suena }
            menu(cuerpo, if (con.isEmpty()) {
                listOf("No pad has a sound yet" to null)
            } else {
                // Choosing another pad resets editing to its start handle.
                con.map { "${nombre(it.id)}  ${it.nombre}" to { s.escoger(it.id); editando = 0 } }
            })
        }
        fila.addView(cuerpo, lp(0, dp(36), 1f))

        val next = FrameLayout(context).apply {
            background = caja(k.panel, 9f, context)
            addView(icono(context, "chevron.right", k.tinta, 14), FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER))
            alApretar { moverPad(1) }
        }
        fila.addView(next, lp(dp(40), dp(36)))
        return fila
    }

    // Avanza el pad seleccionado y da la vuelta al llegar a un extremo.
    private fun moverPad(d: Int) {
        // Adding 64 before the modulo keeps the result non-negative, because Kotlin's % keeps the
        // sign of the left side: pad 0 with d = -1 gives (0 - 1 + 64) % 64 = 63.
        s.escoger((getI() + d + 64) % 64)
        editando = 0
    }

    private fun ajustarMarca(x: Double, minimo: Double, p: Pad) {
        // Only editando == 0 moves the start; any other value moves the end.
        if (editando == 0) p.inicio = x.coerceIn(0.0, p.fin - minimo)
        else p.fin = x.coerceIn(p.inicio + minimo, 1.0)
    }

    // La marca cuyo handle esta siendo editado, o null si es INICIO/FIN.
    private val marcaActiva: Int?
        get() {
            val ix = editando - 2
            // An index past the current marks falls back to null, so start or end is edited
            // instead.
            return if (ix >= 0 && ix < (s.marcas[getI()]?.size ?: 0)) ix else null
        }

    // Mueve una marca a la posicion de un toque (en muestras) — inicio o fin
    // si no hay handle de marca seleccionado, la marca activa si hay uno.
    private fun moverMarca(muestra: Int, m: Muestra) {
        val ix = marcaActiva
        // Marks skip the minimum gap and are stored as a fraction of largo; both views are
        // redrawn.
        if (ix != null) { s.moverMarca(getI(), ix, muestra.toDouble() / m.largo); onda?.invalidate(); fina?.invalidate(); return }
        val x = muestra.toDouble() / m.largo
        // Start and end must stay at least 64 samples apart; with largo 44100 that is about
        // 0.00145 of the sample.
        val minimo = 64.0 / m.largo
        cambiar(false) { ajustarMarca(x, minimo, it) }
    }

    private fun marcaActual(m: Muestra): Int {
        val pd = s.pad(getI())
        val ix = marcaActiva
        val x = when {
            // Safe because marcaActiva is only non-null when this list exists.
            ix != null -> s.marcas[getI()]!![ix]
            editando == 0 -> pd.inicio
            else -> pd.fin
        }
        return (x * m.largo).toInt()
    }

}
