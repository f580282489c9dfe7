package com.lorvilix.ump

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tanh

/**
 * Compresor FET con ratios 4×/8×/12×/20× y modo "todos" (modo >= 4).
 * En modo todos la reducción se endurece, la rodilla se estrecha, el ataque
 * se limita a 0.1 ms y sube el drive de la etapa de salida.
 * Parámetros: 0 entrada (dB), 1 salida (dB), 2 ataque (ms), 3 release (ms),
 * 4 modo, 5 mezcla %.
 */
class DSPFET : DSPUMP() {
    private var env = 0f

    override fun preparar(sr: Double) {
        super.preparar(sr)
        env = 0f
    }

    override fun procesar(l: FloatArray, r: FloatArray, n: Int, v: FloatArray) {
        // redondeo al entero más cercano, alejándose de cero en los medios
        val modo = (if (v[4] >= 0f) floor(v[4] + 0.5f) else -floor(-v[4] + 0.5f)).toInt()
        val todos = modo >= 4
        val ratio = if (modo <= 0) 4f else when (modo) { 1->8f; 2->12f; 3->20f; else->30f }
        val umbral = -14f; val rodilla = if (todos) 1f else 6f
        // Input trim is offset by 18 dB: v[0] = 18 gives unity gain, v[0] = 0 gives about 0.126.
        val entrada = 10.0.pow(((v[0] - 18f) / 20f).toDouble()).toFloat()
        val ataqueMs = if (todos) min(v[2], .1f) else v[2]                 // muy rápido en modo todos
        // The 0.01 ms floor keeps the divisor above zero. At 48 kHz a 0.1 ms attack gives aA ≈
        // 0.81.
        val aA = exp(-1f / (max(ataqueMs, 0.01f) * 0.001f * this.sr))
        val aR = exp(-1f / (max(v[3], 10f) * 0.001f * this.sr))
        // Makeup restores 55% of the reduction seen at a 0 dB detector level. With ratio 4 that is
        // 14·0.75·0.55 ≈ 5.8 dB, added to v[1].
        val makeup = 10.0.pow(((v[1] + (-umbral) * (1f - 1f / ratio) * 0.55f) / 20f).toDouble()).toFloat()
        val mez = v[5] / 100f
        val drive = if (todos) 1.6f else 1.1f
        var maxGr = 0f
        for (i in 0 until n) {
            val dl = l[i] * entrada; val dr = r[i] * entrada
            val x = max(abs(dl), abs(dr))
            val db = 20f * log10(1e-9f + x)
            val sobre = db - umbral
            var gT = 0f                                  // gain reduction target (dB)
            if (sobre > rodilla / 2f) gT = sobre * (1f - 1f / ratio)
            else if (sobre > -rodilla / 2f) {
                // The quadratic knee meets the straight line at sobre = rodilla/2, so the gain
                // curve has no step there.
                val t = sobre + rodilla / 2f
                gT = (t * t) * (1f - 1f / ratio) / (2f * rodilla)
            }
            if (todos) gT *= 1.25f                        // "todos" se endurece
            env = if (gT > env) aA * env + (1 - aA) * gT else aR * env + (1 - aR) * gT
            maxGr = max(maxGr, env)
            val g = 10.0.pow((-env / 20f).toDouble()).toFloat() * makeup
            // etapa discreta: saturación suave + drive
            val satL = tanh(dl * g * drive) / drive; val satR = tanh(dr * g * drive) / drive
            l[i] = l[i] + (satL - l[i]) * mez; r[i] = r[i] + (satR - r[i]) * mez
        }
        if (env < 1e-6f) env = 0f
        medidor = maxGr
    }
}
