package com.lorvilix.ump

import java.util.UUID
import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Patrón: compases de 4 pulsos con las notas de los pads, el swing y el
 * timing manual por pad.
 */
class Patron(var nombre: String) {
    /**
     * Copies share this id unless copia(nuevoId = true), and igual compares ids too, so a copy
     * with a new id is never igual to its source.
     */
    var id: String = UUID.randomUUID().toString().uppercase()
    var compases: Int = 2
    var notas: MutableList<NotaPatron> = mutableListOf()
    var swing: Double = 0.0                                // retraso de las semicorcheas a contratiempo
    var msPad: MutableMap<Int, Double> = mutableMapOf()    // timing manual por pad (ms)

    val pulsos: Double get() = compases * 4.0
    fun copia(nuevoId: Boolean = false) = Patron(nombre).also { c ->
        c.id = if (nuevoId) UUID.randomUUID().toString().uppercase() else id
        c.compases = compases
        c.notas = notas.map { it.copia() }.toMutableList()
        c.swing = swing
        c.msPad = msPad.toMutableMap()
    }
    /**
     * Equality is by serialized JSON text, so it covers id, swing and msPad, and depends on the
     * order in which json() puts keys.
     */
    infix fun igual(o: Patron) = json().toString() == o.json().toString()

    /**
     * Pulso real en que suena una nota: el swing retrasa las semicorcheas a
     * contratiempo y el desplazamiento en ms de la nota más el del pad
     * (msPad) corren el timing, dentro de la longitud del patrón.
     */
    fun pulsoReal(n: NotaPatron, bpm: Double): Double {
        var p = n.pulso
        val paso = 0.25
        val k = Math.rint(p / paso)                 // semicorchea más cercana
        // Swing moves only odd sixteenths, and only notes within 0.01 beats of that grid point; at
        // swing 1 the shift is half a sixteenth. Example: pulso 0.25, swing 0.5 → 0.3125.
        if (swing > 0 && k.toInt() % 2 != 0 && abs(p - k * paso) < 0.01) p += swing * paso * 0.5
        // Pad and note offsets add up and become beats via ms/1000·bpm/60. Example: 20 ms at 120
        // bpm → 0.04 beats.
        p += ((msPad[n.pad] ?: 0.0) + (n.ms ?: 0.0)) / 1000.0 * bpm / 60.0
        // Kotlin % keeps the dividend's sign, so a negative result needs +t. Example: −0.1 in 8
        // beats → 7.9.
        val t = pulsos; p %= t; if (p < 0) p += t
        return p
    }

    companion object {
        /** Corrimiento máximo en ms por pad. */
        fun msMaximo(bpm: Double) = 7500.0 / bpm

        fun desde(o: JSONObject): Patron = Patron(o.optString("nombre", "Pattern")).also { p ->
            if (o.has("id")) p.id = o.getString("id")
            p.compases = o.optInt("compases", 2)
            val a = o.optJSONArray("notas")
            p.notas = if (a != null) (0 until a.length()).map { NotaPatron.desde(a.getJSONObject(it)) }.toMutableList() else mutableListOf()
            p.swing = o.optDouble("swing", 0.0)
            p.msPad = leerDicc(o.opt("msPad")) { (it as Number).toDouble() }
        }
    }

    fun json(): JSONObject {
        val arr = JSONArray(); notas.forEach { arr.put(it.json()) }
        return JSONObject().put("id", id).put("nombre", nombre).put("compases", compases)
            .put("notas", arr).put("swing", swing).put("msPad", dicc(msPad))
    }
}
