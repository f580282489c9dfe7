/*
 * Reads stereo float buffers as two overlapping grains and yields one output frame per muestra
 * call. Grains a and b run half a window apart, so their sin² weights always sum to one. Each time
 * a grain restarts, alinear moves its start near pos to the offset best correlated with the grain
 * still sounding.
 */
package com.lorvilix.ump

/** Motor granular de dos granos desfasados media ventana con envolvente seno².
    Recoloca cada inicio de grano en la alineación local más parecida para reducir
    flam/eco en repeticiones largas. */
class Granos(pos: Double = 0.0, var leer: Double = 1.0, dur: Double = 2880.0) {
    var fase = 0.5
    val dur = kotlin.math.max(64.0, dur)
    /**
     * Grain a starts half a window behind b, matching the starting phase of 0.5; for example, dur
     * 2880 and leer 1 put a at pos minus 1440.
     */
    var a = pos - this.dur * 0.5 * leer
    var b = pos

    companion object {
        fun leerEn(L: FloatArray, x0: Double, ini: Int, fin: Int, loop: Boolean): Float {
            var x = x0
            val ult = (fin - 1).toDouble()
            if (loop) {
                val largo = ult - ini
                if (largo <= 1.0) return 0f
                // Wraps x into [ini, ult). Kotlin's % keeps the sign of the dividend, so a
                // negative remainder needs largo added back.
                if (x < ini || x >= ult) { x = ini + ((x - ini) % largo); if (x < ini) x += largo }
            } else if (x < ini || x >= ult) return 0f
            val i = x.toInt()
            if (i < 0 || i + 1 >= fin) return 0f
            val fr = (x - i).toFloat(); return L[i] + (L[i + 1] - L[i]) * fr
        }
    }

    /** Mezcla los dos granos desplazados media ventana y los avanza 1 muestra. */
    fun muestra(L: FloatArray, R: FloatArray, ini: Int, fin: Int, loop: Boolean, pos: Double, out: FloatArray) {
        val fb = if (fase < 0.5) fase + 0.5 else fase - 0.5
        val sa = Math.sin(fase * Math.PI); val sb = Math.sin(fb * Math.PI)
        val wa = (sa * sa).toFloat(); val wb = (sb * sb).toFloat()
        val xa = a + fase * dur * leer
        val xb = b + dur * fb * leer
        out[0] = leerEn(L, xa, ini, fin, loop) * wa + leerEn(L, xb, ini, fin, loop) * wb
        out[1] = leerEn(R, xa, ini, fin, loop) * wa + leerEn(R, xb, ini, fin, loop) * wb
        val antes = fase
        fase += 1.0 / dur
        // When a's phase wraps, a restarts aligned to where b will be half a window later. b is
        // realigned the same way when fase crosses 0.5, each time while its own weight is zero.
        if (fase >= 1.0) { fase -= 1.0; a = alinear(L, ini, fin, loop, pos, b + dur * 0.5 * leer) }
        if (antes < 0.5 && fase >= 0.5) b = alinear(L, ini, fin, loop, pos, a + dur * 0.5 * leer)
    }

    /** Busca un desplazamiento local que mantenga continuidad con la ventana ya sonando. */
    private fun alinear(L: FloatArray, ini: Int, fin: Int, loop: Boolean, cerca: Double, sigue: Double): Double {
        // Tries offsets within ±17% of dur, up to about 121 candidates, comparing 48 samples
        // spaced 2|leer| apart in the reading direction.
        val rango = dur * 0.17
        val paso = kotlin.math.max(1.0, rango / 60)
        val salto = 2 * kotlin.math.abs(leer)
        val dir = if (leer < 0.0) -1.0 else 1.0
        var mejor = cerca; var mejorV = -2f
        var d = -rango
        while (d <= rango) {
            val c = cerca + d
            var xy = 0f; var xx = 0f; var yy = 0f
            for (j in 0 until 48) {
                val o = j * salto * dir
                val x = leerEn(L, c + o, ini, fin, loop)
                val y = leerEn(L, sigue + o, ini, fin, loop)
                xy += x * y; xx += x * x; yy += y * y
            }
            // Normalized correlation lies in [-1, 1], and silent windows score 0. Because mejorV
            // starts at -2, the first candidate is always accepted before later ones compete.
            val v = if (xx > 1e-9f && yy > 1e-9f) xy / Math.sqrt((xx * yy).toDouble()).toFloat() else 0f
            if (v > mejorV) { mejorV = v; mejor = c }
            d += paso
        }
        return mejor
    }
}
