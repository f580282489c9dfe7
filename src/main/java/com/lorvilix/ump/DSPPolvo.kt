/*
 * Runs each sample through a fixed chain: modulated delay, tanh saturation, tape low-pass with
 * level wander, sample-and-hold quantiser, filtered noise with clicks, tone filter, then dry/wet
 * against the untouched input and output gain. Each stage runs only when its amount exceeds a
 * small threshold, and most amounts are scaled by parameter 0. Delay buffer, phases, filter
 * memories and the xorshift seed persist across blocks. One random generator feeds drift, level
 * wander, hiss and clicks, so enabling one stage changes the sequence the others draw.
 */
package com.lorvilix.ump

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tanh

/**
 * Degradación lo-fi: wow y flutter (retardo modulado), saturación, reducción de
 * bits con retención de muestras, cinta (saturación + pasa-bajos + variación de nivel),
 * ruido de vinilo o cinta con clics, y tono final.
 * Parámetros: 0 total, 1 ruido, 2 modo vinilo/cinta, 3 profundidad wow/flutter,
 *         4 rapidez, 5 saturación, 6 lofi, 7 cassette, 8 tono, 9 dry/wet, 10 out.
 */
class DSPPolvo : DSPUMP() {
    /**
     * `buf` interleaves channels: frame k sits at 2k (left) and 2k+1 (right); `w` is the write
     * frame.
     */
    private var largo = 0; private var buf = FloatArray(0); private var w = 0
    private var faseWow = 0f; private var faseFlutter = 0f
    /**
     * A random drift target redrawn every 0.2 s, which `deriva` approaches slowly.
     */
    private var deriva = 0f; private var derivaMeta = 0f; private var cuentaDeriva = 0
    private var semilla = 22222
    // lo-fi holder
    private var holdCuenta = 0f; private var holdL = 0f; private var holdR = 0f
    // cinta
    private var lpCintaL = 0f; private var lpCintaR = 0f
    private var hissL = 0f; private var hissR = 0f
    /**
     * `click` decays each sample; `clickL` picks which side gets it at full level.
     */
    private var clickL = true; private var click = 0f
    // tono
    private val tono = Biquad(); private var tonoActivo = false
    private var nivelCinta = 1f; private var nivelMeta = 1f

    override fun preparar(sr: Double) {
        super.preparar(sr)
        // 50 ms plus 8 frames; the longest delay, about 4 + 2.5 + 1.22 × 2.5 ms plus 2 samples,
        // stays well inside.
        largo = (0.05f * this.sr).toInt() + 8
        buf = FloatArray(largo * 2); w = 0
        lpCintaL = 0f; lpCintaR = 0f; hissL = 0f; hissR = 0f
        click = 0f; holdCuenta = 0f
        // NaN differs from every value, so the tone filter is rebuilt on the next block.
        tono.limpiar(); cacheTono = Float.NaN
    }

    private var cacheTono = Float.NaN

    private fun azar(): Float {
        // Xorshift with shifts 13, 17, 5; the unsigned 32-bit result is scaled to [-1, 1].
        semilla = semilla xor (semilla shl 13); semilla = semilla xor (semilla ushr 17); semilla = semilla xor (semilla shl 5)
        return ((semilla.toLong() and 0xFFFFFFFFL).toFloat() / 4294967295f) * 2f - 1f
    }

    override fun procesar(l: FloatArray, r: FloatArray, n: Int, v: FloatArray) {
        // Before `preparar` the buffer is empty and the block passes through untouched.
        val b = buf; if (b.size == 0) return
        val fuerza = v[0] / 100f
        val ruido = v[1] / 100f * fuerza
        val vinilo = v[2] < .5f   // false = cinta
        val wob = v[3] / 100f * fuerza
        val rapidez = v[4] / 100f
        val sat = v[5] / 100f * fuerza
        val lofi = v[6] / 100f * fuerza
        val casete = v[7] / 100f * fuerza
        val mez = v[9] / 100f; val out = 10.0.pow((v[10] / 20f).toDouble()).toFloat()
        // tono
        if (v[8] != cacheTono) { cacheTono = v[8]; tonoActivo = abs(v[8]) > 1f
            // Tone -100 gives a 2000 Hz low-pass, -50 about 6325 Hz; +100 gives a 9 dB shelf at 4
            // kHz.
            if (v[8] < 0) tono.poner(Biquad.Tipo.PASA_BAJOS, 20000f * 0.1f.pow(-v[8] / 100f), 0.6f, sr = this.sr)
            else tono.poner(Biquad.Tipo.AGUDOS_SHELF, 4000f, db = v[8] / 100f * 9f, sr = this.sr) }
        // === WOW + FLUTTER: delay modulado ===
        val fWow = 0.25f + rapidez * 1.75f
        val fFlutter = 5f + rapidez * 9f
        // Depth in samples: full `wob` at 48 kHz gives 120.
        val profundidad = wob * 0.0025f * this.sr
        val baseRetardo = 0.004f * this.sr + profundidad + 2f
        // === SATURACIÓN ===
        val kSat = 1f + sat * 9f
        val compSat = 1f / (1f + sat * 1.2f)
        // Dividing by tanh(kSat) maps an input of 1 to 1 before `compSat`.
        val tanhK = tanh(kSat)
        // === LO-FI ===
        val bits = 16f - lofi * 12f
        // 16 bits gives a step of 2^-15; full lofi leaves 4 bits, a step of 0.125.
        val paso = 2f.pow(-(bits - 1f))
        // Hold length 1 to 12 samples; the fractional counter alternates, e.g. 1.5 gives holds of
        // 1 and 2.
        val hold = 1f + lofi * 11f
        // === CASSETTE ===
        val aLpCinta = exp(-2f * PI.toFloat() * ((20000f - casete * 14000f)) / this.sr)
        val satCinta = 1f + casete * 2f
        // === RUIDO ===
        val aHiss = exp(-2f * PI.toFloat() * (if (vinilo) 3500f else 9000f) / this.sr)
        val nivHiss = (if (vinilo) 0.03f else 0.035f) * ruido
        // Per-sample probability, about 25 clicks per second at full noise.
        val probClick = if (vinilo) 25f * ruido / this.sr else 0f
        val twoPiOverSr = 2f * PI.toFloat() / this.sr
        val largoLocal = largo
        for (i in 0 until n) {
            var yl = l[i]; var yr = r[i]
            // === WOW + FLUTTER ===
            if (wob > 0.001f) {
                // The delay line is written only while this stage runs.
                b[w * 2] = l[i]; b[w * 2 + 1] = r[i]
                faseWow += twoPiOverSr * fWow; if (faseWow > 2f * PI.toFloat()) faseWow -= 2f * PI.toFloat()
                faseFlutter += twoPiOverSr * fFlutter; if (faseFlutter > 2f * PI.toFloat()) faseFlutter -= 2f * PI.toFloat()
                cuentaDeriva--
                if (cuentaDeriva <= 0) { derivaMeta = azar(); cuentaDeriva = (this.sr * 0.2f).toInt() }
                deriva += (derivaMeta - deriva) * 0.0002f
                val mod = sin(faseWow) * 0.7f + sin(faseFlutter) * 0.12f + deriva * 0.4f
                val retardo = baseRetardo + mod * profundidad
                var rd = w - retardo
                // Example: `w` 3 and delay 10.4 give -7.4, wrapped to `largo` - 7.4.
                if (rd < 0f) rd += largoLocal.toFloat()
                val idx = rd.toInt() % largoLocal
                val frac = rd - rd.toInt()
                val i1 = (idx + 1) % largoLocal
                yl = b[idx * 2] + (b[i1 * 2] - b[idx * 2]) * frac
                yr = b[idx * 2 + 1] + (b[i1 * 2 + 1] - b[idx * 2 + 1]) * frac
                // The write index advances after reading, so the delay is measured from the newest
                // frame.
                w++; if (w >= largoLocal) w = 0
            }
            // === SATURACIÓN ===
            if (sat > 0.001f) {
                val dirt = tanh(kSat * yl) / tanhK * compSat
                val dirtR = tanh(kSat * yr) / tanhK * compSat
                yl += (dirt - yl) * sat
                yr += (dirtR - yr) * sat
            }
            // === CASSETTE ===
            if (casete > 0.001f) {
                // low-pass simulando rolloff de casete + saturación sutil
                val satL = tanh(yl * satCinta) / satCinta * (1f + casete * 0.6f)
                val satR = tanh(yr * satCinta) / satCinta * (1f + casete * 0.6f)
                lpCintaL = aLpCinta * lpCintaL + (1f - aLpCinta) * satL
                lpCintaR = aLpCinta * lpCintaR + (1f - aLpCinta) * satR
                // variación lenta y aleatoria del nivel
                if ((i and 255) == 0) nivelMeta = 1f - casete * 0.08f * (azar() * 0.5f + 0.5f)
                nivelCinta += (nivelMeta - nivelCinta) * 0.001f
                yl = lpCintaL * nivelCinta; yr = lpCintaR * nivelCinta
            }
            // === LO-FI DIGITAL (holder) ===
            if (lofi > 0.001f) {
                holdCuenta += 1f
                if (holdCuenta >= hold) {
                    holdCuenta -= hold
                    // cuantización con redondeo alejándose de cero en los medios
                    val ql = yl / paso
                    // Rounds half away from zero, e.g. -2.5 steps become -3.
                    holdL = (if (ql >= 0f) floor(ql + 0.5f) else -floor(-ql + 0.5f)) * paso
                    val qr = yr / paso
                    holdR = (if (qr >= 0f) floor(qr + 0.5f) else -floor(-qr + 0.5f)) * paso
                }
                yl = holdL; yr = holdR
            }
            // === RUIDO: siseo filtrado + clics (solo vinilo) ===
            if (nivHiss > 0f) {
                val nl = azar(); val nr = azar()
                hissL = aHiss * hissL + (1f - aHiss) * nl
                hissR = aHiss * hissR + (1f - aHiss) * nr
                var c = 0f
                if (probClick > 0f) {
                    if (abs(azar()) < probClick) {
                        click = azar() * 0.25f; clickL = azar() > 0f
                    }
                    // Each click decays by 0.82 per sample.
                    c = click; click *= 0.82f
                }
                // One side gets the click at full level, the other at 40 %.
                yl += hissL * nivHiss + (if (clickL) c else c * 0.4f) * ruido
                yr += hissR * nivHiss + (if (clickL) c * 0.4f else c) * ruido
            }
            // === TONO: pasa-bajos o realce de agudos ===
            if (tonoActivo) { yl = tono.izq(yl); yr = tono.der(yr) }
            // dry/wet + salida
            l[i] = (l[i] + (yl - l[i]) * mez) * out
            r[i] = (r[i] + (yr - r[i]) * mez) * out
        }
    }
}
