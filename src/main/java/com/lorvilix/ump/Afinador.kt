package com.lorvilix.ump

import kotlin.math.ln
import kotlin.math.max
import kotlin.math.roundToInt

/// Afinador: conversión Hz↔nota y detección de tono monofónica
/// (YIN simplificado).
object Afinador {
    /// (nombre, centésimas de desafinación).
    fun nota(hz: Double): Pair<String, Int> {
        // Nearest MIDI note, with A4 = 440 Hz as note 69. For example, 220 Hz gives 57. Zero or
        // negative hz gives NaN, and roundToInt throws.
        val n = (12 * (ln(hz / 440) / ln(2.0)) + 69).roundToInt()
        // Cents are the offset from the rounded note, so they fall in −50…50. For example, 452 Hz
        // gives note 69 at about +47.
        val cents = ((12 * (ln(hz / 440) / ln(2.0)) + 69 - n) * 100).roundToInt()
        return Piano.nombre(n) to cents
    }

    fun midi(hz: Double): Int =
        (12 * (ln(hz / 440) / ln(2.0)) + 69).roundToInt()

    /// Detecta la frecuencia dominante en una ventana de 2048 muestras
    /// (YIN abreviado). Rango útil: 50–1000 Hz.
    fun detectar(m: Muestra, a: Int, b: Int): Double? {
        val dec = 2 // decimación: se promedian pares de muestras de ambos canales
        val sr = (m.sr / dec).toDouble()
        val w = 2048
        // Source samples needed for a doubled window at half rate: 2048 × 2 × 2 = 8192. The span
        // must exceed half of that.
        val necesita = w * 2 * dec
        if (b - a <= necesita / 2) return null
        val centro = (a + b) / 2
        // The window is centred on the span but never starts before a. Reads past the end of the
        // sample become 0.
        val i0 = max(a, centro - necesita / 2)
        val x = FloatArray(w * 2) { k ->
            val j = i0 + k * dec
            if (j + 1 >= m.largo) 0f
            else (m.l[j] + m.r[j] + m.l[j + 1] + m.r[j + 1]) * 0.25f
        }
        // Lag bounds in decimated samples. At 44100 Hz, sr is 22050, tauMin is 22 (1000 Hz) and
        // tauMax is 441 (50 Hz).
        val tauMin = (sr / 1000).toInt()
        val tauMax = minOf(w - 1, (sr / 50).toInt())
        // Función de diferencia.
        val d = FloatArray(tauMax + 1)
        for (tau in 1..tauMax) {
            var s = 0f
            for (k in 0 until w) { val df = x[k] - x[k + tau]; s += df * df }
            d[tau] = s
        }
        // Normalización acumulada (eje YIN) + primer mínimo bajo umbral.
        var acum = 0f
        val cmnd = FloatArray(tauMax + 1) { 1f }
        for (tau in 1..tauMax) {
            acum += d[tau]
            // A zero running sum means silence, which is left at 1 so it never passes the
            // threshold.
            cmnd[tau] = if (acum > 0f) d[tau] * tau / acum else 1f
        }
        // The first lag under 0.15 wins, so the shortest period is preferred over its multiples.
        // Stopping before tauMax keeps t + 1 in range.
        for (tau in tauMin until tauMax) {
            if (cmnd[tau] < 0.15f) {
                // Baja por la ladera del mismo valle.
                var t = tau
                while (t + 1 < tauMax && cmnd[t + 1] < cmnd[t]) t++
                // Interpolación parabólica para afinar el lag.
                val a0 = cmnd[t - 1]; val b0 = cmnd[t]; val c0 = cmnd[t + 1]
                val den = a0 + c0 - 2 * b0
                // A zero denominator means a flat triple, so the whole lag is used.
                val fino = if (den != 0f) t + (a0 - c0) / (2.0 * den) else t.toDouble()
                // sr is the decimated rate, matching the lag units.
                return sr / fino
            }
        }
        return null
    }
}
