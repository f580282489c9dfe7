/*
 * Draws a level bar that reads the DSP object's medidor value, clamps it to 0–20 and fills a
 * rounded track from the right edge in proportion, with a right-aligned reading above it. While
 * attached, a self-reposting runnable invalidates the view about every 33 ms, so each frame reads
 * the current value.
 */
package com.lorvilix.ump

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

/// Aguja de nivel para la franja horizontal: barra en dB con
/// escala fija 0…20 y lectura numérica. Repinta cada 33 ms.
@SuppressLint("ViewConstructor")
internal class Aguja(ctx: Context, private val nombre: String, private val dsp: DSPUMP) : View(ctx) {
    private val skin = Tema.actual
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 10 * ctx.densidad
        typeface = Typeface.create("monospace", Typeface.BOLD)
        textAlign = Paint.Align.RIGHT
    }
    private val bounds = RectF()
    /**
     * Each run invalidates and then posts itself again, so the one post from onAttachedToWindow
     * keeps the loop going until removeCallbacks stops it.
     */
    private val ticker = object : Runnable {
        override fun run() { invalidate(); postDelayed(this, 33) } // 30 fps
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(ticker) }
    /**
     * Removing the runnable here ends the repaint loop started on attach.
     */
    override fun onDetachedFromWindow() { removeCallbacks(ticker); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        val gr = dsp.medidor.coerceIn(0f, 20f)
        val ancho = width.toFloat(); val alto = height.toFloat()
        val barra = 8 * resources.displayMetrics.density
        paint.color = skin.tenue
        c.drawText("$nombre ${"%.1f".format(gr)} dB", ancho, paint.textSize, paint)
        bounds.set(0f, alto - barra, ancho, alto)
        paint.color = conAlfa(skin.tinta, 0.10f)
        c.drawRoundRect(bounds, barra / 2, barra / 2, paint)
        // The fill grows leftwards from the right edge: with a width of 200 px and a reading of 5,
        // the left edge is 200 − 200·5/20 = 150, so 50 px are filled.
        bounds.set(ancho - ancho * gr / 20f, alto - barra, ancho, alto)
        paint.color = skin.acento
        c.drawRoundRect(bounds, barra / 2, barra / 2, paint)
    }
}
