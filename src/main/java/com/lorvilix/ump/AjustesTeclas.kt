package com.lorvilix.ump

import org.json.JSONObject

/// Escala y teclas: qué afinación manda y cómo suenan las teclas de
/// la caja.
class AjustesTeclas {
    var raiz = 9 // 0=C … 11=B — A por defecto
    var escala = Escala.MENOR
    var octava = 0 // desplazamiento de octava del teclado de la caja
    var poli = true // teclas de la caja: poli (default) o mono
    /// Nota base del mapa (0=C … 11=B), A por defecto.
    var notaBase = 9
    /// Mapa monofónico: tecla desde la que corre (defecto 48 = C3)
    /// y su extensión en octavas.
    var inicio = 48
    var octavas = 2

    /// Base MIDI del mapa, override explícito de notaBase.
    var baseMidi: Int? = null
    /**
     * Defaults to 9 + 60 = 69 when baseMidi is unset.
     */
    val base get() = baseMidi ?: (notaBase + 60)

    /**
     * The double modulo keeps notes below raiz in 0…11. For example, midi 0 with raiz 9 gives 3.
     */
    fun enEscala(midi: Int) =
        ((midi - raiz) % 12 + 12) % 12 in escala.intervalos

    fun json(): JSONObject = JSONObject()
        .put("raiz", raiz).put("escala", escala.raw)
        .put("octava", octava).put("poli", poli)
        .put("notaBase", notaBase)
        .put("inicio", inicio).put("octavas", octavas)
        .also { o -> baseMidi?.let { o.put("baseMidi", it) } }

    companion object {
        fun desde(o: JSONObject?) = AjustesTeclas().also {
            // A null object keeps every constructor default. Missing keys fall back to the same
            // defaults.
            if (o == null) return@also
            it.raiz = o.optInt("raiz", 9)
            it.escala = Escala.de(o.optString("escala"))
            it.octava = o.optInt("octava", 0)
            it.poli = o.optBoolean("poli", true)
            it.notaBase = o.optInt("notaBase", 9)
            // An explicit JSON null also counts as unset, matching json(), which omits the key.
            it.baseMidi = if (o.has("baseMidi") && !o.isNull("baseMidi")) o.getInt("baseMidi") else null
            it.inicio = o.optInt("inicio", 48)
            it.octavas = o.optInt("octavas", 2)
        }
    }
}
