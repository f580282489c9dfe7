/*
 * Compresses a stereo block with one gain for both channels: the channel average is pre-emphasised
 * against a one-pole low-pass, squared into a running mean square, and turned into a reduction
 * target by a soft-knee curve. Two followers share the attack but release at different speeds, and
 * their average sets the gain and the meter. The slow release depends on `memoria`, which is
 * updated only after each block from that block's average reduction, so sustained compression
 * lengthens later releases. Each channel is then shaped, blended with its clean gained signal,
 * DC-blocked and mixed with the dry input.
 */
package com.lorvilix.ump

import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tanh

/**
 * Compresor óptico: detector RMS con pre-énfasis, release en dos etapas cuya
 * parte lenta se alarga con la reducción acumulada, y saturación suave asimétrica.
 * Parámetros: 0 peak, 1 makeup, 2 limit, 3 fast, 4 emphasis, 5 mezcla %.
 * Latencia 0.
 */
class DSPOptico : DSPUMP() {
    private var rms = 0f
    /**
     * `rapido` and `lento` hold gain reduction in dB; `memoria` stays in 0..1 and carries between
     * blocks.
     */
    private var rapido = 0f; private var lento = 0f; private var memoria = 0f
    private var dcXL = 0f; private var dcYL = 0f; private var dcXR = 0f; private var dcYR = 0f
    private var aDC = 0.999f
    private var lpDet = 0f

    override fun preparar(sr: Double) {
        super.preparar(sr)
        rms = 0f; rapido = 0f; lento = 0f; memoria = 0f; lpDet = 0f
        dcXL = 0f; dcYL = 0f; dcXR = 0f; dcYR = 0f
        aDC = exp(-31.415928f / this.sr)
    }

    override fun procesar(l: FloatArray, r: FloatArray, n: Int, v: FloatArray) {
        val limit = v[2] > .5f; val fast = v[3] > .5f
        // Example: peak 40 gives a threshold of -18 dB.
        val umbralDb = -v[0] * .45f
        val ratio = if (limit) 10f else 3f
        val rodilla = if (limit) 6f else 10f
        // With threshold -18 and ratio 3, the automatic part is 18 × 2/3 × 0.5 = 6 dB, added to
        // `v[1]`.
        val makeup = 10.0.pow(((v[1] + (-umbralDb) * (1f - 1f / ratio) * .5f) / 20f).toDouble()).toFloat()
        val empha = v[4] / 100f * 2.2f
        val mez = v[5] / 100f
        val sr = this.sr
        val aRms = exp(-1f / ((if (fast) 0.0015f else 0.004f) * sr))
        val aAttack = exp(-1f / ((if (fast) 0.002f else 0.01f) * sr))
        // release lento: se alarga con la reducción acumulada en memoria
        val relT = if (fast) 0.012f else 0.02f
        // Computed once per block from `memoria` at block start, e.g. not fast with `memoria` 0.5
        // gives 0.6 + 1.7 = 2.3 s.
        val aSlow = exp(-1f / ((if (fast) 0.3f + memoria * 1.2f else 0.6f + memoria * 3.4f) * sr))
        val aFast = exp(-1f / (relT * sr))
        val aLp = exp(-9424.778f / sr) // pasa-bajos del detector para el énfasis
        val curve = if (fast) 0.1f else 0.25f
        val h2 = if (fast) 0.03f else 0.1f
        val coefDC = aDC
        var maxGrGlobal = 0f
        var acum = 0f
        for (i in 0 until n) {
            val il = l[i]; val ir = r[i]
            // detector RMS con pre-énfasis
            val det = 0.5f * (il + ir)
            lpDet = aLp * lpDet + (1f - aLp) * det
            val shaped = det + (det - lpDet) * empha
            rms = aRms * rms + (1f - aRms) * shaped * shaped
            // `rms` is a mean square, hence 10·log10; the factor 2 makes a sine of amplitude A
            // read as 20·log10(A).
            val db = 10f * log10(2f * rms + 1e-12f)
            val sobre = db - umbralDb
            var gr = 0f
            // The knee joins both ends: with knee 10 and ratio 3, sobre 5 gives t = 10 and 100 ×
            // (2/3) / 20 = 3.33 dB, equal to 5 × 2/3.
            if (sobre > rodilla / 2f) gr = sobre * (1f - 1f / ratio)
            else if (sobre > -rodilla / 2f) { val t = sobre + rodilla / 2f; gr = (t * t) * (1f - 1f / ratio) / (2f * rodilla) }
            // ataque común, release rápido y lento
            if (gr > rapido) { rapido = aAttack * rapido + (1f - aAttack) * gr }
            else { rapido = aFast * rapido + (1f - aFast) * gr }
            // Both followers rise with the same coefficient, so they differ only while releasing.
            if (gr > lento) { lento = aAttack * lento + (1f - aAttack) * gr }
            else { lento = aSlow * lento + (1f - aSlow) * gr }
            val sens = 0.5f * (rapido + lento)
            maxGrGlobal = max(maxGrGlobal, sens)
            acum += sens
            val g = 10.0.pow((-sens / 20f).toDouble()).toFloat() * makeup
            // curva óptica: 2ª + 3ª armónica suaves
            var o = il * g
            val sh = o + h2 * o * o
            // tanh(2x)·0.5 has unity slope near zero, so quiet signals keep their level while `h2`
            // adds the asymmetric term.
            o = tanh(sh * 2f) * 0.5f
            // mezcla paralela suave
            val procl = o * curve + il * g * (1f - curve)
            // DC blocker
            val outL = procl - dcXL + coefDC * dcYL; dcXL = procl; dcYL = outL
            l[i] = il + (outL - il) * mez
            o = ir * g
            val shR = o + h2 * o * o
            val o2 = tanh(shR * 2f) * 0.5f
            val procr = o2 * curve + ir * g * (1f - curve)
            val oR = procr - dcXR + coefDC * dcYR; dcXR = procr; dcYR = oR
            r[i] = ir + (oR - ir) * mez
        }
        // An empty block leaves the average at zero instead of dividing by zero.
        val avg = if (n > 0) acum / n else 0f
        // An average of 10 dB reduction or more saturates the target at 1.
        val tgtMem = min(avg / 10, 1f)
        val coefMemUp = if (tgtMem > memoria) 2f else 8f
        // Scaled by block length, so `memoria` rises with a 2 s and falls with an 8 s time
        // constant whatever the block size; 512 samples at 48 kHz rising gives about 0.0053.
        val aMem = 1f - exp(-n.toFloat() / (coefMemUp * sr))
        memoria += (tgtMem - memoria) * aMem
        // Tiny follower values are flushed to zero.
        if (rapido < 1e-6f) rapido = 0f; if (lento < 1e-6f) lento = 0f
        medidor = maxGrGlobal
    }
}
