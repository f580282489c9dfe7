package com.lorvilix.ump

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tanh

// ────────────────────────────────────────────────────────────────────────────
//  UMP-Drive — saturación sobremuestreada 4× con cruce, tono, mezcla y salida
//  AUTO mide el RMS de una senoidal pasada por la propia curva y compensa el nivel.
// ────────────────────────────────────────────────────────────────────────────
class DSPDrive : DSPUMP() {
    private val sube = Array(4) { Biquad() }  // sobremuestreo (4×)
    private val baja = Array(4) { Biquad() }
    private val cruceG1 = Biquad()  // cruce Linkwitz-Riley: dos Butterworth en cascada
    private val cruceG2 = Biquad()
    private val cruceA1 = Biquad()
    private val cruceA2 = Biquad()
    private val tonoG = Biquad()
    private val tonoA = Biquad()
    private var hayCruce = false
    private var hayTono = false
    private var dcXL = 0f; private var dcYL = 0f
    private var dcXR = 0f; private var dcYR = 0f
    private var aDC = 0.999f
    private val mem = Memoria(7) // 0-6: tipo, GAIN, tono, cruce, mezcla, salida, auto
    private var auto = 1f

    override fun preparar(sr: Double) {
        super.preparar(sr)
        val s4 = this.sr * 4
        // The cutoff stays below the base-rate Nyquist: 48 kHz gives min(19000, 20160) = 19000 Hz,
        // and 44.1 kHz gives 18522 Hz.
        val fc = min(19000f, this.sr * 0.42f)  // corte de los filtros de sobremuestreo
        for (k in 0..3) {
            // The up and down chains share the same 8th-order low-pass, running at four times the
            // rate.
            sube[k].poner(Biquad.Tipo.PASA_BAJOS, fc, qs[k], sr = s4)
            baja[k].poner(Biquad.Tipo.PASA_BAJOS, fc, qs[k], sr = s4)
            sube[k].limpiar(); baja[k].limpiar()
        }
        cruceG1.limpiar(); cruceG2.limpiar(); cruceA1.limpiar(); cruceA2.limpiar()
        tonoG.limpiar(); tonoA.limpiar()
        dcXL = 0f; dcYL = 0f; dcXR = 0f; dcYR = 0f
        // At 48 kHz this gives about 0.99895.
        aDC = exp(-2f * PI.toFloat() * 8f / this.sr)  // DC blocker a 8 Hz
        mem.olvidar()
    }

    // redondeo al entero más cercano, mitades lejos del cero
    private fun redondear(x: Float): Int = (if (x >= 0f) floor(x + 0.5f) else -floor(-x + 0.5f)).toInt()

    /** la curva de saturación según el TIPO */
    private fun curva(x: Float, tipo: Int): Float = when (tipo) {
        0 -> tanh(x)
        1 -> if (x >= 0f) tanh(x) else 0.85f * (tanh(x * 0.6f) / 0.6f)  // asimétrica: la parte negativa satura más suave
        // This curve has unity slope near zero and approaches ±1 for large input.
        2 -> x / (1f + abs(x).pow(3f)).pow(0.33333334f)
        else -> {
            // Because of the rectified term, the output spans -0.55 to 1.05.
            val y = tanh(3f * x)
            0.8f * y + 0.25f * abs(y)                                   // componente rectificada: armónicos pares
        }
    }

    /** sobremuestreo 4× (inserción de ceros) + curva + filtro antialias; izq/der con estados separados */
    private fun saturar(x: Float, g: Float, tipo: Int, izq: Boolean): Float {
        var salida = 0f
        for (k in 0..3) {
            // The input is scaled by 4 to make up for the three zeros inserted after it.
            var u = if (k == 0) 4f * x else 0f
            if (izq) for (j in 0..3) u = sube[j].izq(u) else for (j in 0..3) u = sube[j].der(u)
            var y = curva(u * g, tipo)
            // All four substeps must pass through both chains to keep their state continuous. Only
            // the first result is kept, which decimates back to the base rate.
            if (izq) for (j in 0..3) y = baja[j].izq(y) else for (j in 0..3) y = baja[j].der(y)
            if (k == 0) salida = y
        }
        return salida
    }

    /** RMS de una senoidal a ≈ -15 dBFS pasada por la curva — para el AUTO */
    private fun calcularAuto(g: Float, tipo: Int): Float {
        val a = 0.17804778f
        var rms = 0f; var media = 0f
        val n = 64
        for (i in 0 until n) media += curva(sin(2f * PI.toFloat() * i / n) * a * g, tipo)
        // The mean is removed because the DC blocker strips it from the real output too, so this
        // RMS matches what reaches the output.
        media /= n
        for (i in 0 until n) {
            val y = curva(sin(2f * PI.toFloat() * i / n) * a * g, tipo) - media
            rms += y * y
        }
        rms = sqrt(rms / n)
        // AUTO lleva el RMS sin componente continua a ≈ -18 dBFS
        return if (rms > 1e-6f) 0.1259f / rms else 1f
    }

    override fun procesar(l: FloatArray, r: FloatArray, n: Int, v: FloatArray) {
        val tipo = redondear(v[0])
        // el GAIN se escala a 0,36 dB por unidad
        val db = v[1] * 0.36f
        // For example, GAIN 100 is 36 dB, so g ≈ 63.
        val g = 10f.pow(db / 20f)

        if (mem.cambio(v)) {
            val t = v[2] / 100f
            hayTono = abs(t) > 0.01f
            if (hayTono) {
                // t = 1 tilts the tone by -7 dB below 700 Hz and +7 dB above 1.4 kHz; a negative t
                // flips the tilt.
                tonoG.poner(Biquad.Tipo.GRAVES_SHELF, 700f, 0.6f, -t * 7f, this.sr)
                tonoA.poner(Biquad.Tipo.AGUDOS_SHELF, 1400f, 0.6f, t * 7f, this.sr)
            }
            // At 25 Hz or below there is no split and the whole signal is saturated.
            hayCruce = v[3] > 25f
            if (hayCruce) {
                val q = 0.707f
                cruceG1.poner(Biquad.Tipo.PASA_BAJOS, v[3], q, sr = this.sr)
                cruceG2.poner(Biquad.Tipo.PASA_BAJOS, v[3], q, sr = this.sr)
                cruceA1.poner(Biquad.Tipo.PASA_ALTOS, v[3], q, sr = this.sr)
                cruceA2.poner(Biquad.Tipo.PASA_ALTOS, v[3], q, sr = this.sr)
            }
            // auto depends on g and tipo, both taken from v, so it only needs recomputing when v
            // changes.
            auto = calcularAuto(g, tipo)
        }
        // AUTO and the output level scale only the saturated band; the clean lows are added back
        // at their own level.
        val salida = (if (v[6] > 0.5f) auto else 1f) * 10f.pow(v[5] / 20f)
        val mezcla = v[4] / 100f
        val a = aDC

        for (i in 0 until n) {
            val xl = l[i]; val xr = r[i]
            // con cruce, los graves pasan limpios y solo se satura la banda alta
            var bajoL = 0f; var bajoR = 0f
            var altoL = xl; var altoR = xr
            if (hayCruce) {
                bajoL = cruceG2.izq(cruceG1.izq(xl)); altoL = cruceA2.izq(cruceA1.izq(xl))
                bajoR = cruceG2.der(cruceG1.der(xr)); altoR = cruceA2.der(cruceA1.der(xr))
            }
            val yl = saturar(altoL, g, tipo, true)
            val yr = saturar(altoR, g, tipo, false)
            // DC blocker: la asimetría de la curva genera continua
            val fl = yl - dcXL + a * dcYL; dcXL = yl; dcYL = fl
            val fr = yr - dcXR + a * dcYR; dcXR = yr; dcYR = fr
            var outL = fl * salida + bajoL
            var outR = fr * salida + bajoR
            // Tone acts on the recombined signal, lows included.
            if (hayTono) { outL = tonoA.izq(tonoG.izq(outL)); outR = tonoA.der(tonoG.der(outR)) }
            // mezcla 0 returns the dry input, and 1 gives only the processed path.
            l[i] = xl + (outL - xl) * mezcla
            r[i] = xr + (outR - xr) * mezcla
        }
    }

    private companion object {
        // Q de un Butterworth de 8.º orden (4 biquads en cascada)
        val qs = floatArrayOf(0.5098f, 0.6013f, 0.9000f, 2.5629f)
    }
}
