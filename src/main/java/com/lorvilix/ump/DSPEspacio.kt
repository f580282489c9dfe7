/*
 * Stereo reverb: the mono sum of the input passes through a predelay, a high-pass filter and four
 * all-pass diffusers in series. It then feeds eight delay lines whose damped, modulated outputs
 * are mixed by an orthonormal Hadamard butterfly and written back with per-line decay gains.
 * preparar allocates every buffer and must come before procesar, which does nothing while lineas
 * is empty. Each block recomputes line targets, gains and diffuser lengths from the size and decay
 * settings. Freeze sets every gain to 1, removes damping and mutes the input, so the tail keeps
 * circulating.
 */
package com.lorvilix.ump

import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow

// =============================================================================
// ESPACIO — reverberación estéreo: predelay, low cut, 4 difusores all-pass en
// serie y una red de 8 líneas de retardo moduladas con matriz Hadamard 8×8
// (3 mariposas, normalizada por 1/√8), damping one-pole en cada línea y
// ganancias por línea derivadas del RT60.
// Parámetros: 0 TAMAÑO(Room/Hall/Cathedral/Space) 1 CUERPO(0–100%) 2 RT60(s)
//             3 PREDELAY(ms) 4 BRILLO(Hz) 5 LOW CUT(Hz) 6 MODULACIÓN(0–100%)
//             7 ANCHO(0–100%) 8 MIX D/W 9 CONGELAR
class DSPEspacio : DSPUMP() {
    private companion object {
        val base = floatArrayOf(29.7f, 37.1f, 41.1f, 43.7f, 53.3f, 59.9f, 67.7f, 73.1f)
        val difusores = floatArrayOf(4.77f, 3.59f, 12.73f, 9.31f)
        val lfo = floatArrayOf(0.11f, 0.17f, 0.23f, 0.29f, 0.37f, 0.41f, 0.53f, 0.61f)
    }
    override val cola get() = 12.0
    private val largo = FloatArray(8); private val meta = FloatArray(8)
    private val gan = FloatArray(8); private val lp = FloatArray(8)
    private var largoMax = 0; private var w = 0
    private var lineas = FloatArray(0)
    private val difLargo = IntArray(4) { 1 }; private var difMax = 0; private var dif = FloatArray(0)
    private val difIdx = IntArray(4)
    private var preMax = 0; private var pre = FloatArray(0); private var pw = 0
    private val corte = Biquad()
    private val fase = FloatArray(8); private val velLFO = lfo.copyOf()
    private var cacheCorte = -1f

    override fun preparar(sr: Double) {
        super.preparar(sr)
        // Each of the eight lines gets 0.25 s plus 64 samples. The lines are stored back to back
        // in lineas, with line j starting at j*largoMax.
        largoMax = (this.sr * 0.25f).toInt() + 64
        lineas = FloatArray(8 * largoMax)
        difMax = (this.sr * 0.025f).toInt() + 8
        dif = FloatArray(4 * difMax)
        preMax = (this.sr * 0.3f).toInt() + 8
        pre = FloatArray(2 * preMax)
        w = 0; pw = 0
        for (j in 0 until 8) {
            // largo 0 marks a line that should jump to its target in the first block. LFO phases
            // start 0.7 rad apart.
            largo[j] = 0f; lp[j] = 0f; fase[j] = j * 0.7f
        }
        for (j in 0 until 4) difIdx[j] = 0
        corte.limpiar(); cacheCorte = -1f
    }

    override fun procesar(l: FloatArray, r: FloatArray, n: Int, v: FloatArray) {
        if (lineas.isEmpty()) return
        val lin = lineas; val difB = dif; val preB = pre
        // ---- mapeo de tamaño ----
        val xTipo = v[0]
        val tipo = (if (xTipo >= 0f) floor(xTipo + 0.5f) else -floor(-xTipo + 0.5f)).toInt().coerceIn(0, 3)
        val congelar = v[9] > 0.5f                     // congelar: realimentación total, sin entrada
        val ts = when (tipo) { 0 -> 0.30f; 1 -> 0.5f; 2 -> 1.0f; 3 -> 1.5f; else -> 1f }
        val cuerpo = 0.5f + v[1] / 100f                // más cuerpo → línea más larga
        val lenF = ts * cuerpo
        var rt = v[2]
        if (tipo == 3) rt = minOf(rt * 4f, 60f)        // Space: cola larguísima
        val gDif = when (tipo) { 0 -> 0.60f; 1 -> 0.75f; 2 -> 0.65f; 3 -> 0.70f; else -> 0.6f }
        val escalaDif = when (tipo) { 0 -> 0.6f; 1 -> 0.8f; 2 -> 1.0f; 3 -> 1.3f; else -> 1f }
        // ---- parámetros por muestra ----
        val brillo = minOf(v[4] * (if (tipo == 1) 1.3f else 1f), sr * 0.45f)
        val aDamp = if (congelar) 0f else exp(-2f * Math.PI.toFloat() * brillo / sr)
        // profundidad de modulación en muestras
        val dep = v[6] / 100f * (if (tipo == 3) 0.0012f else 0.0006f) * sr
        val ancho = v[7] / 100f
        val mix = v[8] / 100f
        val seco = minOf(1f, 2f * (1f - mix)); val wet = 0.8f * minOf(1f, 2f * mix)
        // Predelay in samples, kept two below the buffer size so the read and write positions stay
        // apart. A setting of 0 ms reads the sample just written.
        val pd = minOf((v[3] * 0.001f * sr).toInt(), preMax - 2)
        // cacheCorte starts at -1, so the first block always sets the filter.
        if (v[5] != cacheCorte) { cacheCorte = v[5]; corte.poner(Biquad.Tipo.PASA_ALTOS, v[5], sr = sr) }
        for (j in 0 until 8) {
            // ---- deslizamiento de retardos ----
            meta[j] = minOf(base[j] * lenF * 0.001f * sr, (largoMax - dep - 4).toFloat())
            if (largo[j] == 0f) largo[j] = meta[j]
            // Each pass through a line loses meta/(rt·sr) of 60 dB. A 2400-sample line with RT60 2
            // s at 48 kHz gets 10^-0.075 ≈ 0.84.
            gan[j] = if (congelar) 1f else 10f.pow(-3f * meta[j] / (rt.coerceAtLeast(0.1f) * sr))
        }
        // Diffuser indices that fall beyond a shortened length are reset, so reads stay inside the
        // active part of each buffer.
        for (j in 0 until 4) { difLargo[j] = (difusores[j] * escalaDif * 0.001f * sr).toInt().coerceIn(1, difMax - 1); if (difIdx[j] >= difLargo[j]) difIdx[j] = 0 }
        val w2pi = 2f * Math.PI.toFloat() / sr
        val lm = largoMax
        // ---- bucle por muestra ----
        for (i in 0 until n) {
            val xl = l[i]; val xr = r[i]
            preB[2 * pw] = xl; preB[2 * pw + 1] = xr
            var rp = pw - pd; if (rp < 0) rp += preMax
            pw++; if (pw >= preMax) pw = 0
            val mono = if (congelar) 0f else 0.5f * (preB[2 * rp] + preB[2 * rp + 1])
            var x = corte.izq(mono)                    // low cut antes de la difusión
            for (j in 0 until 4) {                     // 4 difusores all-pass en serie
                // All-pass step: the output is the stored value minus g·x, and x plus g·output is
                // stored.
                val b = j * difMax; val d = difB[b + difIdx[j]]; val yy = d - gDif * x
                difB[b + difIdx[j]] = x + gDif * yy; x = yy
                difIdx[j]++; if (difIdx[j] >= difLargo[j]) difIdx[j] = 0
            }
            // ---- las 8 voces moduladas ----
            for (j in 0 until 8) {
                // Per-sample glide with a time constant of 2500 samples, about 52 ms at 48 kHz.
                largo[j] += 0.0004f * (meta[j] - largo[j])       // glide de tamaño
                fase[j] += velLFO[j] * w2pi; if (fase[j] > 2f * Math.PI.toFloat()) fase[j] -= 2f * Math.PI.toFloat()
                // Adds an LFO offset of 0 to dep samples on top of the glided length.
                val retardo = largo[j] + (1f + kotlin.math.sin(fase[j])) * dep * 0.5f
                var pos = w - retardo; if (pos < 0f) pos += lm
                val i0 = pos.toInt(); val fr = pos - i0; val i1 = if (i0 + 1 >= lm) 0 else i0 + 1
                val b = j * lm; val s = lin[b + i0] + (lin[b + i1] - lin[b + i0]) * fr
                // One-pole low-pass on the line output. aDamp 0 (freeze) passes the signal
                // unchanged, and the tiny offset avoids denormals.
                lp[j] = s + aDamp * (lp[j] - s) + 1e-18f          // damping + denorm
            }
            // ---- Hadamard 8×8 (3 mariposas, normalizado por √8) ----
            var h0 = lp[0]+lp[1]; var h1 = lp[0]-lp[1]; var h2 = lp[2]+lp[3]; var h3 = lp[2]-lp[3]
            var h4 = lp[4]+lp[5]; var h5 = lp[4]-lp[5]; var h6 = lp[6]+lp[7]; var h7 = lp[6]-lp[7]
            var t0 = h0+h2; var t1 = h1+h3; var t2 = h0-h2; var t3 = h1-h3
            var t4 = h4+h6; var t5 = h5+h7; var t6 = h4-h6; var t7 = h5-h7
            h0 = t0+t4; h1 = t1+t5; h2 = t2+t6; h3 = t3+t7; h4 = t0-t4; h5 = t1-t5; h6 = t2-t6; h7 = t3-t7
            // 1/√8 keeps the matrix orthonormal, so with gains of 1 the circulating energy is
            // preserved.
            val e = 0.35355339f
            h0*=e; h1*=e; h2*=e; h3*=e; h4*=e; h5*=e; h6*=e; h7*=e
            val entra = x * 0.5f                       // entrada difusa con signo alterno por línea
            lin[w]            = entra + h0 * gan[0]
            lin[w + lm]       = -entra + h1 * gan[1]
            lin[w + 2 * lm]   = entra + h2 * gan[2]
            lin[w + 3 * lm]   = -entra + h3 * gan[3]
            lin[w + 4 * lm]   = entra + h4 * gan[4]
            lin[w + 5 * lm]   = -entra + h5 * gan[5]
            lin[w + 6 * lm]   = entra + h6 * gan[6]
            lin[w + 7 * lm]   = -entra + h7 * gan[7]
            w++; if (w >= lm) w = 0
            // ---- salida estéreo ----
            val wl = lp[0] + lp[2] - lp[4] + lp[6]
            val wr = lp[1] + lp[3] - lp[5] + lp[7]
            val m = 0.5f * (wl + wr); val s2 = 0.5f * (wl - wr) * ancho
            l[i] = xl * seco + (m + s2) * wet
            r[i] = xr * seco + (m - s2) * wet
        }
    }
}
