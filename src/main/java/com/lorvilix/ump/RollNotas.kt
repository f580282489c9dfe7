package com.lorvilix.ump

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Piano roll de notas cromáticas para un pad concreto. El arriba/abajo cambia el TONO (semitonos
 * respecto a la nota base del pad), el eje horizontal el pulso, y el ancho la duración. En el modo
 * volumen la velocidad de cada nota se dibuja como una barrita de altura. Edita `Sampler.patron`.
 * Las notas guardan su tono RELATIVO a la nota base del pad. Toque corto en una nota la borra;
 * en “tiempo” y “volumen” la hace sonar, y doble toque pone la compensación a 0 o el volumen a 0.85.
 */
class RollNotas(ctx: Context, private val pad: Int) : View(ctx) {
    private val s = Sampler
    private val k = Tema.actual
    private val base = s.notaBase(pad)
    private val anchoTeclas = dp(context, 46).toFloat()

    /** Rejilla en pulsos. */
    var rejilla = 0.25                               // pulsos
    // Arranca en el primer compás que ya tiene notas del pad
    var compas = s.notasDe(pad).minOfOrNull { (it.value.pulso / 4).toInt() }?.let { minOf(it, s.patron.compases - 1) } ?: 0   // sobre qué compás de 4 beats estamos
    /** 0 = tono (arrastre la duración), 1 = tiempo (ms), 2 = volumen. */
    var modo = 0                                     // 0 tono/duración · 1 tiempo(ms) · 2 volumen
    /** Fila (semitono relativo) respecto a la que se dibuja arriba; si es null se calcula en geo(). */
    var arriba: Int? = null
    private var ultimoToque: Pair<Int, Long>? = null // para el doble toque

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    // estado del arrastre
    private sealed class Gesto {
        class Mover(val i: Int, val pulso0: Double, val semis0: Int, val eraGolpe: Boolean, var ultimo: Int) : Gesto()
        class Largo(val i: Int, val dur0: Double) : Gesto()      // arrastrando el extremo
        class Nueva(val pulso: Double, val semis: Int, var i: Int?) : Gesto()
        class Volumen(val i: Int, val vel0: Double) : Gesto()    // arrastrando arriba/abajo = volumen
        class Tiempo(val i: Int, val ms0: Double) : Gesto()      // arrastrando izq/der = compensación
    }
    private var gesto: Gesto? = null
    private var x0 = 0f
    private var y0 = 0f

    /** Geometría. Columnas a `rejilla` beats. Una TECLA A LA IZQUIERDA recorre todos los tonos
     *  (cromáticos): las teclas negras se oscurecen, la base queda resaltada y cada “do” lleva
     *  una línea, así se ve de un vistazo dónde estás y arrastrar es subir/bajar de semitono. */
    private inner class Geo(val filas: Int, val arriba: Int, val colW: Float, val filaH: Float, val x0: Float, val cols: Int, val pulsoIni: Double) {
        fun x(pulso: Double) = x0 + ((pulso - pulsoIni) / rejilla).toFloat() * colW
        fun y(semis: Int) = (arriba - semis) * filaH
        fun pulso(x: Float) = pulsoIni + ((x - x0) / colW) * rejilla
        fun semis(y: Float) = arriba - floor(y / filaH).toInt()
    }
    private fun geo(): Geo {
        val f = context.densidad
        // About one row per 26 dp, kept between 12 and 36 rows.
        val filas = (height / f / 26).toInt().coerceIn(12, 36)
        // For example, rejilla 0.25 gives 16 columns.
        val cols = (4.0 / rejilla).roundToInt()                  // un compás de 4 beats
        // Centro automático en el rango que ya usa el pad, para verlo desde el primer momento.
        if (arriba == null) {
            val ss = s.notasDe(pad).map { it.value.semitonos ?: 0 }
            // Centres the rows on the midpoint of the pitches already used. For example, notes
            // from −3 to +5 with 24 rows give arriba = 1 + 12 = 13.
            arriba = (if (ss.isEmpty()) 0 else (ss.max() + ss.min()) / 2) + filas / 2
        }
        return Geo(filas, arriba!!, (width - anchoTeclas) / cols, height / filas.toFloat(), anchoTeclas, cols, compas * 4.0)
    }
    private fun rect(n: NotaPatron, g: Geo): RectF {
        // Notes without a length are drawn one column wide, and never narrower than half a column.
        val dur = maxOf(n.dur ?: rejilla, rejilla * 0.5)
        val x = g.x(n.pulso) + 1f
        val y = g.y(n.semitonos ?: 0) + 1f
        val w = max(6f, (dur / rejilla).toFloat() * g.colW - 2f)
        return RectF(x, y, x + w, y + g.filaH - 2f)
    }
    private fun notaEn(x: Float, y: Float, g: Geo): Triple<Int, NotaPatron, RectF>? {
        // Notes later in the list are drawn on top, so they are checked first.
        for (en in s.notasDe(pad).reversed()) {
            // The hit area is 2 px wider on each side, so thin notes are easier to grab.
            val r = rect(en.value, g).apply { inset(-2f, 0f) }
            if (r.contains(x, y)) return Triple(en.index, en.value, r)
        }
        return null
    }
    /** ¿Esta fila (tono) es de tecla negra? La base queda fija; el resto sube/baja por semitonos. */
    private fun negra(semis: Int) = Piano.negra((base ?: 60) + semis)
    private fun nombre(semis: Int) = base?.let { Piano.nombre(it + semis) } ?: if (semis == 0) "pad" else if (semis > 0) "+$semis" else "$semis"

    override fun onDraw(c: Canvas) {
        val g = geo()
        val f = context.densidad; val col = k.pad(s.pad(pad).color)
        val w = width.toFloat(); val h = height.toFloat()
        p.style = Paint.Style.FILL
        // fondo por filas: la teclera de la izquierda recorre los tonos cromáticos
        for (r in 0 until g.filas) {
            val semis = g.arriba - r
            val y = g.filaH * r
            p.color = conAlfa(k.tinta, if (negra(semis)) 0.10f else 0.04f)
            c.drawRect(g.x0, y, w, y + g.filaH, p)
            if (semis == 0) { p.color = conAlfa(col, 0.12f); c.drawRect(g.x0, y, w, y + g.filaH, p) }   // la base
            if (((base ?: 60) + semis) % 12 == 0) { p.color = conAlfa(k.tinta, 0.25f); c.drawRect(g.x0, y + g.filaH - 1, w, y + g.filaH, p) }   // línea de cada "do"
            // la tecla a la izquierda, con su nombre (las negras oscurecidas)
            p.color = if (negra(semis)) conAlfa(k.tinta, 0.18f) else k.panel
            c.drawRect(0f, y, g.x0 - 4 * f, y + g.filaH, p)
            if (semis == 0) { p.color = col; c.drawRect(g.x0 - 8 * f, y, g.x0 - 4 * f, y + g.filaH, p) }
            p.color = if (negra(semis)) conAlfa(k.tinta, .7f) else k.tinta
            p.textSize = min(11 * f, g.filaH * 0.45f); p.textAlign = Paint.Align.CENTER
            p.typeface = Typeface.create(Typeface.DEFAULT, if (semis == 0) Typeface.BOLD else Typeface.NORMAL)
            c.drawText(nombre(semis), (g.x0 - 4 * f) / 2, y + g.filaH / 2 + p.textSize / 3, p)
        }
        // rejilla
        for (cc in 0..g.cols) {
            val x = g.x0 + cc * g.colW
            // A column line on a whole beat is drawn stronger; with rejilla 0.25 that is every
            // fourth line.
            val fuerte = Math.abs((cc * rejilla) % 1.0) < 1e-4
            p.color = conAlfa(k.tinta, if (fuerte) 0.35f else 0.12f)
            c.drawRect(x - 0.5f, 0f, x + (if (fuerte) 1f else 0f), h, p)
        }
        // notas del pad
        val tope = Patron.msMaximo(s.proyecto.bpm)
        for (en in s.notasDe(pad)) {
            val n = en.value
            // Skips notes that fall wholly outside the bar on screen, [pulsoIni, pulsoIni + 4).
            if (n.pulso + (n.dur ?: rejilla) <= g.pulsoIni || n.pulso >= g.pulsoIni + 4) continue
            // The visible rows run from arriba down to arriba − filas + 1.
            if ((n.semitonos ?: 0) > g.arriba || (n.semitonos ?: 0) <= g.arriba - g.filas) continue
            val r = rect(n, g)
            p.style = Paint.Style.FILL; p.color = conAlfa(col, if (modo == 2) 0.35f else (n.vel * 0.55 + 0.45).toFloat()); c.drawRoundRect(r, 4 * f, 4 * f, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = f; p.color = conAlfa(k.tinta, .6f); c.drawRoundRect(r, 4 * f, 4 * f, p)
            p.style = Paint.Style.FILL
            if (modo == 2) {                                                                    // barrita de altura = volumen
                val hh = max(2f, (r.height() - 4) * n.vel.toFloat())
                p.color = conAlfa(k.tinta, .85f); c.drawRect(r.left + 3, r.bottom - 2 - hh, r.left + 3 + minOf(r.width() - 6, 10 * f), r.bottom - 2, p)
            }
            // compensación de tiempo (ms): una marca desplazada desde el borde izquierdo de la nota
            val ms = (n.ms ?: 0.0) + (s.patron.msPad[pad] ?: 0.0)
            if (modo == 1 || ms != 0.0) {
                // The mark is shifted from the note's left edge by at most half a column, at ms
                // equal to ±tope; for example ms = tope/2 moves it a quarter column right.
                val cx = (r.left + g.colW * (ms / tope).coerceIn(-1.0, 1.0).toFloat() / 2f)
                p.color = k.tinta; c.drawRect(cx - f, r.top + 2, cx + f, r.bottom - 2, p)
            }
            if (n.dur != null && modo == 0 && r.width() > 18 * f) {                             // agarre de largo
                p.color = conAlfa(k.tinta, .5f); c.drawRect(r.right - 5 * f, r.centerY() - 5 * f, r.right - 3 * f, r.centerY() + 5 * f, p)
            }
        }
        // cabezal
        val x = (s.cabezal * s.patron.compases) - compas
        if (s.cabezal > 0 && x >= 0 && x < 1) { p.color = k.acento; val xx = g.x0 + x.toFloat() * (w - g.x0); c.drawRect(xx - f, 0f, xx + f, h, p) }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val g = geo()
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                x0 = e.x; y0 = e.y; gesto = null
                if (x0 < g.x0) return true   // la teclera no edita, pero consumimos el toque
                parent.requestDisallowInterceptTouchEvent(true)   // el roll se come el scroll de la página
                s.empezarCambio()
                val hit = notaEn(x0, y0, g)
                gesto = when (modo) {
                    // A new note snaps down to the start of the grid cell under the finger.
                    0 -> if (hit == null) Gesto.Nueva(floor(g.pulso(x0) / rejilla) * rejilla, g.semis(y0), null)
                         else { val (i, n, r) = hit
                            // The resize handle is the rightmost 16 dp or 35% of the note,
                            // whichever is smaller, and only on notes wider than 14 dp.
                            if (x0 > r.right - min(16 * context.densidad, r.width() * 0.35f) && r.width() > 14 * context.densidad)
                                Gesto.Largo(i, n.dur ?: rejilla)
                            else Gesto.Mover(i, n.pulso, n.semitonos ?: 0, n.semitonos == null, n.semitonos ?: 0) }
                    1 -> hit?.let { (i, n) -> Gesto.Tiempo(i, n.ms ?: 0.0) }
                    else -> hit?.let { (i, n) -> Gesto.Volumen(i, n.vel) }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - x0; val dy = e.y - y0
                val dCols = (dx / g.colW).roundToInt(); val dFilas = (dy / g.filaH).roundToInt()
                when (val ges = gesto) {
                    is Gesto.Mover -> {
                        val nt = ges.semis0 - dFilas                                   // arriba = más agudo
                        // A note that had no semitone and is dragged back to the base row stays
                        // null instead of becoming an explicit 0.
                        s.moverNota(ges.i, ges.pulso0 + dCols * rejilla, if (nt == 0 && ges.eraGolpe) null else nt)
                        if (nt != ges.ultimo) { s.oirNota(pad, nt); ges.ultimo = nt }  // oír la altura al pasar de semitono
                        invalidate()
                    }
                    is Gesto.Largo -> { s.largoNota(ges.i, maxOf(rejilla, ges.dur0 + dCols * rejilla)); invalidate() }
                    is Gesto.Nueva -> {
                        // Nothing is created until the finger moves more than 0.6 of a column;
                        // once the note exists, every move resizes it.
                        if (Math.abs(dx) > g.colW * .6f || ges.i != null) {           // arrastrar a la derecha = largo
                            // The length is the columns dragged plus one, and never less than one
                            // column; dragging left keeps it at one column.
                            val nt = maxOf(rejilla, (maxOf(0, dCols) + 1) * rejilla)
                            if (ges.i != null) s.largoNota(ges.i!!, nt)
                            else ges.i = s.ponerNota(pad, ges.pulso, if (ges.semis != 0) ges.semis else null, nt)
                            invalidate()
                        }
                    }
                    is Gesto.Tiempo -> { s.msNota(ges.i, ges.ms0 + dx / context.densidad); invalidate() }   // 1 dp ≈ 1 ms
                    is Gesto.Volumen -> { s.velNota(ges.i, ges.vel0 - dy / context.densidad / 120); invalidate() }
                    else -> {}
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Touches that began on the keys never opened a change, so soltar is skipped for
                // them.
                if (e.actionMasked == MotionEvent.ACTION_UP && x0 >= g.x0) {
                    // A touch counts as a tap if it moves less than 6 dp on both axes.
                    val toque = Math.abs(e.x - x0) < 6 * context.densidad && Math.abs(e.y - y0) < 6 * context.densidad
                    soltar(toque)
                } else if (x0 >= g.x0) s.terminarCambio()   // cancelado: se cierra el cambio abierto
                gesto = null
            }
        }
        return true
    }

    private fun soltar(toque: Boolean) {
        val ahora = System.currentTimeMillis()
        // A double tap is a tap on the same note index within 350 ms of the last one.
        val dobleToque = { i: Int -> ultimoToque?.let { it.first == i && ahora - it.second < 350 } == true }
        when (val ges = gesto) {
            is Gesto.Mover -> if (toque) s.quitarNota(ges.i)
            is Gesto.Largo -> if (toque) s.quitarNota(ges.i)   // golpe corto sobre la nota = borrarla
            is Gesto.Nueva -> if (toque && ges.i == null) s.ponerNota(pad, ges.pulso, if (ges.semis != 0) ges.semis else null, rejilla)
            is Gesto.Volumen -> if (toque) { if (dobleToque(ges.i)) { s.velNota(ges.i, .85); ultimoToque = null } else { ultimoToque = ges.i to ahora; oir(ges.i) } } else oir(ges.i)
            is Gesto.Tiempo -> if (toque) { if (dobleToque(ges.i)) { s.msNota(ges.i, 0.0); ultimoToque = null } else { ultimoToque = ges.i to ahora; oir(ges.i) } }
            null -> {}
        }
        // Closes the change opened by empezarCambio on ACTION_DOWN.
        s.terminarCambio()
    }
    /**
     * The index is checked with getOrNull, so a note that is no longer in the list is ignored.
     */
    private fun oir(i: Int) { s.patron.notas.getOrNull(i)?.let { s.oirNota(pad, it.semitonos ?: 0, it.vel) } }

    /** Pega las notas a la rejilla y borra la compensación de tiempo. */
    fun cuadrar() {
        s.empezarCambio()
        // Each note is rounded to the nearest column, its semitone is kept as is (including null),
        // and its offset is cleared.
        for (en in s.notasDe(pad)) { s.moverNota(en.index, kotlin.math.round(en.value.pulso / rejilla) * rejilla, en.value.semitonos); s.msNota(en.index, 0.0) }
        s.terminarCambio()
    }

}
