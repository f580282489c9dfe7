package com.lorvilix.ump

import org.json.JSONObject

/**
 * Una nota del patrón. Siempre lleva `pulso`, `pad` y `vel`; `semitonos`, `ms` y `dur`
 * son opcionales y solo se serializan si tienen valor.
 */
class NotaPatron(
    var pulso: Double,
    var pad: Int,
    var vel: Double,
    var semitonos: Int? = null,          // tono relativo en semitonos
    var ms: Double? = null,              // desplazamiento en ms
    var dur: Double? = null              // duración en pulsos
) {
    /**
     * The fields are mutable, so edits to the copy never reach the original note.
     */
    fun copia() = NotaPatron(pulso, pad, vel, semitonos, ms, dur)

    fun json(): JSONObject {
        val o = JSONObject().put("pulso", pulso).put("pad", pad).put("vel", vel)
        semitonos?.let { o.put("semitonos", it) }
        ms?.let { o.put("ms", it) }
        dur?.let { o.put("dur", it) }
        return o
    }
    companion object {
        /**
         * A missing pulso or pad throws JSONException. A missing vel becomes 0.85. The optional
         * fields are null when absent or JSON null.
         */
        fun desde(o: JSONObject) = NotaPatron(
            o.getDouble("pulso"),
            o.getInt("pad"),
            o.optDouble("vel", 0.85),
            if (o.has("semitonos") && !o.isNull("semitonos")) o.getInt("semitonos") else null,
            if (o.has("ms") && !o.isNull("ms")) o.getDouble("ms") else null,
            if (o.has("dur") && !o.isNull("dur")) o.getDouble("dur") else null
        )
    }
}
