/*
 * Stereo delay: input plus feedback is filtered, soft-clipped and written into two circular
 * buffers, then read back at a fractional, modulated distance behind the write head. preparar must
 * run first, since procesar leaves the audio untouched while largo is 0. For each sample, procesar
 * glides the delay toward its target, adds wow, flutter and drift, reads through leer, routes
 * feedback by stereo mode, writes, and mixes the return with the dry input under a duck driven by
 * the input.
 */
package com.lorvilix.ump

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor

// =============================================================================
// ECO — eco estéreo con buffer circular, interpolación lineal, modulación
// wow/flutter, modos estéreo, tiempo sincronizado a la negra y glide del
// retardo al cambiar el tiempo.
// Parámetros: 0 MODO(0=libre,1=1/1,2=1/2,3=3/4,4=1/3,5=1/4) 1 TIEMPO(ms) 2 FBK(%)
//   3 ESTÉREO(0=MONO,1=CRZ,2=EST) 4 DESGASTE(0–100) 5 SATUR(0–100)
//   6 LOW CUT(Hz) 7 HIGH CUT(Hz) 8 MIX D/W 9 DUCK(0–100)
class DSPEco : DSPUMP() {
    override val cola get() = 8.0
    private var largo = 0; private var writePos = 0
    private var bufL = FloatArray(0); private var bufR = FloatArray(0)
    private var retardo = 0f; private var fWow = 0f; private var fFlutter = 0f
    private var deriva = 0f; private var semilla = 0x1234567
    private var duck = 0f
    private val graves = Biquad(); private val agudos = Biquad()
    private val mem = Memoria(2)

    override fun preparar(sr: Double) {
        super.preparar(sr)
        // About 2.2 s of samples covers the 2 s delay cap plus modulation headroom; at 48 kHz n is
        // 105664. The buffers are reallocated only when this length changes and are zeroed
        // otherwise.
        val n = (2.2 * sr).toInt() + 64                // 2 s + margen
        if (n != largo) { bufL = FloatArray(n); bufR = FloatArray(n); largo = n }
        else { bufL.fill(0f); bufR.fill(0f) }
        writePos = 0; retardo = 0f; duck = 0f
        mem.olvidar(); graves.limpiar(); agudos.limpiar()
    }

    /**
     * Reads d samples behind writePos, wrapping both positions. For example, writePos 10 and d
     * 3.25 give pos 6.75, which returns b[6] plus 0.75 of the step to b[7].
     */
    private fun leer(b: FloatArray, d: Float): Float {     // interpolación lineal
        var pos = writePos - d
        while (pos < 0f) pos += largo
        val i = pos.toInt(); val fr = pos - i
        val j = if (i + 1 >= largo) 0 else i + 1
        return b[i] + (b[j] - b[i]) * fr
    }

    override fun procesar(l: FloatArray, r: FloatArray, n: Int, v: FloatArray) {
        if (largo == 0) return
        val bl = bufL; val br = bufR; val s = sr
        if (mem.cambio(v, 6)) {
            graves.poner(Biquad.Tipo.PASA_ALTOS, v[6], 0.6f, sr = s)
            agudos.poner(Biquad.Tipo.PASA_BAJOS, minOf(v[7], 0.45f * s), 0.6f, sr = s)
        }
        // Quarter-note length in seconds, with tempo floored at 20 BPM. At 120 BPM this is 0.5 s,
        // so mode 3 targets 0.375 s.
        val negra = 60f / PluginsUMP.bpm.coerceAtLeast(20f)
        val xModo = v[0]
        // Rounds half away from zero. Any value below 0.5 selects the free time from parameter 1.
        val modo = (if (xModo >= 0f) floor(xModo + 0.5f) else -floor(-xModo + 0.5f)).toInt()
        val mult = if (modo >= 1) {
            negra * when (modo - 1) { 0 -> 1f; 1 -> 0.5f; 2 -> 0.75f; 3 -> 1f / 3f; else -> 0.25f }
        } else v[1] / 1000f
        val meta = (mult.coerceIn(0.005f, 2f) * s)     // retardo objetivo
        // retardo is 0 only after preparar, so the first block jumps straight to the target
        // instead of sweeping.
        if (retardo == 0f) retardo = meta              // sin barrido al arrancar
        val aRet = exp(-1f / (0.15f * s))              // ~150 ms de glide de tiempo
        val fb = v[2] / 100f
        val xEst = v[3]
        val est = (if (xEst >= 0f) floor(xEst + 0.5f) else -floor(-xEst + 0.5f)).toInt()
        val desgaste = v[4] / 100f
        val sat = v[5] / 100f
        val drive = 1f + sat * 4f                      // saturación suave en la cola
        val mix = v[8] / 100f
        val duckP = v[9] / 100f
        // Crossfade that holds both at 1 at the midpoint: mix 0.25 gives dry 1 and wet 0.5.
        val seco = minOf(1f, 2f * (1f - mix))
        val wet = minOf(1f, 2f * mix)
        // modulación de tiempo (wow ~0,55 Hz lento + flutter ~6,3 Hz rápido)
        val wWow = 2f * Math.PI.toFloat() * 0.55f / s
        val wFl  = 2f * Math.PI.toFloat() * 6.3f  / s
        val anchoWow = 0.0035f * desgaste * s          // hasta ±3,5 ms
        val anchoFl  = 0.00025f * desgaste * s
        val aD = exp(-1f / (0.005f * s)); val aR = exp(-1f / (0.15f * s))
        for (i in 0 until n) {
            val xl = l[i]; val xr = r[i]
            retardo = retardo * aRet + (1f - aRet) * meta
            fWow += wWow; if (fWow > 2f * Math.PI.toFloat()) fWow -= 2f * Math.PI.toFloat()
            fFlutter += wFl; if (fFlutter > 2f * Math.PI.toFloat()) fFlutter -= 2f * Math.PI.toFloat()
            semilla = semilla * 1664525 + 1013904223
            // Leaky random walk: the shifted seed maps to -1..1 and is scaled to small steps,
            // while the 0.0002 term pulls the drift back toward zero.
            deriva += (((semilla ushr 8) / 8388608f - 1f) * 0.0004f - deriva * 0.0002f)
            val mod = (kotlin.math.sin(fWow) + deriva * 4f) * anchoWow + kotlin.math.sin(fFlutter) * anchoFl
            // The 4-sample floor keeps the read behind the sample written later in this iteration.
            val d = (retardo + mod).coerceAtLeast(4f)
            val rl = leer(bl, d); val rr = leer(br, d)
            var inL: Float; var inR: Float
            when (est) {
                0 -> { inL = (xl + xr) * 0.5f + fb * (rl + rr) * 0.5f; inR = inL }   // mono
                // The left return alone feeds the right side, and the right return feeds the left,
                // so repeats alternate sides.
                1 -> { inL = (xl + xr) * 0.5f + fb * rr; inR = fb * rl }             // cruzado
                else -> { inL = xl + fb * rl; inR = xr + fb * rr }                   // estéreo independiente
            }
            // Filters and tanh sit inside the feedback loop, so every repeat is filtered and
            // softened again. tanh(x*drive)/drive stays close to x for small signals.
            inL = graves.izq(inL); inR = graves.der(inR)
            inL = agudos.izq(inL); inR = agudos.der(inR)
            bl[writePos] = kotlin.math.tanh(inL * drive) / drive
            br[writePos] = kotlin.math.tanh(inR * drive) / drive
            writePos++; if (writePos >= largo) writePos = 0
            // duck por la entrada
            val nivel = maxOf(abs(xl), abs(xr))
            duck = if (nivel > duck) aD * duck + (1f - aD) * nivel else aR * duck + (1f - aR) * nivel
            // With full duck depth and an envelope of 0.5, the wet gain drops to one seventh.
            val gw = wet / (1f + duckP * duck * 12f)
            l[i] = xl * seco + rl * gw; r[i] = xr * seco + rr * gw
        }
    }
}
