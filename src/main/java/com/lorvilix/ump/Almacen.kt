/*
 * Keeps each project as a beat.json inside a folder named after the beat, with a muestras
 * subfolder for its samples. Saving writes a temporary file and renames it over the real one, and
 * it can record the name as the last-opened beat for cargarUltimo. Listing, free-name search and
 * duplication count a folder as a beat only when it holds beat.json.
 */
package com.lorvilix.ump

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject
import java.io.File

/// Almacén de proyectos en almacenamiento local. Una carpeta por
/// beat en /files/UMP Sampler/<beat>/. Guardado atómico
/// (tmp+rename).
class Almacen(ctx: Context) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("ump", Context.MODE_PRIVATE)
    val raiz = File(ctx.filesDir, "UMP Sampler").apply { mkdirs() }

    fun carpeta(beat: String) = File(raiz, beat).also { File(it, "muestras").mkdirs() }
    fun muestras(beat: String) = File(carpeta(beat), "muestras")

    fun guardar(p: Proyecto, abierto: Boolean = true) {
        val f = File(carpeta(p.nombre), "beat.json")
        val tmp = File(f.parentFile, "beat.json.tmp")
        tmp.writeText(p.json().toString(2))
        // When the first rename fails, the existing beat.json is deleted and the rename is tried
        // once more.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        if (abierto) prefs.edit().putString("ultimoBeat", p.nombre).apply()
    }

    /**
     * Falls back to "Beat 1" when no name was ever recorded, and to a fresh Proyecto when that
     * folder has no readable beat.json.
     */
    fun cargarUltimo(): Proyecto =
        cargar(prefs.getString("ultimoBeat", null) ?: "Beat 1") ?: Proyecto()

    fun cargar(nombre: String): Proyecto? {
        val f = File(File(raiz, nombre), "beat.json")
        if (!f.exists()) return null
        return try {
            Proyecto.desde(JSONObject(f.readText()), nombre)
        } catch (e: Exception) {
            Log.w("UMP", "beat.json dañado", e)
            // Aislar el archivo dañado para inspección posterior.
            f.renameTo(File(f.parentFile, "beat-unreadable-${System.currentTimeMillis()}.json"))
            null
        }
    }

    /**
     * Newest first, by the modification time of each beat.json.
     */
    fun beats(): List<String> = raiz.listFiles().orEmpty()
        .filter { File(it, "beat.json").exists() }
        .sortedByDescending { File(it, "beat.json").lastModified() }
        .map { it.name }

    fun fecha(nombre: String) = File(File(raiz, nombre), "beat.json").lastModified()

    fun nombreLibre(base: String): String {
        val hay = beats().toSet()
        if (base !in hay) return base
        var n = 2
        // Counts up from 2: with "Beat" and "Beat 2" taken, the result is "Beat 3".
        while ("$base $n" in hay) n++
        return "$base $n"
    }

    fun duplicar(nombre: String, base: String? = null): String? {
        val nuevo = nombreLibre(base ?: "$nombre copy")
        return if (File(raiz, nombre).copyRecursively(File(raiz, nuevo))) {
            // The copied project is loaded, given the new name and saved with abierto = false, so
            // the last-opened beat stays unchanged.
            cargar(nuevo)?.let { it.nombre = nuevo; guardar(it, false) }
            nuevo
        } else null
    }
}
