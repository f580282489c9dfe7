package com.lorvilix.ump

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tanh

/**
 * Ecualizador pasivo: realce y atenuación de graves simultáneos, realce de agudos
 * en campana con ancho ajustable, atenuación de agudos en estante y saturación
 * asimétrica opcional con bloqueo de DC.
 * Parámetros: 0 frecuencia grave, 1 realce grave, 2 atenuación grave, 3 frecuencia aguda,
 * 4 realce agudo, 5 ancho, 6 frecuencia de corte aguda, 7 atenuación aguda, 8 drive, 9 salida.
 * Latencia 0 (ecualizador de fase mínima, no EQ lineal).
 */
class DSPPasivo : DSPUMP() {

    private val gBoost = Biquad(); private val gCorte = Biquad()
    private val aBoost = Biquad(); private val aCorte = Biquad()
    private var conGB = false; private var conGC = false; private var conAB = false; private var conAC = false
    private val mem = Memoria(10)
    private var drive = 0f; private var salida = 1f
    private var dcXL = 0f; private var dcYL = 0f; private var dcXR = 0f; private var dcYR = 0f
    private var aDC = 0.999f

    override fun preparar(sr: Double) {
        super.preparar(sr)
        mem.olvidar()
        gBoost.limpiar(); gCorte.limpiar(); aBoost.limpiar(); aCorte.limpiar()
        dcXL = 0f; dcYL = 0f; dcXR = 0f; dcYR = 0f
        aDC = exp(-31.415928f / this.sr)
    }

    private fun recalcular(v: FloatArray) {
        val sr = this.sr
        // grave selector 0..4 -> fc 20/30/60/100/0
        val selG = (if (v[0] >= 0f) floor(v[0] + 0.5f) else -floor(-v[0] + 0.5f)).toInt()
        val f = floatArrayOf(20f, 30f, 60f, 100f, 0f)
        val fg = f[selG.coerceIn(0, 4)]
        // grave: boost + atten simultáneos
        conGB = v[1] > 0.05f
        // The boost and cut shelves sit at different multiples of fg. With fg = 60 the boost
        // corner is 96 Hz and the cut corner is 180 Hz.
        if (conGB) gBoost.poner(Biquad.Tipo.GRAVES_SHELF, fg * 1.6f, 0.8f, v[1] * 1.35f, sr)
        conGC = v[2] > 0.05f
        if (conGC) gCorte.poner(Biquad.Tipo.GRAVES_SHELF, fg * 3f, 0.4f, -v[2], sr)
        // agudo boost con selector de frecuencia
        val selA = (if (v[3] >= 0f) floor(v[3] + 0.5f) else -floor(-v[3] + 0.5f)).toInt()
        // Selector values 0..3 (and negatives) give 3–8 kHz, and 4..7 give 10–16 kHz. Values above
        // 7 give 0 Hz.
        val fa = if (selA <= 3) floatArrayOf(3000f, 4000f, 5000f, 8000f)[selA.coerceAtLeast(0)]
                 else floatArrayOf(10000f, 12000f, 16000f, 16000f).getOrElse(selA - 4) { 0f }
        conAB = v[4] > 0.05f
        if (conAB) {
            // Ancho de "Puntas": 0 = estrecho puntiagudo, 10 = ancho suave (Q moderado)
            val band = 0.16f.pow(v[5] / 10f) * 2.5f
            aBoost.poner(Biquad.Tipo.CAMPANA, fa, band, v[4] * 1.6f, sr)
        }
        // agudo corte 5/10/20 kHz
        val selC = (if (v[6] >= 0f) floor(v[6] + 0.5f) else -floor(-v[6] + 0.5f)).toInt()
        val fc = floatArrayOf(5000f, 10000f, 20000f, 20000f).getOrElse(selC.coerceAtLeast(0)) { 0f }
        conAC = v[7] > 0.05f
        // The corner is capped at 0.42·sr, so a 20 kHz setting becomes about 18.5 kHz at 44.1 kHz.
        if (conAC) aCorte.poner(Biquad.Tipo.AGUDOS_SHELF, min(fc, sr * 0.42f), 0.5f, -v[7] * 2f, sr)
        // fidelidad 0..100 -> drive
        drive = v[8] / 100f
        salida = 10.0.pow((v[9] / 20f).toDouble()).toFloat()
    }

    override fun procesar(l: FloatArray, r: FloatArray, n: Int, v: FloatArray) {
        // Filters are rebuilt only when mem.cambio reports a change. Disabled stages are skipped
        // and keep their state.
        if (mem.cambio(v)) recalcular(v)
        if (conGB) gBoost.bloque(l, r, n)
        if (conGC) gCorte.bloque(l, r, n)
        if (conAB) aBoost.bloque(l, r, n)
        if (conAC) aCorte.bloque(l, r, n)
        // saturación asimétrica + bloqueo de DC
        val dr = drive; val sal = salida
        if (dr > 0.001f) {
            // k runs from 1 to 4, and dividing by k keeps small-signal gain near 1. The x² term
            // adds an offset that the DC blocker then removes.
            val k = 1f + dr * 3f
            val asim = 0.2f * dr          // 2ª armónica
            // compensación de ganancia para mantener unidad
            val comp = 1f / k
            val aDcT = aDC
            var dx = dcXL; var dy = dcYL
            for (i in 0 until n) {
                val x = l[i]
                val y = tanh((x + asim * x * x) * k) * comp
                val out = y - dx + aDcT * dy; dx = y; dy = out
                l[i] = out * sal
            }
            dcXL = dx; dcYL = dy
            dx = dcXR; dy = dcYR
            for (i in 0 until n) {
                val x = r[i]
                val y = tanh((x + asim * x * x) * k) * comp
                val out = y - dx + aDcT * dy; dx = y; dy = out
                r[i] = out * sal
            }
            dcXR = dx; dcYR = dy
        } else if (abs(sal - 1f) > 1e-4f) {
            for (i in 0 until n) l[i] *= sal
            for (i in 0 until n) r[i] *= sal
        }
    }
}
