package com.lorvilix.ump

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * El ícono [nombre] en [color]. El dibujo de los íconos no está en la app: cada nombre muestra el
 * mismo punto lleno, más grande si es [grueso].
 */
class Icono(nombre: String, color: Int, private val grueso: Boolean) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    fun setColor(c: Int) { paint.color = c; invalidateSelf() }

    override fun draw(c: Canvas) {
        val b = bounds
        c.drawCircle(b.exactCenterX(), b.exactCenterY(), minOf(b.width(), b.height()) * (if (grueso) 0.4f else 0.32f), paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf; invalidateSelf() }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
