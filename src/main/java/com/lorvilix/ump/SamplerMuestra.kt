package com.lorvilix.ump

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlin.math.abs
import kotlin.math.ln

/**
 * Edición de la muestra de un pad (área Sample): traer un sonido, oír, inicio/fin y recorte,
 * marcas, Chop y Build, y seguir el tempo. Todo cambia el pad de verdad, llega al motor y se
 * guarda.
 */

/** Lo que hace falta para deshacer el último recorte (sólo en memoria: se pierde al cerrar). */
class Recorte(
    val pad: Int,
    val archivo: String?,
    val inicio: Double,
    val fin: Double,
    val marcas: List<Double>?,
    val muestra: Muestra,
    val proyecto: Proyecto,
)

// Marcas por pad, en fracciones 0..1 de toda la muestra, en orden, sin contar el inicio. Sólo
// viven en la sesión y con el beat abierto.
private val marcasPorPad = mutableMapOf<Int, MutableList<Double>>()
private var marcasDe: Proyecto? = null
private var recorte: Recorte? = null

/** Hasta 16 piezas: lo que cabe en un banco. */
private const val MAX_MARCAS = 15
/** Separación mínima entre cortes, en muestras (la misma que entre inicio y fin). */
private const val MIN_PIEZA = 64
/** Cantidades redondas de tiempos con que se mide una muestra. */
private val TIEMPOS = listOf(1.0, 2.0, 4.0, 8.0, 16.0, 32.0, 64.0)

val Sampler.marcas: MutableMap<Int, MutableList<Double>>
    get() {
        if (marcasDe !== proyecto) { marcasPorPad.clear(); marcasDe = proyecto }
        return marcasPorPad
    }

val Sampler.ultimoRecorte: Recorte? get() = recorte?.takeIf { it.proyecto === proyecto }

// ---------- traer un sonido ----------

/** Un nombre libre en la carpeta: "kick.wav", "kick 2.wav", … */
private fun archivoLibre(dir: File, nombre: String): File {
    val base = nombre.substringBeforeLast('.')
    val ext = nombre.substringAfterLast('.', "")
    var f = File(dir, nombre)
    var n = 2
    while (f.exists()) f = File(dir, if (ext.isEmpty()) "$base ${n++}" else "$base ${n++}.$ext")
    return f
}

/** Borra el audio de la carpeta del beat si ya no lo usa ningún pad ni el deshacer. */
private fun Sampler.soltarArchivo(nombre: String?) {
    if (nombre == null || proyecto.pads.any { it.archivo == nombre } || ultimoRecorte?.archivo == nombre) return
    File(almacen.muestras(proyecto.nombre), nombre).delete()
}

private fun Sampler.olvidarRecorte() {
    val r = ultimoRecorte
    recorte = null
    if (r != null) soltarArchivo(r.archivo)
}

/** Pone el pad ya armado con su muestra nueva y lo manda al motor (quien llama guarda y avisa). */
private fun Sampler.reemplazar(p: Pad, m: Muestra?) {
    ponerMuestra(p.id, m)
    actualizarPad(p)
}

/** Otro sonido (o ninguno) en el pad i: toda la muestra, sin marcas ni recorte que deshacer; el audio viejo se suelta. */
private fun Sampler.cambiarSonido(i: Int, p: Pad, viejo: String?, m: Muestra?) {
    p.inicio = 0.0; p.fin = 1.0
    marcas.remove(i)
    if (ultimoRecorte?.pad == i) olvidarRecorte()
    reemplazar(p, m)
    soltarArchivo(viejo)
    guardar()
    avisar()
}

/**
 * Copia f a la carpeta del beat, la decodifica y la pone en el pad i (inicio y fin de nuevo a
 * toda la muestra). false si no se puede decodificar: el pad queda como estaba.
 */
fun Sampler.ponerArchivo(i: Int, f: File, nombre: String): Boolean {
    val dir = almacen.muestras(proyecto.nombre)
    val propio = f.parentFile?.canonicalFile == dir.canonicalFile
    val dest = if (propio) f else archivoLibre(dir, f.name).also { f.copyTo(it) }
    val m = Decodificar.abrir(dest, Motor.sr)
    if (m == null || m.largo < 2) {
        if (!propio) dest.delete()
        return false
    }
    val p = pad(i).copia()
    val viejo = p.archivo
    p.archivo = dest.name
    p.nombre = nombre.take(24)
    cambiarSonido(i, p, viejo, m)
    return true
}

/** El resultado del selector de archivos: lo copia al beat y lo pone en el pad seleccionado. */
fun Sampler.importar(ctx: Context, u: Uri): Boolean {
    val nombre = (if (u.scheme == "content")
        ctx.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    else null) ?: u.lastPathSegment?.substringAfterLast('/') ?: "sample"
    val f = archivoLibre(almacen.muestras(proyecto.nombre), nombre)
    val entrada = ctx.contentResolver.openInputStream(u) ?: return false
    entrada.use { e -> f.outputStream().use { e.copyTo(it) } }
    return ponerArchivo(seleccionado, f, nombre.substringBeforeLast('.')).also { if (!it) f.delete() }
}

/** Quita el sonido del pad; su audio se borra del beat si otro pad no lo usa. */
fun Sampler.quitarSample(i: Int) {
    val p = pad(i).copia()
    val viejo = p.archivo
    p.archivo = null
    p.nombre = ""
    cambiarSonido(i, p, viejo, null)
}

// ---------- oír ----------

/** Calla el pad y lo vuelve a tocar desde el inicio. */
fun Sampler.oirDeNuevo(i: Int) {
    Motor.callarPad(i)
    oirPad(i, 0.85)
}

fun Sampler.pararOir(i: Int) = Motor.callarPad(i)

// ---------- inicio / fin y recorte ----------

/** Lleva el inicio justo antes del ataque; false si no hay un ataque claro. */
fun Sampler.ajustarAlGolpe(i: Int): Boolean {
    val m = muestra(i) ?: return false
    val p = pad(i).copia()
    val g = Picador.ataque(m, (p.inicio * m.largo).toInt(), (p.fin * m.largo).toInt()) ?: return false
    // la misma separación mínima que al arrastrar los topes
    p.inicio = (g.toDouble() / m.largo).coerceIn(0.0, p.fin - 0.0005)
    actualizarPad(p)
    guardar()
    return true
}

/**
 * Deja en el pad sólo lo que hay entre inicio y fin: escribe un WAV nuevo en la carpeta del beat
 * (el de antes queda para deshacer) y lleva las marcas al nuevo rango.
 */
fun Sampler.recortar(i: Int) {
    val m = muestra(i) ?: return
    val p = pad(i)
    val a = (p.inicio * m.largo).toInt().coerceIn(0, m.largo)
    val b = (p.fin * m.largo).toInt().coerceIn(a, m.largo)
    if (b - a < 2) return
    val nueva = Muestra(m.l.copyOfRange(a, b), m.r.copyOfRange(a, b), m.sr)
    val dir = almacen.muestras(proyecto.nombre)
    val f = archivoLibre(dir, (p.archivo ?: p.nombre.ifEmpty { "sample" }).substringBeforeLast('.') + ".wav")
    Wav.escribir(f, nueva.l, nueva.r, nueva.sr)
    val antes = marcas[i]?.toList()
    olvidarRecorte()
    recorte = Recorte(i, p.archivo, p.inicio, p.fin, antes, m, proyecto)
    // una marca en x pasa a (x·largo − a) / (b − a) en el audio recortado
    antes?.map { (it * m.largo - a) / (b - a) }?.filter { it > 0.0 && it < 1.0 }
        ?.takeIf { it.isNotEmpty() }?.let { marcas[i] = it.toMutableList() } ?: marcas.remove(i)
    val q = p.copia()
    q.archivo = f.name
    q.inicio = 0.0; q.fin = 1.0
    reemplazar(q, nueva)
    guardar()
    avisar()
}

/** Vuelve al audio, inicio, fin y marcas de antes del último recorte. */
fun Sampler.deshacerRecorte() {
    val r = ultimoRecorte ?: return
    recorte = null
    val p = pad(r.pad).copia()
    val recortado = p.archivo
    p.archivo = r.archivo
    p.inicio = r.inicio; p.fin = r.fin
    if (r.marcas != null) marcas[r.pad] = r.marcas.toMutableList() else marcas.remove(r.pad)
    reemplazar(p, r.muestra)
    soltarArchivo(recortado)
    guardar()
    avisar()
}

// ---------- marcas ----------

/** Pone la marca k en la fracción fr, sin pasar a sus vecinas (el orden se conserva). No guarda. */
fun Sampler.moverMarca(i: Int, k: Int, fr: Double) {
    val l = marcas[i] ?: return
    if (k !in l.indices) return
    l[k] = fr.coerceIn(l.getOrNull(k - 1) ?: 0.0, l.getOrNull(k + 1) ?: 1.0)
}

fun Sampler.quitarMarca(i: Int, k: Int) {
    val l = marcas[i] ?: return
    if (k in l.indices) l.removeAt(k)
    if (l.isEmpty()) marcas.remove(i)
}

/**
 * Añade una marca a la mitad del hueco: el que queda antes de la marca [en] (entre la anterior, o
 * el inicio, y ella, o el fin), o sin [en] la pieza más larga. Devuelve su índice, o null si no
 * cabe otra.
 */
fun Sampler.anadirMarca(i: Int, en: Int? = null): Int? {
    val m = muestra(i) ?: return null
    val p = pad(i)
    val l = marcas[i] ?: mutableListOf()
    if (l.size >= MAX_MARCAS) return null
    val (lo, hi) = if (en != null) {
        val k = en.coerceIn(0, l.size)
        (l.getOrNull(k - 1) ?: p.inicio) to (l.getOrNull(k) ?: p.fin)
    } else {
        val c = cortes(i) + p.fin
        c.zipWithNext().maxBy { it.second - it.first }
    }
    if ((hi - lo) * m.largo < 2 * MIN_PIEZA) return null
    val x = (lo + hi) / 2
    l.add(x); l.sort()
    marcas[i] = l
    return l.indexOf(x)
}

/**
 * Cambia las marcas: n partes iguales de la selección, o con n null los golpes (si antes del
 * primero no suena nada, el inicio pasa a ese golpe). Devuelve cuántas piezas quedan.
 */
fun Sampler.ponerMarcas(i: Int, n: Int?): Int {
    val m = muestra(i) ?: return 0
    val p = pad(i)
    val a = (p.inicio * m.largo).toInt()
    val b = (p.fin * m.largo).toInt()
    val c = if (n != null) {
        if (b - a < n * MIN_PIEZA) emptyList() else List(n) { p.inicio + (p.fin - p.inicio) * it / n }
    } else Picador.golpes(m, a, b).map { it.toDouble() / m.largo }
    marcas.remove(i)
    if (c.size < 2) return c.size
    if (c[0] > p.inicio) {
        actualizarPad(p.copia().also { it.inicio = c[0] })
        guardar()
    }
    marcas[i] = c.drop(1).toMutableList()
    return c.size
}

/** Dónde empieza cada pieza: el inicio y las marcas que caen dentro de la selección. */
fun Sampler.cortes(i: Int): List<Double> {
    val p = pad(i)
    return listOf(p.inicio) + (marcas[i] ?: emptyList()).filter { it > p.inicio && it < p.fin }
}

/** Los pads que reciben las piezas: desde i, hasta n, sin salir de su banco. */
fun Sampler.destinoPicar(i: Int, n: Int): List<Int> =
    (i until minOf(i + n, (i / 16 + 1) * 16)).toList()

/** Cada pieza a un pad desde i (i se queda con la primera), todas one-shot. */
fun Sampler.picar(i: Int): List<Int> = trocear(i, null)

/** Pica; con [tiempo] además lleva cada pieza a esa velocidad. */
private fun Sampler.trocear(i: Int, tiempo: Double?): List<Int> {
    val m = muestra(i) ?: return emptyList()
    val src = pad(i)
    val c = cortes(i)
    val d = destinoPicar(i, c.size)
    val bordes = c + src.fin
    val viejos = d.mapNotNull { pad(it).archivo }
    if (ultimoRecorte?.pad in d) olvidarRecorte()
    for ((k, j) in d.withIndex()) {
        val p = src.copia(j)
        p.inicio = bordes[k]; p.fin = bordes[k + 1]
        p.modo = ModoPad.ONESHOT
        if (k > 0) {
            p.nombre = "${src.nombre.ifEmpty { "Piece" }.take(20)} ${k + 1}"
            p.dispara = mutableListOf()
            p.fadeIn = 0.0
        }
        if (k < d.size - 1) p.fadeOut = 0.0
        // los tiempos que dura cada pieza, en proporción a su largo
        src.tiemposTempo?.let { p.tiemposTempo = it * (p.fin - p.inicio) / (src.fin - src.inicio) }
        tiempo?.let { p.tiemposTempo = null; p.ponerTiempo(it) }
        marcas.remove(j)
        reemplazar(p, m)
    }
    viejos.distinct().forEach { soltarArchivo(it) }
    guardar()
    avisar()
    return d
}

/**
 * Lecturas (tiempos, BPM) de la selección tal como suena, con cantidades redondas de tiempos;
 * primero la más cercana al BPM del proyecto.
 */
fun Sampler.medidasLoop(i: Int): List<Pair<Double, Double>> {
    val m = muestra(i) ?: return emptyList()
    val p = pad(i)
    val seg = m.segundos * (p.fin - p.inicio) / p.tiempo
    if (seg <= 0) return emptyList()
    return TIEMPOS.map { it to 60 * it / seg }
        .filter { it.second in 50.0..250.0 }
        .sortedBy { abs(ln(it.second / proyecto.bpm)) }
}

/**
 * Pica como [picar] y escribe en el patrón actual una nota por pieza donde estaba en el loop
 * (repetido a lo largo del patrón). Con [delLoop] el proyecto pasa al BPM del loop de [tiempos]
 * tiempos; sin él y con [tiempos] las piezas se estiran para durar eso al BPM del proyecto.
 * Se deshace en Secuencia. Devuelve cuántas piezas puso.
 */
fun Sampler.armar(i: Int, delLoop: Boolean, tiempos: Double?): Int {
    val m = muestra(i) ?: return 0
    val src = pad(i)
    val largo = tiempos ?: medidasLoop(i).firstOrNull()?.first ?: return 0
    val c = cortes(i)
    val seg = m.segundos * (src.fin - src.inicio)
    if (delLoop) ponerTempo(60 * largo / (seg / src.tiempo))
    val d = trocear(i, if (!delLoop && tiempos != null) seg / (tiempos * 60 / proyecto.bpm) else null)
    if (d.isEmpty()) return 0
    empezarCambio()
    val pt = patron
    // el patrón crece (compases 1/2/4/8) hasta que entre el loop
    while (pt.pulsos < largo - 1e-6 && pt.compases < 8) pt.compases *= 2
    pt.notas.removeAll { it.pad in d }
    var base = 0.0
    while (base < pt.pulsos - 1e-6) {
        for ((k, j) in d.withIndex()) {
            val pulso = base + largo * (c[k] - src.inicio) / (src.fin - src.inicio)
            if (pulso < pt.pulsos - 1e-6) pt.notas.add(NotaPatron(pulso, j, 0.85))
        }
        base += largo
    }
    terminarCambio()
    return d.size
}

// ---------- tempo ----------

/**
 * Con si: el pad dura la cantidad redonda de tiempos más cercana a su largo (actualizarPad saca
 * la velocidad del BPM del proyecto). Sin si: sigue a su propia velocidad.
 */
fun Sampler.ponerSigueTempo(i: Int, si: Boolean) {
    val p = pad(i).copia()
    if (si) {
        val m = muestra(i) ?: return
        val seg = m.segundos * (p.fin - p.inicio)
        val negra = 60.0 / proyecto.bpm.coerceAtLeast(1.0)
        p.tiemposTempo = TIEMPOS.minBy { abs(ln(seg / (it * negra))) }
    } else p.tiemposTempo = null
    actualizarPad(p)
    guardar()
}
