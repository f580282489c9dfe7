/*
 * Builds an effect instance from its JSON record. Only a matching manufacturer code yields a
 * definition, a DSP prepared at the engine sample rate, and one value per param. Saved values then
 * override the defaults. aJSON writes them back both as an array and as base64 plist state, which
 * copia reuses through the constructor.
 */
package com.lorvilix.ump

import android.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Una instancia de efecto: los valores de los params de su DSP y su estado serializado.
class EfectoFX(val json: JSONObject) {

    /**
     * Any other manufacturer leaves def null, so dsp is null and valores is empty.
     */
    val def: DefPluginUMP? =
        if (json.optLong("fabricante", 0L) == PluginsUMP.FABRICANTE)  // fabricante 'UMPx'
            PluginsUMP.def(Efectos.letras(json.optLong("subtipo", 0))) else null

    val dsp: DSPUMP? = def?.crear?.invoke()?.also { it.preparar(Motor.sr.toDouble()) }

    /**
     * def!! never runs on null, because a null def gives size 0.
     */
    val valores: FloatArray = FloatArray(def?.params?.size ?: 0) { def!!.params[it].def }

    @Volatile var activo: Boolean = json.optBoolean("activo", true)

    val nombre: String get() = json.optString("nombre", def?.nombre ?: "Effect")
    val marca: String get() = json.optString("marca", "")

    // Carga los valores guardados: el arreglo "valores" o, si falta, el estado en base64;
    // cada valor se limita al rango de su param.
    init {
        // "valores" takes precedence over "estado"; an empty "estado" keeps the defaults.
        val guardados: List<Double>? =
            if (def == null) null
            else json.optJSONArray("valores")?.let { a ->
                (0 until a.length()).map { a.optDouble(it) }
            } ?: json.optString("estado", "").takeIf { it.isNotEmpty() }?.let {
                Plist.umpValores(Base64.decode(it, Base64.DEFAULT))
            }
        guardados?.forEachIndexed { i, p ->
            if (def != null && i < valores.size && !p.isNaN())
                valores[i] = p.toFloat().coerceIn(def.params[i].min, def.params[i].max)
        }
    }

    @Throws(JSONException::class)
    fun aJSON(): JSONObject {
        // Rebuilding from the string keeps unknown keys without mutating json.
        val o = JSONObject(json.toString()).put("activo", activo)
        if (def != null) {
            val v = valores.map { it.toDouble() }
            o.put("valores", JSONArray(v))
            o.put("estado", Base64.encodeToString(Plist.xmlUmp(v).toByteArray(), Base64.NO_WRAP))
        }
        return o
    }

    /**
     * The copy keeps values and the active flag under a fresh id.
     */
    fun copia(): EfectoFX = EfectoFX(aJSON().put("id", Efectos.nuevoId()))

    companion object {
        fun nuevo(d: DefPluginUMP): EfectoFX = EfectoFX(
            JSONObject()
                .put("id", Efectos.nuevoId())
                .put("tipo", PluginsUMP.fcc("aufx"))
                .put("subtipo", PluginsUMP.fcc(d.subtipo))
                .put("fabricante", PluginsUMP.FABRICANTE)
                .put("nombre", d.nombre)
                .put("marca", PluginsUMP.MARCA)
                .put("activo", true)
        )
    }
}
