/*
 * De-esser that splits each channel at a crossover set below the chosen frequency and tracks the
 * peak of the high band on both channels together. Level above the threshold becomes gain
 * reduction through a soft-knee 6:1 curve. The smoothed reduction attenuates either only the high
 * band or the recombined full band, and the deepest value in each block goes to medidor.
 */
package com.lorvilix.ump

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow

// =============================================================================
// DE-ESSER — control por pico de la banda sibilante (multibanda).
// Parámetros: 0 FRECUENCIA(Hz) 1 UMBRAL(dB) 2 REDUCCIÓN MAX(dB)
//             3 MODO(0=solo banda alta,1=banda ancha) 4 ESCUCHAR BANDA ALTA
class DSPEses : DSPUMP() {
    private val lowPass1 = Biquad(); private val lowPass2 = Biquad()
    private val highPass1 = Biquad(); private val highPass2 = Biquad()
    private var env = 0f; private var pico = 0f
    private val mem = Memoria(1)

    override fun preparar(sr: Double) {
        super.preparar(sr)
        lowPass1.limpiar(); lowPass2.limpiar(); highPass1.limpiar(); highPass2.limpiar()
        env = 0f; pico = 0f; mem.olvidar()
    }

    override fun procesar(l: FloatArray, r: FloatArray, n: Int, v: FloatArray) {
        if (mem.cambio(v)) {
            // The crossover sits at 65% of the set frequency, capped at 30% of the sample rate;
            // 7000 Hz gives 4550 Hz.
            val fc = minOf(v[0] * 0.65f, sr * 0.30f)
            lowPass1.poner(Biquad.Tipo.PASA_BAJOS, fc, 0.707f, sr = sr); lowPass2.poner(Biquad.Tipo.PASA_BAJOS, fc, 0.707f, sr = sr)
            highPass1.poner(Biquad.Tipo.PASA_ALTOS, fc, 0.707f, sr = sr); highPass2.poner(Biquad.Tipo.PASA_ALTOS, fc, 0.707f, sr = sr)
        }
        val umbral = v[1]; val maxReductor = v[2]; val reductorAbajo = v[3] < 0.5f; val escuchar = v[4] > 0.5f
        val ratio = 6f; val pendiente = 1f - 1f / ratio; val rodilla = 6f
        val aPico = exp(-1f / (0.004f * sr)); val aAtaque = exp(-1f / (0.0007f * sr)); val aSoltar = exp(-1f / (0.040f * sr))
        var maxGR = 0f
        for (i in 0 until n) {
            val xl = l[i]; val xr = r[i]
            val bLow = lowPass2.izq(lowPass1.izq(xl)); val bHigh = highPass2.izq(highPass1.izq(xl))
            val bLowR = lowPass2.der(lowPass1.der(xr)); val bHighR = highPass2.der(highPass1.der(xr))
            // Linked peak hold that decays with a 4 ms time constant.
            pico = maxOf(maxOf(abs(bHigh), abs(bHighR)), pico * aPico)
            val sobre = 20f * log10(pico + 1e-9f) - umbral
            val gr = when {
                sobre > rodilla / 2f -> sobre * pendiente
                // 6 dB soft knee. Exactly at the threshold, x is 3 and the reduction is 5/6·9/12 ≈
                // 0.63 dB. At 9 dB over, the reduction is 7.5 dB before the maxReductor cap.
                sobre > -rodilla / 2f -> { val x = sobre + rodilla / 2f; pendiente * x * x / (2f * rodilla) }
                else -> 0f
            }.coerceAtMost(maxReductor)
            // Reduction follows the curve with a 0.7 ms attack and a 40 ms release.
            env = if (gr > env) aAtaque * env + (1f - aAtaque) * gr else aSoltar * env + (1f - aSoltar) * gr
            maxGR = maxOf(maxGR, env)
            val ganancia = 10f.pow(-env / 20f)
            // Listen mode outputs the raw high band with no reduction applied.
            if (escuchar) { l[i] = bHigh; r[i] = bHighR }
            else if (reductorAbajo) { l[i] = bLow + bHigh * ganancia; r[i] = bLowR + bHighR * ganancia }
            else { l[i] = (bLow + bHigh) * ganancia; r[i] = (bLowR + bHighR) * ganancia }
        }
        if (env < 1e-6f) env = 0f; medidor = maxGR
    }
}
