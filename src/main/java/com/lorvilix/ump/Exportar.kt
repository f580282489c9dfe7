package com.lorvilix.ump

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/** Renderiza el proyecto offline, por secciones; con stems opcionales
 *  (una pista por canal o pad, con silencio del resto). */
object Exportar {

    class Golpe(
        val frame: Int,
        val pad: Int,
        val vel: Float,
        val semis: Int? = null,
        /** Frame absoluto donde termina la nota (corta si el pad no es one-shot). */
        val fin: Int? = null
    )

    private class Plan(val nombre: String, val golpes: List<Golpe>, val frames: Int, val desde: Int)
    class Seccion(val nombre: String, val l: FloatArray, val r: FloatArray)

    // region "Render"
    /** Nota de patrón → golpe en frames absolutos (con fin si tiene duración). */
    private fun golpe(n: NotaPatron, pt: Patron, bpm: Double, cursor: Int, fpp: Double): Golpe {
        /**
         * fpp = frames per pulse: at 120 bpm and 48000 Hz that is 24000.
         */
        val f = cursor + (pt.pulsoReal(n, bpm) * fpp).roundToInt()
        /**
         * A note with duration lasts at least 1 frame.
         */
        return Golpe(f, n.pad, n.vel.toFloat(), n.semitonos,
            n.dur?.let { f + maxOf(1, (it * fpp).roundToInt()) })
    }

    /** Clona los efectos activos con DSP, copiando sus valores: nunca el efecto vivo. */
    private fun fresca(l: List<EfectoFX>): List<EfectoFX> =
        l.filter { it.activo && it.dsp != null }.map { e: EfectoFX ->
            val fx = EfectoFX(e.json); e.valores.copyInto(fx.valores); fx
        }

    private class Canal(val nombre: String, val pads: Set<Int>, val fx: List<EfectoFX>)

    /** Canales con efectos propios: pads que suenan con efectos activos, y grupos
     *  con efectos activos (sus pads que suenan y no tienen canal propio). */
    private fun canales(p: Proyecto): List<Canal> {
        val conPad = Efectos.porPad.filter { (k, v) ->
            k < p.pads.size && p.pads[k].suena && v.any { it.activo && it.dsp != null }
        }
        val out = conPad.map { (k, v) ->
            Canal("${Proyecto.nombrePad(k)} ${p.pads[k].nombre}".trim(),
                setOf(k), fresca(v))
        }.toMutableList()
        // Grupo con efectos activos: un canal con sus pads que suenan y no tienen canal propio.
        Efectos.porGrupo.forEach { (g, v) ->
            if (v.any { it.activo && it.dsp != null }) {
                // A pad with its own channel does not enter the group's channel, so each pad goes
                // through a single chain.
                val pads = p.pads.filter { it.grupo == g && it.suena && it.id !in conPad.keys }
                    .map { it.id }.toSet()
                // A group with no eligible pads gets no channel.
                if (pads.isNotEmpty()) out.add(Canal(
                    "Group ${p.grupos.getOrNull(g - 1)?.nombre ?: g}", pads, fresca(v)))
            }
        }
        return out
    }

    /** {fx} sobre un mezclado, en bloques. */
    private fun procesar(L: FloatArray, R: FloatArray, fx: List<EfectoFX>) {
        if (fx.isEmpty()) return
        val B = 512
        val bl = FloatArray(B); val br = FloatArray(B)
        var i = 0
        while (i < L.size) {
            val n = min(B, L.size - i)
            L.copyInto(bl, startIndex = i, endIndex = i + n)
            R.copyInto(br, startIndex = i, endIndex = i + n)
            for (e in fx) e.dsp!!.procesar(bl, br, n, e.valores)
            // Only n frames are copied back, since the last block can be shorter than B.
            bl.copyInto(L, destinationOffset = i, endIndex = n)
            br.copyInto(R, destinationOffset = i, endIndex = n)
            i += n
        }
    }

    /** Frames + golpes de cada sección. */
    private fun planes(p: Proyecto, cadena: Boolean): List<Plan> {
        val sr = Motor.sr
        val fpp = 60.0 * sr / p.bpm
        // Patterns whose notes all fall on silent pads are left out. Without any left, there are
        // no sections.
        val conGolpes = p.patrones.filter { pt -> pt.notas.any { p.pads[it.pad].suena } }
        if (conGolpes.isEmpty()) return emptyList()
        val out = mutableListOf<Plan>()

        // Completa: cada patrón x2 (A A), uno tras otro, más 2 s de cola.
        val g = mutableListOf<Golpe>(); var cursor = 0
        for (pt in conGolpes) {
            val largo = (pt.pulsos * fpp).roundToInt()
            // The second pass (v = 1) is offset by largo.
            repeat(2) { v -> for (n in pt.notas) g.add(golpe(n, pt, p.bpm, cursor + v * largo, fpp)) }
            cursor += largo * 2
        }
        // 2 s of tail so the last notes and effects can ring out.
        out.add(Plan("Completa", g, cursor + (sr * 2.0).toInt(), 0))

        // Cadena (opcional), con la misma cola.
        val enCadena = p.cadena.mapNotNull { id -> p.patrones.firstOrNull { it.id == id } }
        if (cadena && enCadena.isNotEmpty()) {
            val g1 = mutableListOf<Golpe>(); var cursor1 = 0
            for (pt in enCadena) {
                for (n in pt.notas) g1.add(golpe(n, pt, p.bpm, cursor1, fpp))
                cursor1 += (pt.pulsos * fpp).roundToInt()
            }
            out.add(Plan("Cadena", g1, cursor1 + (sr * 2.0).toInt(), 0))
        }

        // Individuales: cada patrón x2; se guarda el segundo ciclo.
        for (pt in conGolpes) {
            val largo = (pt.pulsos * fpp).roundToInt()
            val g1 = mutableListOf<Golpe>()
            repeat(2) { v -> for (n in pt.notas) g1.add(golpe(n, pt, p.bpm, v * largo, fpp)) }
            // desde = largo: two cycles are rendered and only the second is kept, so the first
            // cycle's tails sound over its start, as when the pattern loops.
            // Una sección con el nombre de otra lleva un número, así no pisa su archivo.
            var nombre = pt.nombre; var k = 2
            while (out.any { it.nombre == nombre }) nombre = "${pt.nombre} ${k++}"
            out.add(Plan(nombre, g1, largo * 2, largo))
        }
        return out
    }
    // endregion

    // region "Motor"
    /** Renderiza UN plan: mezcla, efectos por canal, salida y maestro. Con [solo]
     *  deja únicamente los pads de ese canal con sus efectos; con [soloPad],
     *  únicamente ese pad en crudo. */
    private fun rendir(pl: Plan, p: Proyecto, chs: List<Canal>,
                       salida: List<EfectoFX>?, solo: Canal? = null,
                       soloPad: Int? = null): Seccion {
        val L = FloatArray(pl.frames); val R = FloatArray(pl.frames)
        val conCanal = chs.flatMap { it.pads }.toSet()
        if (solo != null) {
            mezclar(pl.golpes, L, R, p) { it in solo.pads }
            procesar(L, R, fresca(solo.fx))
        } else if (soloPad != null) {
            // Un solo pad, en crudo.
            mezclar(pl.golpes, L, R, p) { it == soloPad }
        } else {
            mezclar(pl.golpes, L, R, p) { it !in conCanal }             // resto crudo
            for (c in chs) {   // pads con canal: mezcla propia + sus efectos
                val cl = FloatArray(pl.frames); val cr = FloatArray(pl.frames)
                mezclar(pl.golpes, cl, cr, p) { it in c.pads }
                // A fresh clone per plan keeps effect state from carrying over between sections.
                procesar(cl, cr, fresca(c.fx))  // clon fresco por plan
                for (i in 0 until pl.frames) { L[i] += cl[i]; R[i] += cr[i] }
            }
            // Output effects only apply to the full mix, never to solo tracks or stems.
            salida?.let { procesar(L, R, fresca(it)) }
        }
        // The master goes after all effects.
        for (i in 0 until pl.frames) {                       // maestro: ganancia 0.8
            L[i] = (L[i] * 0.8f).coerceIn(-1f, 1f)           // y recorte a [-1, 1]
            R[i] = (R[i] * 0.8f).coerceIn(-1f, 1f)
        }
        // Frames before desde are dropped.
        return Seccion(pl.nombre, L.copyOfRange(pl.desde, pl.frames),
            R.copyOfRange(pl.desde, pl.frames))
    }

    /** Renderiza cada sección y la entrega a [alSalir], de una en una, con los
     *  efectos de salida. */
    fun secciones(p: Proyecto, cadena: Boolean, alSalir: (Seccion) -> Unit) {
        val chs = canales(p)
        for (pl in planes(p, cadena)) alSalir(rendir(pl, p, chs, Efectos.salida))
    }

    /** Stems: por plan, una pista por canal y otra por cada pad suelto que suena,
     *  solo si el plan tiene golpes suyos. [avance] recibe (hechos, total). */
    fun stems(p: Proyecto, cadena: Boolean, avance: (Int, Int) -> Unit,
              alSalir: (String, String, Seccion) -> Unit) {
        val chs = canales(p)
        val conCanal = chs.flatMap { it.pads }.toSet()
        val sueltos = p.pads.filter { it.suena && it.id !in conCanal }.map { it.id }
        val pls = planes(p, cadena)
        val total = chs.size + sueltos.size
        var k = 0
        for (c in chs) {    // pads con canal: la pista del canal
            // avance receives the tracks done before each one, and finally (total, total).
            avance(k++, total)
            for (pl in pls)
                // Como en los sueltos: también suena si el golpe de otro pad lo dispara.
                if (pl.golpes.any { it.pad in c.pads || p.pads[it.pad].dispara.any { d -> d in c.pads } })
                    alSalir(pl.nombre, c.nombre, rendir(pl, p, chs, null, solo = c))
        }
        for (i in sueltos) {    // pads sin canal: su propia pista
            avance(k++, total)
            for (pl in pls)
                // A loose pad is also heard when another pad's hit fires it through dispara.
                if (pl.golpes.any { it.pad == i || i in p.pads[it.pad].dispara })
                    alSalir(pl.nombre, "${Proyecto.nombrePad(i)} ${p.pads[i].nombre}".trim(),
                        rendir(pl, p, chs, null, soloPad = i))
        }
        avance(total, total)
    }

    /** Mezcla los golpes de un plan SOBRE [L]/[R], solo los pads que [incluir]
     *  acepte. Cada golpe sin semitonos dispara además sus {dispara} al mismo
     *  frame. Un pad mono se corta al re-disparo o al golpe de otro pad mono del
     *  mismo grupo, con fade de 6 ms; ataque de 1 ms anti-clic. Con tono o tiempo
     *  distintos de 1 y sin juntos, estira por granos. */
    fun mezclar(golpes: List<Golpe>, L: FloatArray, R: FloatArray,
                p: Proyecto, incluir: (Int) -> Boolean) {
        val frames = L.size
        val sr = Motor.sr
        // Cada golpe directo también dispara sus {dispara}, al mismo frame.
        val todos = ArrayList(golpes)
        for (g in golpes) if (g.semis == null) for (k in p.pads[g.pad].dispara)
            if (k != g.pad && k in p.pads.indices) todos.add(Golpe(g.frame, k, g.vel, null, g.fin))
        // sortedBy is stable: hits on the same frame keep their order, and the cut search starts
        // after k.
        val orden = todos.sortedBy { it.frame }
        // Pads efectivos, una vez por mezcla.
        val pads = p.pads.map { p.efectivo(it) }
        // At 48000: fade of 288 frames and attack of 48.
        val fade = (0.006 * sr).toInt()       // mono: el que corta. 6 ms
        val ataque = (0.001 * sr).toInt()     // anti clic al arrancar. 1 ms
        val out = FloatArray(2)
        for ((k, g) in orden.withIndex()) {
            if (!incluir(g.pad)) continue
            val m = Sampler.muestra(g.pad) ?: continue
            val pad = pads[g.pad]
            if (pad.volumen <= 0.0) continue
            var corte = Int.MAX_VALUE
            // Only mono pads are cut: by the next later hit of the same pad with the same or no
            // semitones, or by a mono pad of the same nonzero group.
            if (!pad.poli) for (j in k + 1 until orden.size) {
                val h = orden[j]
                // Hits on the same frame never cut each other.
                if (h.frame <= g.frame) continue
                val mismo = h.pad == g.pad && (g.semis == null || h.semis == null
                        || h.semis == g.semis)
                if (mismo || (h.pad != g.pad && pad.grupo != 0
                            && pads[h.pad].grupo == pad.grupo && !pads[h.pad].poli)) {
                    corte = h.frame; break
                }
            }
            // A one-shot pad ignores the note's duration and only stops at a cut or at the end of
            // the sample.
            if (pad.modo != ModoPad.ONESHOT) g.fin?.let { corte = min(corte, it) }
            val ini = (pad.inicio * m.largo).toInt().coerceIn(0, max(0, m.largo - 2))
            // fin is at least ini + 2. With a sample shorter than 2 frames, fin passes m.largo and
            // the hit is skipped on the next line.
            val fin = (m.largo * pad.fin).toInt().coerceIn(ini + 2, max(ini + 2, m.largo))
            if (fin > m.largo) continue
            // Cents are added as hundredths of a semitone: +12 semitones gives 2.0, -12 gives 0.5.
            val tono = 2.0.pow((pad.semitonos + (g.semis ?: 0) + pad.cents / 100.0) / 12)
            val dir = if (pad.reverse) -1.0 else 1.0
            // Sin atar (!juntos) y con tono o tiempo distintos de 1: granos al
            // ritmo del tiempo; si no, varispeed al ritmo del tono.
            val estira = !pad.juntos &&
                (abs(tono - 1.0) > 1e-4 || abs(pad.tiempo - 1.0) > 1e-4)
            // The m.sr / sr factor converts the sample's rate to the output rate: a 44100 sample
            // at 48000 with step 1 advances about 0.919 frames per frame.
            val paso = (if (estira) pad.tiempo else tono) * m.sr / sr * dir
            // Curve between linear and squared: vel 1 gives 1.0, vel 0.5 gives 0.15 + 0.2 = 0.35,
            // before the pad volume.
            val gan = (g.vel * g.vel * 0.6f + g.vel * 0.4f) * pad.volumen.toFloat()
            val loop = pad.modo == ModoPad.LOOP
            // In reverse it starts at fin - 2 so that i + 1 stays inside the trimmed range.
            var pos = if (pad.reverse) (fin - 2).toDouble() else ini.toDouble()
            // Granos de 0.06 s.
            val gr = Granos(pos, m.sr * tono / sr * dir,
                0.06 * sr)
            var t = g.frame; var edad = 0
            while (t < frames) {
                var env = if (edad < ataque) edad / ataque.toFloat() else 1f
                if (t >= corte) {
                    val d = t - corte
                    if (d >= fade) break
                    env *= 1f - d / fade.toFloat()
                }
                // Linear interpolation reads i and i + 1, so the read stops one frame before the
                // end of the sample.
                val i = pos.toInt(); if (i < 0 || i + 1 >= m.largo) break
                val fr = (pos - i).toFloat()
                if (pad.fadeIn > 0 || pad.fadeOut > 0) env *= Pad.fade(
                    if (paso > 0) pos - ini else (fin - pos),
                    if (paso > 0) (fin - pos) else pos - ini,
                    pad.fadeIn * m.sr, pad.fadeOut * m.sr)
                if (estira) {
                    gr.muestra(m.l, m.r, ini, fin, loop, pos, out)
                    L[t] += out[0] * gan * env; R[t] += out[1] * gan * env
                } else {
                    L[t] += (m.l[i] + (m.l[i + 1] - m.l[i]) * fr) * gan * env
                    R[t] += (m.r[i] + (m.r[i + 1] - m.r[i]) * fr) * gan * env
                }
                pos += paso; t++; edad++
                when {
                    paso > 0 && pos >= fin - 1 -> {
                        // The wrap is fin - ini - 1 because the last readable position is fin - 1.
                        if (loop) pos -= (fin - ini - 1) else break
                    }
                    paso < 0 && pos < ini -> {
                        if (loop) pos += (fin - ini - 1) else break
                    }
                }
            }
        }
    }
    // endregion

    // region "Archivos"
    fun limpio(n: String) = n.replace("/", "-").replace(":", "-")

    /** Empaqueta una CARPETA entera en un .zip (stream por entrada). */
    fun zip(carpeta: File, destino: File) {
        ZipOutputStream(destino.outputStream().buffered()).use { z ->
            carpeta.walkTopDown().filter { it.isFile }.forEach { f ->
                z.putNextEntry(ZipEntry("${carpeta.name}/${f.relativeTo(carpeta).path}"))
                f.inputStream().use { it.copyTo(z) }
                z.closeEntry()
            }
        }
    }
    // endregion
}
