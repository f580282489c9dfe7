/*
 * Builds a floating performance panel: a header bar stacked above a RejillaPerf grid. Dragging the
 * bar moves the whole panel by changing its translation. Each HOLD press flips a local flag,
 * copies it into the grid, releases held notes when turned off, and rebuilds the bar. Close
 * releases every note before it calls the callback it was given.
 */
package com.lorvilix.ump

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Ventana flotante de performance: barra arrastrable con HOLD y cerrar,
 * sobre la rejilla de performance.
 */
internal class VentanaPerf(ctx: Context, alCerrar: () -> Unit) : LinearLayout(ctx) {
    private var hold = false
    /**
     * The theme is read once, at construction.
     */
    private val k = Tema.actual
    private val rejilla = RejillaPerf(ctx)
    private val barra = LinearLayout(ctx).fila(10)

    init {
        columna(8)
        background = caja(k.panel, 18f, ctx, conAlfa(k.tinta, 0.15f))
        elevation = dp(12).toFloat(); setPadding(dp(12), dp(12), dp(12), dp(12))
        // Arrastre de la ventana tomándola por la barra.
        var dx = 0f; var dy = 0f
        barra.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                // Stores the gap between the finger and the current offset so the grab point stays
                // under the finger: translationX 100 and rawX 300 give dx 200, then moving to rawX
                // 350 sets translationX to 150.
                MotionEvent.ACTION_DOWN -> { dx = e.rawX - translationX; dy = e.rawY - translationY }
                MotionEvent.ACTION_MOVE -> { translationX = e.rawX - dx; translationY = e.rawY - dy }
            }
            // Consuming DOWN is what makes the later MOVE events arrive.
            true
        }
        pintarBarra(ctx, alCerrar)
        addView(barra, lp(MATCH, WRAP)); addView(rejilla, lp(MATCH, dp(176)))
    }

    private fun pintarBarra(ctx: Context, alCerrar: () -> Unit) {
        // Clearing first is required because every HOLD toggle calls this again, and old views
        // would otherwise pile up.
        barra.removeAllViews()
        barra.addView(View(ctx).apply {
            background = caja(conAlfa(k.tinta, 0.35f), 0f, ctx, pildora = true)
        }, lp(dp(34), dp(5)))
        barra.addView(texto(ctx, "Performance", 15f, k.tinta, Typeface.BOLD), lp(0, WRAP, 1f))
        // Black text while HOLD is on stands out against the accent fill set below.
        val pHold = texto(ctx, "HOLD", 12f, if (hold) Color.BLACK else k.tinta, Typeface.BOLD)
        pHold.gravity = Gravity.CENTER
        pHold.setPadding(dp(12), 0, dp(12), 0)
        pHold.background = caja(if (hold) k.acento else conAlfa(k.tinta, 0.1f), 0f, ctx, pildora = true)
        alApretar(pHold) {
            // The grid keeps its own copy of the flag, so both must change together.
            hold = !hold; rejilla.hold = hold
            if (!hold) soltarTodo() // al apagar HOLD se sueltan las notas sostenidas
            pintarBarra(ctx, alCerrar) // re-pinta con el estado de HOLD
        }
        barra.addView(pHold, lp(WRAP, dp(30)))
        val pX = fila(LinearLayout(ctx), 4)
        pX.background = caja(conAlfa(k.tinta, 0.1f), 0f, ctx, pildora = true)
        pX.addView(icono(ctx, "xmark", k.tinta, 13, true), FrameLayout.LayoutParams(dp(13), dp(13), Gravity.CENTER))
        pX.addView(texto(ctx, "Close", 12f, k.tinta, Typeface.BOLD)); pX.setPadding(dp(10), 0, dp(12), 0)
        // Notes are released before the close callback runs.
        alApretar(pX) { soltarTodo(); alCerrar() }
        barra.addView(pX, lp(WRAP, dp(30)))
    }

    /** Suelta todas las notas sostenidas (cerrar/apagar HOLD). */
    fun soltarTodo() { rejilla.soltarTodo() }

}
