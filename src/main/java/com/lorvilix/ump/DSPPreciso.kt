package com.lorvilix.ump

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow

/**
 * UMP Precise EQ: 6 bandas biquad con campana/shelf/paso/muesca y ganancia de salida.
 *
 * MEMORIA: cada banda 0‑5 viaja en 5 campos (activa, tipo, frecuencia, ganancia, q);
 * v[30] es la ganancia de salida en dB y v[31] abre el analizador. Los biquads solo se
 * recalculan cuando algo cambió.
 * ANALIZADOR: con v[31] encendido, las últimas 4096 muestras (mezcla mono) quedan en
 * [analisis] para quien dibuje el espectro.
 */
class DSPPreciso : DSPUMP() {
    companion object {
        const val BANDAS     = 6
        const val LARGO_ANALISIS = 4096

        /** Configura los biquads de una banda; devuelve cuántos de los dos se usan. */
        fun configurar(a: Biquad, b: Biquad, tipo: Int, f: Float, db: Float, q: Float, sr: Float): Int {
            when (tipo) {
                1 -> { a.poner(Biquad.Tipo.GRAVES_SHELF, f, q, db, sr); return 1 }
                2 -> { a.poner(Biquad.Tipo.AGUDOS_SHELF, f, q, db, sr); return 1 }
                // paso alto/bajo de 4º orden: dos biquads en cascada
                3 -> {
                    // Q values 0.541 and 1.307 form a fourth-order Butterworth cascade. The second
                    // stage scales with q relative to 0.707, so q = 1 gives about 1.85.
                    a.poner(Biquad.Tipo.PASA_ALTOS, f, 0.541f, sr = sr)
                    b.poner(Biquad.Tipo.PASA_ALTOS, f, q * 1.307f / 0.707f, sr = sr)
                    return 2
                }
                4 -> {
                    a.poner(Biquad.Tipo.PASA_BAJOS, f, 0.541f, sr = sr)
                    b.poner(Biquad.Tipo.PASA_BAJOS, f, q * 1.307f / 0.707f, sr = sr)
                    return 2
                }
                5 -> { a.poner(Biquad.Tipo.MUESCA, f, q, sr = sr); return 1 }
                else -> { a.poner(Biquad.Tipo.CAMPANA, f, q, db, sr); return 1 }
            }
        }
    }
    /**
     * Next write position in analisis. It is published only after a whole block, so the samples
     * before it are already written.
     */
    @Volatile var escrito = 0; private set
    val analisis = FloatArray(LARGO_ANALISIS) // historia de analisis

    private val filtros = Array(BANDAS * 2) { Biquad() } // 2 filtros por banda (en cascada para paso alto/bajo)
    private val usa = IntArray(BANDAS)                   // filtros en uso por banda: 0 apaga la banda
    private val mem = Memoria(31)
    private var salida = 1f

    override fun preparar(sr: Double) {
        super.preparar(sr)
        // Forgetting the stored values forces the next procesar to recompute the coefficients at
        // the new sample rate.
        mem.olvidar()
        for (f in filtros) f.limpiar()
    }

    private fun recalcular(v: FloatArray) {
        for (k in 0 until BANDAS) {
            val o = k * 5
            // Written as a negated comparison, so a NaN flag counts as active.
            val activada = !(v[o] < 0.5f)
            val x = v[o + 1]
            // Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3. Types up to 2 are skipped
            // when their gain is under 0.05 dB.
            val tipo = (if (x >= 0f) floor(x + 0.5f) else -floor(-x + 0.5f)).toInt()
            val q = v[o + 4]
            // campana y shelves sin ganancia no hacen nada: se saltan
            if (!activada || (tipo <= 2 && abs(v[o + 3]) < 0.05f)
            ) { usa[k] = 0 } else {
                val enUso = configurar(filtros[k * 2], filtros[k * 2 + 1],
                    tipo, v[o + 2], v[o + 3], q, sr)
                val antes = usa[k]
                usa[k] = enUso
                // State is cleared only when a band turns back on. Retuning a running band keeps
                // its history instead of restarting from silence.
                if (antes == 0) {
                    filtros[k * 2].limpiar()
                    filtros[k * 2 + 1].limpiar()
                }
            }
        }
        // For example, -6 dB gives about 0.501.
        salida = 10f.pow(v[30] / 20f) // dB -> lineal
    }

    override fun procesar(l: FloatArray, r: FloatArray, n: Int, v: FloatArray) {
        if (mem.cambio(v)) recalcular(v) // el recalculo solo cuesta si algo se movio
        for (k in 0 until BANDAS) {
            if (usa[k] == 0) continue
            filtros[k * 2].bloque(l, r, n)
            if (usa[k] > 1) filtros[k * 2 + 1].bloque(l, r, n)
        }
        // nivel de salida saltable al ser neutro
        val g = salida; if (abs(g - 1f) > 0.0001f) {
            for (i in 0 until n) l[i] *= g
            for (i in 0 until n) r[i] *= g
        }

        if (v[31] > 0.5f) { // historia para el espectro: solo con el analizador abierto
            var e = escrito
            // The 4095 mask wraps the index, which only works while LARGO_ANALISIS is 4096.
            for (i in 0 until n) { analisis[e] = (l[i] + r[i]) * 0.5f; e = (e + 1) and 4095 }
            escrito = e
        }
    }
}
