package com.lorvilix.ump

import android.graphics.RectF

/** Geometría del teclado del piano: las blancas incluyen el C final, las negras no. */
class GeometriaPiano(val inicio: Int, val octavas: Int) {
    /**
     * The inclusive end adds the closing note, and negras stops before it.
     */
    val blancas = (inicio..inicio + octavas * 12).filter { !Piano.negra(it) }
    val negras = (inicio until inicio + octavas * 12).filter { Piano.negra(it) }
    fun anchoBlanca(w: Float) = w / blancas.size
    fun rectBlanca(i: Int, w: Float, h: Float) = RectF(i * anchoBlanca(w), 0f, (i + 1) * anchoBlanca(w), h)
    fun rectNegra(m: Int, w: Float, h: Float): RectF {
        val bw = anchoBlanca(w)
        // Centred on the right edge of the white key one semitone lower. If that key is not found,
        // the index is clamped to 0.
        val izquierda = blancas.indexOf(m - 1).coerceAtLeast(0)
        val bx = (izquierda + 1) * bw
        val half = bw * 0.31f
        return RectF(bx - half, 0f, bx + half, h * 0.60f)
    }
    /** Tecla bajo un toque, o null fuera del teclado. Las negras tienen prioridad. */
    fun tecla(x: Float, y: Float, w: Float, h: Float): Int? {
        // Black keys are tested first because they overlap the whites, and they get 2 extra units
        // of tolerance sideways.
        for (m in negras) { val r = rectNegra(m, w, h); if (x >= r.left - 2 && x <= r.right + 2 && y >= r.top && y <= r.bottom) return m }
        val idx = (x / anchoBlanca(w)).toInt()
        if (idx in blancas.indices && !(x < 0f) && !(y < 0f) && !(y > h)) return blancas[idx]
        return null
    }
}
