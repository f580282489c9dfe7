package com.lorvilix.ump

import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Samples "from Dwella": vienen del CDN y se bajan bajo demanda. Todo se
 * cachea en Sonidos/Dwella/ bajo la raíz y se reusa entre sesiones.
 */
class Sonidos(raiz: File) {

    private val dwella = File(raiz, "Sonidos/Dwella").apply { mkdirs() }
    private val archivoCatalogo = File(dwella, "catalogo.json")

    var packs: List<PackRemoto> = emptyList()
        private set

    // `rev` del catálogo más nuevo ya instalado: nunca aceptamos un `rev`
    // menor (anti-reversión: nadie nos puede volver a una versión vieja).
    private var rev = 0

    init {
        // Arranca con el último catálogo bajado (sin red).
        runCatching {
            // A missing or broken file leaves packs empty and rev at 0.
            val (r, list) = leer(archivoCatalogo.readText())
            rev = r; packs = list
        }
    }

    /** GET con anti-caché; null ante cualquier fallo (sin red, 404, etc.). */
    private fun bajarTexto(u: String): String? = runCatching {
        // The timestamp parameter defeats CDN and proxy caches. It is joined with & when the URL
        // already has a query.
        val sep = if ('?' in u) "&" else "?"
        val c = URL("$u${sep}t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection
        c.useCaches = false; c.connectTimeout = 8000; c.readTimeout = 15000
        try {
            if (c.responseCode == 200) c.inputStream.bufferedReader().readText() else null
        } finally { c.disconnect() }
    }.getOrNull()

    /**
     * Baja el catálogo más nuevo del CDN. Devuelve un mensaje si falla
     * (sin red y sin nada bajado aún, o catálogo dañado); null si quedó al
     * día — incluido el caso "sin red pero ya hay packs", que no molesta.
     */
    fun refrescar(): String? {
        val baseTxt = bajarTexto(CATALOGO)
            ?: return if (packs.isEmpty()) "No internet: couldn't load Dwella's packs." else null
        var mejor = runCatching { leer(baseTxt) }.getOrElse { return "The pack catalog is damaged." }
        var mejorTxt = baseTxt
        // Sondeamos los catálogos numerados siguientes y nos quedamos con
        // el de rev más alta.
        var k = maxOf(mejor.first, rev) + 1
        // The bound is re-read on each pass, so a probed catalog with a higher rev widens the
        // window. Probing stops at the first missing or unparseable file. Example: rev 5 and base
        // rev 3 probe catalogo-6 up to catalogo-45.
        while (k <= maxOf(mejor.first, rev) + 40) {
            val txt = bajarTexto("${BASE}catalogo-$k.json") ?: break
            val c = runCatching { leer(txt) }.getOrNull() ?: break
            mejor = c; mejorTxt = txt; k++
        }
        val (r, list) = mejor
        // Llegó algo más viejo que lo instalado → nos quedamos con lo
        // ya instalado.
        if (r < rev) return null
        rev = r; packs = list
        // The raw downloaded text is stored, so init parses exactly what was accepted.
        archivoCatalogo.writeText(mejorTxt)
        return null
    }

    /** Bytes bajados bajo Sonidos/Dwella (sin contar el catálogo). */
    fun tamanoBajado(): Long =
        dwella.walkTopDown().filter { it.isFile && it != archivoCatalogo }.sumOf { it.length() }

    /** Borra las carpetas bajadas y devuelve los bytes liberados. */
    fun limpiarBajado(): Long {
        var borrado = 0L
        // Only pack folders are deleted, so catalogo.json in the Dwella root survives.
        dwella.listFiles()?.filter { it.isDirectory }?.forEach { dir ->
            borrado += dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
            dir.deleteRecursively()
        }
        return borrado
    }

    fun local(p: PackRemoto, s: SonidoRemoto) =
        File(File(dwella, p.id), s.archivo.substringAfterLast('/'))

    /** true si el archivo cae dentro de una carpeta de pack bajo Sonidos/Dwella. */
    private fun dentroDePack(f: File): Boolean {
        val base = dwella.canonicalFile.toPath()
        val carpeta = f.canonicalFile.parentFile?.toPath() ?: return false
        // The parent must be a strict subfolder of Dwella. A path that resolves to the Dwella
        // folder itself, or escapes it through "..", is refused.
        return carpeta.startsWith(base) && carpeta != base
    }

    /**
     * Descarga (o devuelve ya cacheado) un sonido. BLOQUEANTE: llamar desde
     * Dispatchers.IO. Escribe a .part y recién ahí renombra, así nunca queda
     * un archivo a medias con el nombre final.
     */
    @Throws(IOException::class)
    fun bajar(p: PackRemoto, s: SonidoRemoto): File {
        val destino = local(p, s)
        if (!dentroDePack(destino))
            throw IOException("Couldn't download “${s.nombre}”.")
        // Only the rename below produces this name, so an existing file is complete and is never
        // downloaded again.
        if (destino.exists()) return destino   // caché permanente: nunca se rebaja
        val url =
            if (s.archivo.startsWith("http")) s.archivo
            else "$BASE${p.id}/" + s.archivo.split('/').joinToString("/") { Uri.encode(it) }
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 30000
        try {
            if (c.responseCode !in 200..299)
                throw IOException("Couldn't download “${s.nombre}” (${c.responseCode}).")
            destino.parentFile!!.mkdirs()
            val tmp = File(destino.parentFile, "${destino.name}.part")
            c.inputStream.use { inp -> tmp.outputStream().use { out -> inp.copyTo(out) } }
            // Writing to .part first keeps an interrupted download from ever looking cached.
            tmp.renameTo(destino)
        } finally {
            c.disconnect()
        }
        return destino
    }

    companion object {
        const val CATALOGO =
            "https://packs-cdn.example/UMP/packs/catalogo.json"
        private const val BASE =
            "https://packs-cdn.example/UMP/packs/"

        /** Categoría del pack (clave del CDN) → nombre visible del grupo.
         *  También fija el ORDEN de la lista. */
        val CATEGORIAS = listOf(
            "drums" to "Drums", "loops" to "Loops",
            "compositions" to "Compositions", "one-shots" to "One Shots",
            "percussion" to "Percussion", "bass" to "Bass", "keys" to "Keys",
            "vocals" to "Vocals", "fx" to "FX"
        )

        /** Parsea el JSON del catálogo. Lanza si el formato está roto:
         *  refrescar() lo usa para detectar un catálogo dañado. */
        @Throws(JSONException::class)
        fun leer(texto: String): Pair<Int, List<PackRemoto>> {
            val o = JSONObject(texto)
            val a = o.getJSONArray("packs")
            val packs = (0 until a.length()).map { i ->
                val p = a.getJSONObject(i)
                val s = p.optJSONArray("sonidos")
                PackRemoto(
                    id = p.getString("id"),
                    nombre = p.optString("nombre", p.getString("id")),
                    categoria = p.optString("categoria").ifEmpty { null },
                    grupo = p.optString("grupo").ifEmpty { null },
                    personal = p.optBoolean("personal", false),
                    sonidos = (0 until (s?.length() ?: 0)).map { j ->
                        val x = s!!.getJSONObject(j)
                        SonidoRemoto(
                            id = x.getString("id"),
                            nombre = x.optString("nombre", x.getString("id")),
                            tipo = x.optString("tipo").ifEmpty { null },
                            archivo = x.getString("archivo")
                        )
                    }
                )
            }
            // A catalog without rev counts as 0.
            return o.optInt("rev", 0) to packs
        }

        /** Packs del picker agrupados en el orden de CATEGORIAS (sin los
         *  personales). Los packs sin categoría se agrupan por su `grupo`. */
        fun grupos(packs: List<PackRemoto>): List<Pair<String, List<PackRemoto>>> {
            val nombreDe = CATEGORIAS.toMap()
            val orden = CATEGORIAS.mapIndexed { i, (k, _) -> k to i }.toMap()
            return packs
                .filter { !it.personal }
                .withIndex()
                .sortedWith(compareBy({ orden[it.value.categoria ?: ""] ?: 99 }, { it.index }))
                .map { it.value }
                .groupBy { p ->
                    p.categoria?.let {
                        // An unlisted category is shown capitalized, for example "synths" becomes
                        // "Synths".
                        nombreDe[it] ?: it.replaceFirstChar { c -> c.uppercase() }
                    } ?: p.grupo ?: "Packs"
                }
                .toList()
        }
    }
}
