/*
 * Holds the pitch, volume, mute, solo and cut settings shared by one pad group, and round-trips
 * them through JSON.
 */
package com.lorvilix.ump

import org.json.JSONObject

/** Grupo de pads con ajustes compartidos de semitonos, volumen, mute, solo y corte. */
class GrupoPads(var nombre: String) {
    var semitonos = 0
    var volumen = 1.0
    var mute = false
    var solo = false
    var corta = false

    fun json(): JSONObject = JSONObject().put("nombre", nombre).put("semitonos", semitonos)
        .put("volumen", volumen).put("mute", mute).put("solo", solo).put("corta", corta)
    companion object {
        // Missing keys fall back to the constructor defaults, so desde(g.json()) rebuilds an equal
        // group.
        fun desde(o: JSONObject) = GrupoPads(o.optString("nombre", "G")).apply {
            semitonos = o.optInt("semitonos", 0); volumen = o.optDouble("volumen", 1.0)
            mute = o.optBoolean("mute", false); solo = o.optBoolean("solo", false)
            corta = o.optBoolean("corta", false) }
    }
    /**
     * Compares the serialized JSON, so every field, including nombre, must match.
     */
    fun igual(o: GrupoPads) = json().toString() == o.json().toString()
}
