package com.lorvilix.ump

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

// ---------- Efectos — cadenas de efectos conectadas al motor ----------
// Este objeto guarda y escribe las cadenas en el proyecto y reconecta los callbacks en el
// motor cada vez que cambian: canal 0 = salida, canales 1..12 = cadenas por-pad (hasta 4)
// y de grupo.
object Efectos {

    /** Máximo de efectos por cadena. */
    const val MAXIMO = 4

    /** Cadenas por-pad distintas a la vez. */
    const val MAX_CANALES = 4

    /** Cadena de salida. */
    val salida = mutableListOf<EfectoFX>()

    /** Cadenas por-PAD: sin efectos → suena directo. Máximo 4 cadenas por-pad. */
    val porPad = sortedMapOf<Int, MutableList<EfectoFX>>()

    /** Cadenas por-GRUPO (1..8). */
    val porGrupo = sortedMapOf<Int, MutableList<EfectoFX>>()

    private var proyecto: Proyecto? = null

    fun nuevoId(): String = UUID.randomUUID().toString().uppercase()

    /** 4CC → String ("aufx"). */
    fun letras(x: Long): String =
        String(ByteArray(4) { ((x shr (24 - it * 8)) and 0xff).toByte() }, Charsets.ISO_8859_1)

    /** Cadena destino (mutable para añadir/quitar). */
    fun cadena(d: DestinoFX): MutableList<EfectoFX> = when (d) {
        DestinoFX.Salida -> salida
        is DestinoFX.Pad -> porPad[d.i] ?: mutableListOf()
        is DestinoFX.Grupo -> porGrupo[d.g] ?: mutableListOf()
    }

    /** Efectos que influyen en el audio del destino (activo y recuperado). */
    fun activos(d: DestinoFX): Int = cadena(d).count { it.activo && it.def != null }

    // ----- Persistencia -----

    fun leer(a: JSONArray?): MutableList<EfectoFX> {
        if (a == null) return mutableListOf()
        // Entries that are not JSON objects are skipped.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::EfectoFX) }.toMutableList()
    }

    fun escribir(l: List<EfectoFX>): JSONArray = JSONArray().also { o -> l.forEach { o.put(it.aJSON()) } }

    /** Carga las cadenas del proyecto y las conecta al motor. */
    fun cargar(p: Proyecto) {
        proyecto = p
        // Clearing first keeps chains from a previous project from leaking into this one.
        salida.clear(); porPad.clear(); porGrupo.clear()
        salida.addAll(leer(p.efectos))
        p.efectosPad.forEach { (n, a) ->
            if (n !in 0 until Proyecto.TOTAL_PADS) return@forEach
            val l = leer(a); if (l.isNotEmpty()) porPad[n] = l
        }
        p.efectosGrupo.forEach { (g, a) ->
            if (g !in 1..Proyecto.N_GRUPOS) return@forEach
            val l = leer(a); if (l.isNotEmpty()) porGrupo[g] = l
        }
        reconectar()
    }

    /** Vuelca las cadenas al proyecto indicado (en caliente o al guardar). */
    fun guardarEn(p: Proyecto) {
        // Si aún no se cargó este proyecto, volcar encima sería PERDER los efectos guardados.
        if (p !== proyecto) return
        p.efectos = escribir(salida)
        p.efectosPad = porPad.mapValues { escribir(it.value) }
        p.efectosGrupo = porGrupo.mapValues { escribir(it.value) }
    }

    // ----- Edición de cadenas -----

    /** Añade un efecto al final de la cadena. null = OK; si no, el motivo para el toast. */
    fun añadir(d: DefPluginUMP, en: DestinoFX): String? {
        if (cadena(en).size >= MAXIMO) return "Up to $MAXIMO effects per chain."
        // Techo de canales: una cadena por-pad nueva (el pad aún no tiene el mapa) suma un
        // canal — más allá del techo no tenemos dónde conectarla.
        if (en is DestinoFX.Pad && porPad[en.i] == null && porPad.size >= MAX_CANALES)
            return "Up to $MAX_CANALES pads can have their own effects. Remove another pad's effects first."
        val e = EfectoFX.nuevo(d)
        when (en) {
            DestinoFX.Salida -> salida.add(e)
            is DestinoFX.Pad -> porPad.getOrPut(en.i) { mutableListOf() }.add(e)
            is DestinoFX.Grupo -> porGrupo.getOrPut(en.g) { mutableListOf() }.add(e)
        }
        reconectar()
        return null
    }

    fun quitar(e: EfectoFX) {
        salida.remove(e)
        // Empty chains are dropped so they hold no channel and do not count toward MAX_CANALES.
        porPad.values.forEach { it.remove(e) }; porPad.values.removeAll { it.isEmpty() }
        porGrupo.values.forEach { it.remove(e) }; porGrupo.values.removeAll { it.isEmpty() }
        reconectar()
    }

    fun mover(en: DestinoFX, desde: Int, a: Int) {
        val l = cadena(en)
        if (desde !in l.indices || a !in l.indices) return
        // For [A,B,C], moving 0 to 2 gives [B,C,A].
        l.add(a, l.removeAt(desde))
        reconectar()
    }

    fun alternar(e: EfectoFX) {
        e.activo = !e.activo
    }

    // ----- Operaciones sobre cadenas por-pad (copiar/mover entre pads) --------

    /** Intercambia las cadenas por-pad de [i] y [j]. */
    fun moverPad(i: Int, j: Int) {
        // Both are removed before reinserting, so swapping with an empty pad moves the chain
        // rather than copying it.
        val a = porPad.remove(i); val b = porPad.remove(j)
        if (a == null && b == null) return
        a?.let { porPad[j] = it }
        b?.let { porPad[i] = it }
        reconectar()
    }

    /** Copia la cadena por-pad de [i] a [j], reemplazando la de j. Con origen vacío es un
     *  «quitar». Si los efectos ya no caben en los 4 canales, el pad se queda sin cadena. */
    fun copiarPad(i: Int, j: Int) {
        // j's chain is removed first so its own channel counts as free. With 4 chains including j,
        // 3 remain and the copy fits. If j had none and 4 already exist, j stays empty.
        val habia = porPad.remove(j) != null
        porPad[i]?.let { if (porPad.size < MAX_CANALES) porPad[j] = it.map(EfectoFX::copia).toMutableList() }
        // Reconnect only when j lost or gained a chain.
        if (habia || j in porPad) reconectar()
    }

    /** Vuelve a enganchar todos los callbacks al motor: 0 = salida; 1..12 = cadenas por-pad
     *  y de grupo, por orden. Sin efectos → sin callback (audio directo). */
    fun reconectar() {
        // Slot 0 is the output chain. Slots 1..12 go to pad chains first, then group chains, in
        // ascending key order, and anything past slot 12 gets no channel. With at most 4 pad
        // chains and 8 groups, this is exactly 12.
        val cad = arrayOfNulls<(FloatArray, FloatArray, Int) -> Unit>(Motor.MAX_CANALES + 1)
        cad[0] = proceso(salida)
        val pc = mutableMapOf<Int, Int>()
        val gc = mutableMapOf<Int, Int>()
        var c = 1
        // porPad and porGrupo are sorted maps, so slots are assigned by key. For example, pads 3
        // and 9 get channels 1 and 2, and group 1 gets channel 3.
        for ((n, l) in porPad) { if (c > Motor.MAX_CANALES) break; pc[n] = c; cad[c] = proceso(l); c++ }
        for ((g, l) in porGrupo) { if (c > Motor.MAX_CANALES) break; gc[g] = c; cad[c] = proceso(l); c++ }
        Motor.ponerCanales(pc, gc, cad)
    }

    /** Cadena → callback del motor. Recorre los efectos con DSP; un efecto AUv3 (dsp null)
     *  se salta sin alterar el audio. Sin efectos reproducibles → null. */
    private fun proceso(l: List<EfectoFX>): ((FloatArray, FloatArray, Int) -> Unit)? {
        // The array is a snapshot taken now, so edits to a chain only reach the engine after
        // reconectar. activo is read on every call, which is why alternar does not need to
        // reconnect.
        val a = l.filter { it.dsp != null }.toTypedArray()
        if (a.isEmpty()) return null
        return { L, R, n ->
            for (e in a) if (e.activo) e.dsp!!.procesar(L, R, n, e.valores)
        }
    }

    // ----- Autoprueba -----

    fun autoprueba(): String {
        val fallas = mutableListOf<String>()
        fun verificar(ok: Boolean, t: String) { if (!ok) fallas += t }

        // Base64 de un bplist binario de iOS con umpValores.
        val bplist = "YnBsaXN0MDDVAQIDBAUGBwgJCld2ZXJzaW9uXG1hbnVmYWN0dXJlclR0eXBlV3N1YnR5cGVadW1wVmFsb3JlcxABElVNTHgSYXVmeBJ1Zml0pgsMDQ4PECNAPgAAAAAAACMAAAAAAAAAACM/4AAAAAAAACNAcsAAAAAAACNAAAAAAAAAACNAVAAAAAAAAAgTGygtNUBCR0xRWGFqc3yFAAAAAAAAAQEAAAAAAAAAEQAAAAAAAAAAAAAAAAAAAI4="

        val ajeno = JSONObject().put("id", "A1").put("tipo", PluginsUMP.fcc("aufx")).put("subtipo", 1234)
            .put("fabricante", PluginsUMP.fcc("Prth")).put("nombre", "Porthole").put("marca", "Audio Damage")
            .put("activo", true).put("estado", "AAECAw==")
        val fet = JSONObject().put("id", "B2").put("tipo", PluginsUMP.fcc("aufx")).put("subtipo", PluginsUMP.fcc("ufet"))
            .put("fabricante", PluginsUMP.FABRICANTE).put("nombre", "FET").put("marca", PluginsUMP.MARCA)
            .put("activo", false).put("estado", bplist)
        val l = leer(JSONArray().put(ajeno).put(fet))
        // Stop here because the later checks index l[1].
        verificar(l.size == 2, "read 2 entries"); if (l.size != 2) return fallas.joinToString("\n")
        verificar(l[0].def == null && l[0].dsp == null, "AUv3 has no Android DSP")
        verificar(l[1].def?.subtipo == "ufet" && l[1].dsp != null, "UMP FET recognized")
        verificar(l[1].valores.contentEquals(floatArrayOf(30f, 0f, 0.5f, 300f, 2f, 80f)),
            "umpValores read from iOS bplist: ${l[1].valores.toList()}")
        verificar(!l[1].activo, "activo=false kept")
        l[1].valores[0] = 12f
        val out = escribir(l)
        verificar(out.getJSONObject(0).toString() == ajeno.toString(), "AUv3 entry kept verbatim")
        val f2 = out.getJSONObject(1)
        verificar(f2.getJSONArray("valores").getDouble(0) == 12.0, "valores saved")
        val bs = Base64.decode(f2.getString("estado"), Base64.DEFAULT)
        verificar(Plist.umpValores(bs)?.get(0) == 12.0, "estado XML readable")
        val back = leer(out)
        verificar(back[1].valores.contentEquals(l[1].valores) && back[1].json.optString("id") == "B2", "round trip")
        val c = back[1].copia()
        verificar(c.json.optString("id") != "B2" && c.valores.contentEquals(back[1].valores) && c.dsp !== back[1].dsp,
            "copy = new id/DSP, same knobs")
        return fallas.joinToString("\n")
    }
}
