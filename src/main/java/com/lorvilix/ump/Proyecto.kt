/*
 * Holds a whole beat project (tempo, 64 pads, named patterns, MIDI map, effects, pad groups and a
 * pattern chain) and converts it to and from one JSONObject. json() writes every field under a key
 * with the same name. desde starts from a fresh Proyecto and overwrites only what the JSON
 * supplies, so missing keys keep their defaults. efectivo merges a pad with its group's settings
 * and with the mute and solo flags of all groups and pads.
 */
package com.lorvilix.ump

import org.json.JSONArray
import org.json.JSONObject

/**
 * Guarda y recupera el proyecto entero en un solo JSON.
 */
class Proyecto(var nombre: String = "Beat 1") {
    var bpm = 90.0
    /**
     * Indices 0 to 63, four banks of 16; desde puts each loaded pad at the position given by its
     * id.
     */
    var pads: MutableList<Pad> = (0 until TOTAL_PADS).map { Pad(it) }.toMutableList()
    var patrones: MutableList<Patron> = mutableListOf("Intro", "Verse", "Pre-hook", "Hook", "Bridge", "Outro")
        .map { Patron(it) }.toMutableList()
    /**
     * The default of 1 selects "Verse"; patron indexes patrones with this value, so it must stay
     * within the list's bounds.
     */
    var patronActual = 1
    /** nota MIDI -> índice de pad */
    var mapaMIDI: Map<Int, Int> = mutableMapOf()
    var cuantizar = 0.25
    var teclas = AjustesTeclas()
    var efectos = JSONArray()              // global
    var efectosPad: Map<Int, JSONArray> = mutableMapOf()
    var efectosGrupo: Map<Int, JSONArray> = mutableMapOf()
    var grupos: MutableList<GrupoPads> = (1..N_GRUPOS).map { GrupoPads("G$it") }.toMutableList()
    var cadena: List<String> = mutableListOf()   // ids de patrón, reproducidos en orden
    var repetirCadena = 0
    var master = 1.0
    var tono = ""
    var apuntes = ""

    val patron: Patron get() = patrones[patronActual]

    fun json(): JSONObject = JSONObject()
        .put("nombre", nombre)
        .put("bpm", bpm)
        .put("pads", JSONArray().also { arr -> pads.forEach { arr.put(it.json()) } })
        .put("patrones", JSONArray().also { arr -> patrones.forEach { arr.put(it.json()) } })
        .put("patronActual", patronActual)
        .put("mapaMIDI", dicc(mapaMIDI))
        .put("cuantizar", cuantizar)
        .put("teclas", teclas.json())
        .put("efectos", efectos)
        .put("efectosPad", dicc(efectosPad))
        .put("efectosGrupo", dicc(efectosGrupo))
        .put("grupos", JSONArray().also { arr -> grupos.forEach { arr.put(it.json()) } })
        .put("cadena", JSONArray(cadena))
        .put("repetirCadena", repetirCadena)
        .put("master", master)
        .put("tono", tono)
        .put("apuntes", apuntes)

    /** Copia del pad con los ajustes de su grupo aplicados y el mute/solo resueltos. */
    fun efectivo(p: Pad): Pad {
        val e = p.copia()
        val haySolo = grupos.any { it.solo }
        val haySoloPad = pads.any { it.solo }
        // Pad groups are numbered from 1, so grupo 3 reads grupos[2]; 0 or any out-of-range value
        // means the pad has no group.
        if (p.grupo in 1..grupos.size) {
            val g = grupos[p.grupo - 1]
            e.semitonos += g.semitonos
            e.volumen *= g.volumen
            // When any group is soloed, pads in groups that are not soloed are silenced, and so
            // are ungrouped pads (the else branch).
            if (g.mute || (haySolo && !g.solo)) e.volumen = 0.0
            // The copy keeps its group number only for groups with corta set; otherwise it leaves
            // as ungrouped.
            if (!g.corta) e.grupo = 0
        } else if (haySolo) {
            e.volumen = 0.0
        }
        // Pad-level mute and solo are checked after the group rules, so either level alone can
        // silence the pad.
        if (p.mute || (haySoloPad && !p.solo)) e.volumen = 0.0
        return e
    }

    companion object {
        const val BANCOS = 4
        const val TOTAL_PADS = 64
        const val N_GRUPOS = 8
        val LETRAS = listOf("A", "B", "C", "D")

        /** A1, A2, … */
        fun nombrePad(indice: Int) = "${LETRAS[indice / 16]}${indice % 16 + 1}"

        fun desde(o: JSONObject, nombreCarpeta: String): Proyecto {
            val p = Proyecto(o.optString("nombre", nombreCarpeta))
            p.bpm = o.optDouble("bpm", 90.0)
            o.optJSONArray("pads")?.let { arr ->
                for (k in 0 until arr.length()) {
                    val padGuardado = Pad.desde(arr.getJSONObject(k))
                    // Pads with an id outside 0 to 63 are dropped, and pads absent from the file
                    // keep their defaults.
                    if (padGuardado.id in 0 until TOTAL_PADS) p.pads[padGuardado.id] = padGuardado
                }
            }
            // A missing or empty array keeps the six default patterns.
            o.optJSONArray("patrones")?.takeIf { it.length() > 0 }?.let { arr ->
                p.patrones = MutableList(arr.length()) { Patron.desde(arr.getJSONObject(it)) }
            }
            // normalizar por si acaso
            p.patronActual = o.optInt("patronActual", 1).coerceIn(0, p.patrones.size - 1)
            p.mapaMIDI = leerDicc(o.opt("mapaMIDI")) { (it as Number).toInt() }
            p.cuantizar = o.optDouble("cuantizar", 0.25)
            p.teclas = AjustesTeclas.desde(o.optJSONObject("teclas"))
            p.efectos = o.optJSONArray("efectos") ?: JSONArray()
            p.efectosPad = leerDicc(o.opt("efectosPad")) { it as JSONArray }
            p.efectosGrupo = leerDicc(o.opt("efectosGrupo")) { it as JSONArray }
            val guardados = o.optJSONArray("grupos")
            if (guardados != null && guardados.length() > 0) {
                // At most eight groups are read and extras are ignored; with fewer saved, the
                // remaining groups keep their defaults.
                for (k in 0 until minOf(N_GRUPOS, guardados.length()))
                    p.grupos[k] = GrupoPads.desde(guardados.getJSONObject(k))
            } else {
                // sin grupos guardados: todos los grupos cortan
                p.grupos.forEach { it.corta = true }
            }
            // The pattern ids are read as strings and keep their saved order.
            p.cadena = o.optJSONArray("cadena")?.let { arr -> List(arr.length()) { arr.getString(it) } }
                ?: mutableListOf()
            p.repetirCadena = o.optInt("repetirCadena", 0)
            p.master = o.optDouble("master", 1.0)
            p.tono = o.optString("tono", "")
            p.apuntes = o.optString("apuntes", "")
            return p
        }
    }
}
