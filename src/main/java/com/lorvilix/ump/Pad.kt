/*
 * Holds one pad's editable settings and converts them to and from JSONObject. Copying goes through
 * that same serialization, and equality compares the serialized text. When juntos is set, each
 * pitch or time setter keeps tiempo equal to 2^((semitonos+cents/100)/12), so editing one makes
 * the other follow. desde fills missing keys with defaults and also accepts older key names.
 */
package com.lorvilix.ump

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

class Pad(var id: Int) {
    var nombre = ""
    var archivo: String? = null
    var inicio = 0.0
    var fin = 1.0
    var modo = ModoPad.ONESHOT
    var reverse = false
    var semitonos = 0
    var cents = 0
    var volumen = 1.0
    var grupo = 0
    var tiempo = 1.0
    var juntos = false
    var poli = false
    var color = 0
    var fadeIn = 0.0
    var fadeOut = 0.0
    var tiemposTempo: Double? = null
    var mute = false
    var solo = false
    var instrumento: JSONObject? = null
    var dispara: MutableList<Int> = mutableListOf()
    val tieneSample get() = archivo != null
    val suena get() = archivo != null

    /**
     * Pads are grouped sixteen per bank by integer division, so id 17 falls in bank 1 and id 15 in
     * bank 0.
     */
    val banco get() = id / 16

    /**
     * Copies by serializing and reading back through desde, so the dispara list is rebuilt; only
     * the id may change.
     */
    fun copia(nuevoId: Int = id): Pad = desde(json(), nuevoId)

    fun json(): JSONObject = JSONObject().apply {
        put("id", id); put("nombre", nombre)
        archivo?.let { put("archivo", it) }
        put("inicio", inicio); put("fin", fin); put("modo", modo.raw)
        put("reverse", reverse)
        put("semitonos", semitonos); put("cents", cents)
        put("tiempo", tiempo); put("juntos", juntos); put("poli", poli)
        put("volumen", volumen)
        put("grupo", grupo)
        put("color", color)
        put("fadeIn", fadeIn); put("fadeOut", fadeOut)
        tiemposTempo?.let { put("tiemposTempo", it) }
        put("mute", mute); put("solo", solo)
        instrumento?.let { put("instrumento", it) }
        put("dispara", JSONArray(dispara))
    }

    /**
     * Two pads are equal when their serialized JSON text matches, and that text includes the id.
     */
    fun igual(o: Pad) = json().toString() == o.json().toString()

    fun ponerTono(st: Int, c: Int) {
        semitonos = st.coerceIn(-24, 24)
        cents = c.coerceIn(-50, 50)
        // In linked mode the ratio follows the clamped pitch, so 12 semitones and 0 cents give a
        // tiempo of 2.0.
        if (juntos) tiempo = razon(semitonos, cents)
    }

    fun ponerTiempo(t: Double) {
        tiempo = t.coerceIn(0.25, 4.0)
        if (juntos) {
            // Tono total en semitonos equivalente a la razón de tiempo
            val total = (12 * ln(tiempo) / ln(2.0)).coerceIn(-24.5, 24.5)
            // For a tiempo of 1.5, total is about 7.02, which gives semitonos 7 and cents 2.
            // tiempo is then recomputed from these rounded values so pitch and ratio stay
            // consistent.
            semitonos = total.roundToInt()
            cents = ((total - semitonos) * 100).roundToInt()
            tiempo = razon(semitonos, cents)
        }
    }

    fun ponerJuntos(si: Boolean) {
        juntos = si
        // Turning the link on derives the ratio from the current pitch; turning it off keeps
        // tiempo unchanged.
        if (si) tiempo = razon(semitonos, cents)
    }

    companion object {
        /** Razón dividida/multiplicada del modo juntos a partir de semitonos+cents:
         *  2^((st+c/100)/12). */
        fun razon(st: Int, c: Int): Double =
            2.0.pow((st + c / 100.0) / 12)

        /** Amplitud con fade in/out. */
        fun fade(a: Double, b: Double, fi: Double, fo: Double): Float {
            var g = 1.0
            // Gain is the product of two ramps clamped to 0..1, so fi 0.5 and a 0.25 give 0.5; a
            // zero fade length skips its ramp.
            if (fi > 0) g *= (a / fi).coerceIn(0.0, 1.0)
            if (fo > 0) g *= (b / fo).coerceIn(0.0, 1.0)
            return g.toFloat()
        }

        /** Lee un pad de JSON; sin "tiempo", lo deriva de semitonos/cents. */
        fun desde(o: JSONObject, nuevoId: Int? = null): Pad = Pad(nuevoId ?: o.getInt("id")).apply {
            nombre = o.optString("nombre", "")
            archivo = if (o.has("archivo") && !o.isNull("archivo")) o.getString("archivo") else null
            inicio = o.optDouble("inicio", 0.0); fin = o.optDouble("fin", 1.0)
            modo = ModoPad.de(o.optString("modo"))
            reverse = o.optBoolean("reverse", false)
            semitonos = o.optInt("semitonos", 0); cents = o.optInt("cents", 0)
            // Without a juntos key, any nonzero pitch means linked mode, and without a tiempo key
            // the ratio is then derived from that pitch.
            val legacy = semitonos != 0 || cents != 0
            juntos = if (o.has("juntos")) o.getBoolean("juntos") else legacy
            tiempo = when {
                o.has("tiempo") -> o.getDouble("tiempo")
                legacy -> razon(semitonos, cents)
                else -> 1.0
            }
            poli = o.optBoolean("poli", false)
            volumen = o.optDouble("volumen", 1.0)
            // Falls back to the grupoMute key when grupo is absent.
            grupo = if (o.has("grupo")) o.getInt("grupo") else o.optInt("grupoMute", 0)
            color = o.optInt("color", 0)
            fadeIn = o.optDouble("fadeIn", 0.0)
            fadeOut = o.optDouble("fadeOut", 0.0)
            tiemposTempo = if (o.has("tiemposTempo") && !o.isNull("tiemposTempo")) o.getDouble("tiemposTempo") else null
            mute = o.optBoolean("mute", false)
            solo = o.optBoolean("solo", false)
            instrumento = o.optJSONObject("instrumento")
            // A missing dispara array yields an empty list.
            dispara = o.optJSONArray("dispara")?.let { a -> List(a.length()) { a.getInt(it) } }
                ?.toMutableList() ?: mutableListOf()
        }
    }
}
