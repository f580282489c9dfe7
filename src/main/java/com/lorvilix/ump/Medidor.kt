/*
 * Draws the mixer's level meter as a pill-shaped bar: a faint track in the theme's ink at 10%
 * alpha, then an accent fill whose width follows the callback's peak level.
 */
package com.lorvilix.ump

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Barra fina de nivel del mezclador: llena de izquierda a derecha el pico [nivel] (0…1). */
@SuppressLint("ViewConstructor")
class Medidor(ctx: Context, private val nivel: () -> Float) : View(ctx) {
    private val skin = Tema.actual
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        paint.color = conAlfa(skin.tinta, 0.10f)
        c.drawRoundRect(0f, 0f, w, h, h / 2, h / 2, paint)
        paint.color = skin.acento
        // The level is clamped to 0..1, so a peak of 1.3 fills the full width; a radius of h/2
        // rounds both ends.
        c.drawRoundRect(0f, 0f, w * nivel().coerceIn(0f, 1f), h, h / 2, h / 2, paint)
    }
}
