/*
 * Processes a stereo block in place through an optional 24 dB/oct high-pass pair, a low shelf or
 * bell, two mid bells, a high shelf or bell, an optional 24 dB/oct low-pass pair, then COLOR
 * saturation and output gain. procesar calls recalcular only when mem.cambio reports new
 * parameters; recalcular sets the filter coefficients and the con* flags that decide which stages
 * run. preparar clears every filter state and calls mem.olvidar before processing begins.
 */
package com.lorvilix.ump

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.tanh

// ────────────────────────────────────────────────────────────────────────────
//  UMP-Canal — tira de canal con EQ de 4 bandas
//  HPF (24 dB/oct) · graves (shelf/campana) · medios bajos · medios altos ·
//  agudos (shelf/campana) · LPF (24 dB/oct) · COLOR · salida.
// ────────────────────────────────────────────────────────────────────────────
class DSPCanal : DSPUMP() {
    // Los coeficientes se recalculan solo cuando cambian los parámetros v[].
    private val hp1 = Biquad()
    private val hp2 = Biquad()
    private val lp1 = Biquad()
    private val lp2 = Biquad()
    private val graves = Biquad()
    private val mb = Biquad()
    private val ma = Biquad()
    private val agudos = Biquad()

    private val mem = Memoria(16) // 16 parámetros del canal
    private var conHP = false
    private var conLP = false
    private var conG = false
    private var conMB = false
    private var conMA = false
    private var conA = false
    private var color = 0f
    private var salida = 1.0f

    override fun preparar(sr: Double) {
        super.preparar(sr)
        mem.olvidar()
        for (b in arrayOf(hp1, hp2, lp1, lp2, graves, mb, ma, agudos)) b.limpiar()
    }

    /**
     * Q que crece con la ganancia: a más dB (en valor absoluto), campana más estrecha.
     */
    private fun qProp(q: Float, db: Float): Float = q * (0.7f + abs(db) * 0.6f / 15f)

    private fun recalcular(v: FloatArray) {
        // A cutoff at or below 20.5 Hz bypasses the high-pass, and a low-pass at or above 19900 Hz
        // is bypassed too; a bypassed filter keeps its old coefficients.
        conHP = v[0] > 20.5f
        if (conHP) {
            hp1.poner(Biquad.Tipo.PASA_ALTOS, v[0], 0.541f, sr = this.sr)
            // The Qs 0.541 and 1.307 are the two stages of a 4th-order Butterworth, so the
            // cascaded pair gives 24 dB/oct.
            hp2.poner(Biquad.Tipo.PASA_ALTOS, v[0], 1.307f, sr = this.sr)
        }
        conLP = v[1] < 19900f
        if (conLP) {
            lp1.poner(Biquad.Tipo.PASA_BAJOS, v[1], 0.541f, sr = this.sr)
            lp2.poner(Biquad.Tipo.PASA_BAJOS, v[1], 1.307f, sr = this.sr)
        }
        // Gains within ±0.05 dB skip the band entirely.
        conG = abs(v[2]) > 0.05f
        if (conG) {
            if (v[4] > 0.5f) graves.poner(Biquad.Tipo.CAMPANA, v[3], qProp(0.8f, v[2]), v[2], this.sr)
            else graves.poner(Biquad.Tipo.GRAVES_SHELF, v[3], db = v[2], sr = this.sr)
        }
        conMB = abs(v[5]) > 0.05f
        // Example: Q 0.8 at 6 dB becomes 0.8·(0.7+0.24) = 0.752, and at 15 dB it becomes 1.04.
        if (conMB) mb.poner(Biquad.Tipo.CAMPANA, v[6], qProp(v[7], v[5]), v[5], this.sr)
        conMA = abs(v[8]) > 0.05f
        if (conMA) ma.poner(Biquad.Tipo.CAMPANA, v[9], qProp(v[10], v[8]), v[8], this.sr)
        conA = abs(v[11]) > 0.05f
        if (conA) {
            if (v[13] > 0.5f) agudos.poner(Biquad.Tipo.CAMPANA, v[12], qProp(0.8f, v[11]), v[11], this.sr)
            else agudos.poner(Biquad.Tipo.AGUDOS_SHELF, v[12], db = v[11], sr = this.sr)
        }
        color = v[14] / 100f
        salida = 10f.pow(v[15] / 20f)
    }

    override fun procesar(l: FloatArray, r: FloatArray, n: Int, v: FloatArray) {
        if (mem.cambio(v)) recalcular(v)
        if (conHP) { hp1.bloque(l, r, n); hp2.bloque(l, r, n) }
        if (conG) graves.bloque(l, r, n)
        if (conMB) mb.bloque(l, r, n)
        if (conMA) ma.bloque(l, r, n)
        if (conA) agudos.bloque(l, r, n)
        if (conLP) { lp1.bloque(l, r, n); lp2.bloque(l, r, n) }
        // COLOR: saturación tanh mezclada con la señal limpia
        val k = 1f + 2f * color
        val g = salida
        if (color > 0.001f) {
            for (i in 0 until n) { val x = l[i]; l[i] = (x + (tanh(k * x) / k - x) * color) * g }
            for (i in 0 until n) { val x = r[i]; r[i] = (x + (tanh(k * x) / k - x) * color) * g }
        } else if (abs(g - 1f) > 1e-4f) {
            for (i in 0 until n) l[i] *= g
            for (i in 0 until n) r[i] *= g
        }
    }
}
