package com.lorvilix.ump

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

// ────────────────────────────────────────────────────────────────────────────
//  UMP-Bus — compresor de grupo
//
//   · rodilla suave de 4 dB
//   · release automático: suelta rápido cuando la envolvente sobresale de su
//     media lenta (golpe breve) y despacio cuando la reducción es sostenida
//   · detector de pico con caída propia (10 ms)
//   · pasa altos opcional solo en la detección: el audio pasa entero.
// ────────────────────────────────────────────────────────────────────────────
class DSPBus : DSPUMP() {
    private var env = 0f
    private var lento = 0f
    private var pico = 0f
    private val hp = Biquad()
    /**
     * -1 never matches a mapped cutoff, so the first block always sets up the detection filter.
     */
    private var cacheHP = -1f

    override fun preparar(sr: Double) {
        super.preparar(sr)
        env = 0f; lento = 0f; pico = 0f
        hp.limpiar(); cacheHP = -1f
    }

    // redondeo al entero más cercano, mitades lejos del cero
    private fun redondear(x: Float): Int = (if (x >= 0f) floor(x + 0.5f) else -floor(-x + 0.5f)).toInt()

    override fun procesar(l: FloatArray, r: FloatArray, n: Int, v: FloatArray) {
        val umbral = v[0]
        val iRatio = redondear(v[1])
        val ratio = when {
            iRatio <= 0 -> 2f
            iRatio == 1 -> 4f
            iRatio == 2 -> 10f
            iRatio == 3 -> 10f
            else -> 10f
        }
        val pendiente = 1f - 1f / ratio
        val rodilla = 4f                                         // rodilla suave (dB)
        val iAtaque = redondear(v[2])
        val ataqueMs = when {
            iAtaque <= 0 -> 0.1f
            iAtaque == 1 -> 0.3f
            iAtaque == 2 -> 1f
            iAtaque == 3 -> 3f
            else -> 10f
        } + if (iAtaque >= 5) 20f else 0f

        val modo = redondear(v[3])
        val auto = modo >= 4
        val relS = when {
            modo <= 0 -> 0.1f
            modo == 1 -> 0.3f
            modo == 2 -> 0.6f
            modo == 3 -> 1.2f
            else -> 0f
        }
        val sr = this.sr
        // Attack is given in ms: 0.1 ms at 48 kHz is a time constant of about 4.8 samples.
        val aA = exp(-1f / (0.001f * ataqueMs * sr))
        // release manual
        val aR = exp(-1f / (0.5f * max(relS, 0.05f) * sr))
        // release automático: rápido 50 ms → lento 0,6 s
        val aRapido = exp(-1f / (0.05f * sr))
        val aDespacio = exp(-1f / (0.6f * sr))
        // media lenta de la envolvente (1,5 s)
        val aLento = exp(-1f / (1.5f * sr))
        val aPico = exp(-1f / (0.01f * sr))
        val maquillaje = 10f.pow(v[4] / 20f)
        val mezcla = v[5] / 100f

        val iHP = redondear(v[6])
        val fHP = when {
            iHP <= 0 -> 0f
            iHP == 1 -> 60f
            iHP == 2 -> 90f
            iHP == 3 -> 150f
            else -> 0f
        }
        if (fHP != cacheHP) {
            cacheHP = fHP
            if (fHP > 0f) hp.poner(Biquad.Tipo.PASA_ALTOS, fHP, 0.707f, sr = sr)
            // Filter history is cleared on every cutoff change, including switching the filter
            // off, so old state never reaches the detector.
            hp.limpiar()
        }
        val conHP = fHP > 0f

        var maxGR = 0f
        for (i in 0 until n) {
            val xl = l[i]; val xr = r[i]
            // la detección escucha la señal pasada por el pasa altos opcional
            val dl = if (conHP) hp.izq(xl) else xl
            val dr = if (conHP) hp.der(xr) else xr
            val nivel = max(abs(dl), abs(dr))
            // detector de pico con caída de 10 ms
            pico = max(nivel, pico * aPico)

            // The 1e-9 offset keeps log10 away from zero; silence reads as -180 dB.
            val db = 20f * log10(pico + 1e-9f)
            val sobre = db - umbral
            // The soft knee spans ±2 dB around the threshold, and the quadratic meets
            // sobre*pendiente at sobre = 2. For example, at ratio 4 (pendiente 0.75) the reduction
            // right at the threshold is 0.75·4²/8 = 0.375 dB.
            val gr = when {
                sobre > rodilla / 2f -> sobre * pendiente
                sobre > -rodilla / 2f -> {
                    val x = sobre + rodilla / 2f
                    pendiente * x * x / (2f * rodilla)
                }
                else -> 0f
            }
            // env holds gain reduction in positive dB. It rises with the attack coefficient and
            // falls with one of the release ones.
            if (gr > env) env = aA * env + (1f - aA) * gr
            else if (auto) {
                // cuanto más sobresale la envolvente de su media lenta, más rápido suelta
                val cerca = ((env - lento - 0.3f) / 1.5f).coerceIn(0f, 1f)
                val a = aDespacio + (aRapido - aDespacio) * cerca
                env = a * env + (1f - a) * gr
            } else env = aR * env + (1f - aR) * gr
            lento = aLento * lento + (1f - aLento) * env
            maxGR = max(maxGR, env)

            val g = 10f.pow(-env / 20f) * maquillaje
            // Makeup is inside g, so it only reaches the processed share: mezcla 0 returns the
            // input untouched.
            l[i] = xl + (xl * g - xl) * mezcla
            r[i] = xr + (xr * g - xr) * mezcla
        }
        // A fully released envelope is snapped to exact zero between blocks.
        if (env < 1e-6f) env = 0f
        // The meter gets the largest reduction in the block, in dB.
        medidor = maxGR
    }
}
