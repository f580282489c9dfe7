package com.lorvilix.ump

import kotlin.math.max
import kotlin.math.min

/** Un sample decodificado: [l] y [r] con un valor por cuadro, a [sr] Hz. */
class Muestra(val l: FloatArray, val r: FloatArray, val sr: Int) {
    /** Cuadros. */
    val largo get() = l.size
    val segundos get() = largo.toDouble() / sr

    /**
     * Un valor por bloque de CUBO cuadros, para dibujar la onda entera: la mitad del recorrido de
     * (l+r)/2 en el bloque, desde la línea del centro, lo mismo que OndaZoom dibuja de las muestras.
     */
    val picos: FloatArray by lazy {
        FloatArray((largo + CUBO - 1) / CUBO) { q ->
            var lo = 0f; var hi = 0f
            for (i in q * CUBO until min(largo, (q + 1) * CUBO)) {
                val v = (l[i] + r[i]) * 0.5f
                lo = min(lo, v); hi = max(hi, v)
            }
            (hi - lo) / 2
        }
    }

    companion object { const val CUBO = 256 }
}
