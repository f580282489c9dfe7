package com.lorvilix.ump

import android.os.Handler
import android.os.Looper

/** Buscador de escalas: ¿qué escalas contienen las teclas marcadas?
 *  [buscar] devuelve las que coinciden exactamente y las que además tienen
 *  otras notas; [oir] toca una escala con el tono de referencia. */
object BuscadorEscala {
    fun buscar(marcadas: List<Int>): Pair<List<Coincidencia>, List<Coincidencia>> {
        // Folds any key number into 0–11, negatives included: -1 becomes 11.
        val set = marcadas.map { ((it % 12) + 12) % 12 }.toSet()
        if (set.isEmpty()) return emptyList<Coincidencia>() to emptyList()
        val primera = marcadas.firstOrNull()?.let { ((it % 12) + 12) % 12 }
        val todas = mutableListOf<Pair<Coincidencia, Int>>()
        Escala.entries.forEachIndexed { i, e ->
            if (e == Escala.CROMATICA) return@forEachIndexed
            for (r in 0..11) {
                val c = Coincidencia(r, e)
                val notas = c.notas.toSet()
                if (notas.containsAll(set)) {
                    // Menos puntos = mejor: pocas notas sobrantes, escala más común y raíz en la primera tecla
                    var p = (notas.size - set.size) * 3 + i * 4
                    // Example: two extra notes in the second scale gives 6 + 4 = 10, minus 8 when
                    // the root equals the first key.
                    if (primera != null && r == primera) p -= 8
                    todas += c to p
                }
            }
        }
        // Stable sort: equal scores keep scale order, then root order.
        todas.sortBy { it.second }
        val exactas = todas.filter { it.first.notas.size == set.size }.map { it.first }
        val otras = todas.filter { it.first.notas.size != set.size }.map { c -> c.first }
        return exactas to otras
    }

    /** Toca la escala nota a nota (más la octava) con el tono de referencia
     *  y al final lo apaga. */
    fun oir(c: Coincidencia, octava: Int = 60) {
        val h = Handler(Looper.getMainLooper())
        val notas = c.escala.intervalos.map { c.raiz + octava + it } +
            (c.raiz + octava + 12)
        notas.forEachIndexed { i, m ->
            h.postDelayed({ Motor.tonoReferencia(Piano.hz(m)) }, i * 280L)
        }
        // Turns the tone off one 280 ms step after the last note.
        h.postDelayed({ Motor.tonoReferencia(0.0) }, notas.size * 280L)
    }
}
