package com.lorvilix.ump

import kotlin.math.abs
import kotlin.math.max

/**
 * Picador automático: encuentra los ATAQUES (onsets) del audio y propone
 * cortes en esos puntos. Detección por envolvente: el ataque es la subida
 * de amplitud más fuerte y el corte va un pelo antes.
 */
object Picador {

    /** Envolvente: pico de amplitud por bloque de [bloque] muestras entre a y b. */
    fun envolvente(m: Muestra, a: Int, b: Int, bloque: Int): FloatArray {
        if (b <= a || bloque <= 0) return FloatArray(0)
        // Ceiling division keeps a short last block. Example: 1000 samples, bloque 300 → 4 blocks,
        // the last with 100.
        val e = FloatArray((b - a + bloque - 1) / bloque)
        for (k in e.indices) {
            var mx = 0f
            for (i in a + k * bloque until minOf(b, a + (k + 1) * bloque))
                mx = max(mx, max(abs(m.l[i]), abs(m.r[i])))
            e[k] = mx
        }
        return e
    }

    /**
     * Ataque alrededor de [cerca]: busca desde 30 ms antes hasta 400 ms
     * después (sin pasar de [finR]) la subida de envolvente más fuerte y
     * devuelve su inicio, medio ms antes; null si no hay ataque claro.
     */
    fun ataque(m: Muestra, cerca: Int, finR: Int): Int? {
        val v = max(1, m.sr / 1000)              // bloque de 1ms
        val gate = 0.002f
        val a = max(0, cerca - 30 * v)
        // The window reaches at least 4 ms past cerca even if finR is earlier, but never past
        // m.largo.
        val b = minOf(m.largo, max(cerca + 4 * v, minOf(finR, cerca + 400 * v)))
        if (b - a <= v * 4) return null
        val env = envolvente(m, a, b, v)
        val pico = env.maxOrNull() ?: return null
        if (pico <= 0.01f) return null
        // el ataque = la subida de energía más fuerte frente a los 5 bloques previos
        var mejor = -1; var salto = 0f
        for (k in 1 until env.size) {
            // Rise is measured against the quietest of up to 5 earlier blocks, fewer near the
            // start.
            val prev = (maxOf(0, k - 5) until k).map { env[it] }.minOrNull() ?: 0f
            if (env[k] - prev > salto) { salto = env[k] - prev; mejor = k }
        }
        // A rise no larger than 20% of the window peak is not an attack.
        if (mejor < 0 || salto <= pico * 0.2f) return null
        val umbral = maxOf(env[mejor] * 0.1f, gate)
        var k = mejor
        // Walk back through blocks above 10% of the attack block (never below gate) to find where
        // the rise begins.
        while (k > 0 && env[k - 1] > umbral) k--
        val i = a + k * v
        // avanzar hasta la primera muestra que supera el umbral
        var refinado = i
        val finCero = minOf(b, i + 2 * v)
        // The per-sample search stops after at most 2 ms from the block start.
        while (refinado < finCero &&
            (maxOf(abs(m.l[refinado]), abs(m.r[refinado])) < umbral)) refinado++
        return maxOf(a, refinado - v / 2)          // medio ms antes: el ataque entra entero
    }

    /**
     * Golpes (transitorios) dentro de [a, b): subidas de la energía contra el
     * promedio corrido + el pico, con separación mínima de 16 bloques (~80ms).
     * Devuelve hasta 16 puntos, ordenados.
     */
    fun golpes(m: Muestra, a: Int, b: Int): List<Int> {
        val v = max(1, (m.sr * 0.005).toInt())              // bloque de 5ms
        val env = envolvente(m, a, b, v)
        val pico = env.maxOrNull() ?: return emptyList()
        if (pico <= 0.01f || env.size <= 8) return emptyList()
        val salida = mutableListOf<Int>()
        // Starts far back so the first candidate always passes the 16-block spacing.
        var ultimo = -1000
        // Begins at block 4 so the four-block average always exists.
        for (k in 4 until env.size) {
            val prom = (env[k - 4] + env[k - 3] + env[k - 2] + env[k - 1]) / 4
            if (env[k] > 1.8f * prom + 0.02f * pico &&          // sube agudo sobre el promedio local
                env[k] > pico * 0.12f &&                        // relevante, no ruido de fondo
                k - ultimo >= 16) {                            // ≥16 bloques de separación entre golpes
                // corte: primera muestra que supera el umbral desde el bloque anterior
                val umbral = maxOf(prom * 1.2f, pico * 0.03f)
                var i = a + (k - 1) * v
                val fin = minOf(b, a + (k + 1) * v)
                while (i < fin && maxOf(abs(m.l[i]), abs(m.r[i])) < umbral) i++
                salida.add(maxOf(a, i - (m.sr * 0.0005).toInt()))
                ultimo = k; if (salida.size == 16) break
            }
        }
        // si ya suena algo antes del primer golpe, el inicio también es corte
        if (salida.isEmpty() || (salida[0] - a) / v > 0 &&
            env.take(minOf(( salida[0] - a) / v, env.size)).maxOrNull()!! > pico * 0.12f)
            salida.add(0, a)
        // Inserting the start can make 17 entries, so trim again.
        return salida.take(16)
    }
}
