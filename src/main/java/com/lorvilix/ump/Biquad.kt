package com.lorvilix.ump

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Filtro biquad estéreo (Direct Form II Transposed), con estado propio para
 * el canal izquierdo y el derecho.
 *
 * Coeficientes según el "Audio EQ Cookbook".
 */
class Biquad {
    /**
     * Normalized coefficients: poner divides out a0, so izq and der use an implied leading 1. The
     * defaults pass input through unchanged.
     */
    var b0 = 1f; var b1 = 0f; var b2 = 0f; var a1 = 0f; var a2 = 0f
    /**
     * Two delay values per channel carry state between calls, and limpiar zeroes them.
     */
    var zl1 = 0f; var zl2 = 0f; var zr1 = 0f; var zr2 = 0f

    enum class Tipo { CAMPANA, GRAVES_SHELF, AGUDOS_SHELF, PASA_ALTOS, PASA_BAJOS, MUESCA }

    fun poner(t: Tipo, f: Float, q: Float = 0.707f, db: Float = 0f, sr: Float) {
        // Frequency is kept between 10 Hz and 0.45 of the sample rate. At 48000 Hz, a request for
        // 30000 becomes 21600.
        val f0 = min(max(f, 10f), 0.45f * sr)
        // A is the square root of the linear gain, so db = 6 gives A ≈ 1.41. The pass, cut and
        // notch types ignore it.
        val A = 10.0.pow((db / 40).toDouble()).toFloat()            // solo se usa en shelf/campana
        val sA = sqrt(A)
        val w0 = 2 * PI.toFloat() * f0 / sr
        val cs = cos(w0); val sn = sin(w0)
        // Q below 0.05 is raised to 0.05, so alpha stays finite for zero or negative q.
        val alpha = sn / (2f * q.coerceAtLeast(0.05f))
        var b0r: Float; var b1r: Float; var b2r: Float; var a0r: Float; var a1r: Float; var a2r: Float
        when (t) {
            Tipo.CAMPANA -> {
                b0r = 1f + alpha * A; b1r = -2f * cs; b2r = 1f - alpha * A
                a0r = 1f + alpha / A; a1r = -2f * cs; a2r = 1f - alpha / A
            }
            Tipo.GRAVES_SHELF -> {
                b0r = A * ((A + 1f) - (A - 1f) * cs + 2f * sA * alpha)
                b1r = 2f * A * ((A - 1f) - (A + 1f) * cs)
                b2r = A * ((A + 1f) - (A - 1f) * cs - 2f * sA * alpha)
                a0r = (A + 1f) + (A - 1f) * cs + 2f * sA * alpha
                a1r = -2f * ((A - 1f) + (A + 1f) * cs)
                a2r = (A + 1f) + (A - 1f) * cs - 2f * sA * alpha
            }
            Tipo.AGUDOS_SHELF -> {
                b0r = A * ((A + 1f) + (A - 1f) * cs + 2f * sA * alpha)
                b1r = -2f * A * ((A - 1f) + (A + 1f) * cs)
                b2r = A * ((A + 1f) + (A - 1f) * cs - 2f * sA * alpha)
                a0r = (A + 1f) - (A - 1f) * cs + 2f * sA * alpha
                a1r = 2f * ((A - 1f) - (A + 1f) * cs)
                a2r = (A + 1f) - (A - 1f) * cs - 2f * sA * alpha
            }
            Tipo.PASA_ALTOS -> {
                b0r = (1f + cs) / 2f; b1r = -(1f + cs); b2r = (1f + cs) / 2f
                a0r = 1f + alpha; a1r = -2f * cs; a2r = 1f - alpha
            }
            Tipo.PASA_BAJOS -> {
                b0r = (1f - cs) / 2f; b1r = 1f - cs; b2r = (1f - cs) / 2f
                a0r = 1f + alpha; a1r = -2f * cs; a2r = 1f - alpha
            }
            Tipo.MUESCA -> {
                b0r = 1f; b1r = -2f * cs; b2r = 1f
                a0r = 1f + alpha; a1r = -2f * cs; a2r = 1f - alpha
            }
        }
        // Dividing by a0r leaves the recurrences in izq and der with no a0 term.
        b0 = b0r / a0r; b1 = b1r / a0r; b2 = b2r / a0r
        a1 = a1r / a0r; a2 = a2r / a0r
    }

    fun izq(x: Float): Float {
        // Transposed Direct Form II: the output uses the first state, then both states update from
        // the new input and output.
        val y = b0 * x + zl1
        zl1 = b1 * x - a1 * y + zl2
        zl2 = b2 * x - a2 * y
        return y
    }

    fun der(x: Float): Float {
        val y = b0 * x + zr1
        zr1 = b1 * x - a1 * y + zr2
        zr2 = b2 * x - a2 * y
        return y
    }

    /** Filtra un bloque entero en su sitio (L y R independientes). */
    fun bloque(l: FloatArray, r: FloatArray, n: Int) {
        // Each channel is filtered in turn with its own state, and n must not exceed either
        // array's length.
        for (i in 0 until n) l[i] = izq(l[i])
        for (i in 0 until n) r[i] = der(r[i])
    }

    fun limpiar() { zl1 = 0f; zl2 = 0f; zr1 = 0f; zr2 = 0f }

    /** Respuesta de magnitud (como ganancia lineal) del EQ a una frecuencia. */
    fun magnitud(f: Float, sr: Float): Float {
        // The response at e^{jw} is split into real and imaginary parts of the numerator and
        // denominator, and the result is the ratio of their magnitudes.
        val w = 2 * PI.toFloat() * f / sr
        val c1 = cos(w); val s1 = sin(w); val c2 = cos(2 * w); val s2 = sin(2 * w)
        val nr = b0 + b1 * c1 + b2 * c2
        val ni = -(b1 * s1 + b2 * s2)
        val dr = 1f + a1 * c1 + a2 * c2
        val di = -(a1 * s1 + a2 * s2)
        // The squared denominator is floored at 1e-20, so a zero there yields a large finite gain
        // instead of a division by zero.
        return sqrt((nr * nr + ni * ni) / max(dr * dr + di * di, 1e-20f))
    }
}
