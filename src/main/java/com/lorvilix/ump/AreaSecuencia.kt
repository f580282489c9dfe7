/*
 * Builds the step-sequencer screen: toolbar, mode, bank and bar selectors on top, a playhead
 * strip, and a scrollable grid with one row per sounding pad of the current bank. Taps, double
 * taps, long presses and drags on the grid become calls on the Sampler object, which holds the
 * pattern; each drag and each button edit is wrapped in empezarCambio and terminarCambio. The edit
 * mode and shown bar live in the companion, so they outlast a rebuilt view, and pintar rebuilds
 * the top controls and redraws grid and strip after each change.
 */
package com.lorvilix.ump

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.abs

/**
 * Anything under half a millisecond either way reads "on time"; otherwise the sign picks the
 * words: −12.4 gives "−12 ms early", 7.6 gives "+8 ms late".
 */
fun textoMs(ms: Double): String =
    if (abs(ms) < 0.5) "on time"
    else "${if (ms < 0) "−" else "+"}${"%.0f".format(abs(ms))} ms ${if (ms < 0) "early" else "late"}"

/**
 * Labels the three quantize values offered in the toolbar menu; any other value, 0.0 included,
 * reads "Off".
 */
fun nombreCuantizar(q: Double): String = when (q) {
    0.5 -> "1/8"
    0.25 -> "1/16"
    0.125 -> "1/32"
    else -> "Off"
}

/** El secuenciador: 16 cuadros por compás, una fila por cada pad con sonido del banco.
 *  Tres modos para que tocar nunca estorbe la colocación:
 *   - Lugar: tocar el cuadro mete o quita el golpe.
 *   - Timing: arrastrar el golpe lo corre antes o después. Tocar el nombre
 *     corre todo el pad.
 *   - Volumen: arrastrar hace la nota fantasma o la sube. Tocar oye el pad.
 *  Doble toque devuelve al valor normal. */
class AreaSecuencia(ctx: Context, private val abrirNotas: (Int) -> Unit) : LinearLayout(ctx) {

    private val tema = Tema.actual
    private val sampler = Sampler
    /**
     * Width of one grid step in the pattern's pulso units: a note at pulso 1.3 lands on step
     * rint(1.3 / 0.25) = 5.
     */
    private val ancho = 1 / 4.0

    private val arriba = columna(LinearLayout(ctx), 10)
    private val rejilla = Rejilla(ctx)
    private val indicador = Indicador(ctx)
    private val ayuda = texto(ctx, "", 11f, tema.tenue).also { it.isSingleLine = false }
    /** Se ve cuando el banco no tiene sonidos. */
    private val vacio = texto(ctx, "", 14f, tema.tenue).also { it.isSingleLine = false; it.gravity = Gravity.CENTER }
    private val scroll = ScrollView(ctx).apply {
        isVerticalScrollBarEnabled = false
        addView(rejilla)
    }

    init {
        columna(this, 10)
        addView(arriba, lp(MATCH_PARENT, WRAP_CONTENT))
        addView(vacio, lp(MATCH_PARENT, WRAP_CONTENT))
        // The 76 dp left margin lines the strip up with the grid cells, which start after the 76
        // dp name column.
        addView(indicador, lp(MATCH_PARENT, dp(4)).also { it.leftMargin = dp(76) })
        // Only the scroll view takes the leftover height, through its weight of 1.
        addView(scroll, lp(MATCH_PARENT, 0, 1f))
        addView(ayuda, lp(MATCH_PARENT, WRAP_CONTENT))
        pintar()
    }

    /** Modo 1: mover en el tiempo; modo 2: volumen. */
    private val tiempo: Boolean get() = modo == 1
    private val volumen: Boolean get() = modo == 2

    /** Los pads que tienen algo en el banco, en orden. Si los 16 están pelados no
     *  aparecen y se muestra el aviso. */
    private fun filas(): List<Int> {
        // Pad numbers are absolute across banks: bank 2 covers pads 32 to 47, and only those whose
        // suena is true become rows, so a row index has to be mapped back through this list on
        // every use.
        return (0 until 16).map { sampler.banco * 16 + it }.filter { sampler.pad(it).suena }
    }

    /**
     * The position argument goes unused; the strip reads sampler.cabezal itself when it redraws.
     */
    fun cabezal(pos: Double) { indicador.invalidate() }

    fun pintar() {
        // A bar index left over from a longer pattern is reset: cutting 4 bars to 2 while Bar 4
        // (compas 3) is shown returns to Bar 1.
        if (compas >= sampler.patron.compases) compas = 0
        // The top controls are rebuilt from scratch on each call, so every label reflects the
        // current pattern and choices.
        arriba.removeAllViews()

        // Compases, cuantización, swing y acciones de patrón (deshacer, borrar).
        arriba.addView(herramientas(), lp(MATCH_PARENT, dp(30)))
        // Qué se edita acá.
        arriba.addView(
            segmentado(context, listOf("Place", "Timing", "Volume"), modo) { modo = it; pintar() },
            lp(MATCH_PARENT, dp(32)),
        )

        // Bancos; el punto marca los que tienen sonidos.
        val bancos = fila(LinearLayout(context), 6)
        for (b in 0 until Proyecto.BANCOS) {
            val on = b == sampler.banco
            // A bank counts as filled when any of its 16 pads sounds, which adds the dot to its
            // label.
            val lleno = (b * 16 until b * 16 + 16).any { sampler.pad(it).suena }
            val btn = texto(bancos.context, "Bank ${Proyecto.LETRAS[b]}${if (lleno) " •" else ""}", 15f, if (on) tema.fondo else tema.tinta, Typeface.BOLD).apply {
                gravity = Gravity.CENTER
                background = caja(if (on) tema.tinta else tema.panel, 9f, context).conRelieve(context, 9f)
                // Switching bank does not call pintar here; it only sets the bank and notifies
                // through sampler.alCambiar when that is set.
                alApretar { sampler.banco = b; sampler.alCambiar?.invoke() }
            }
            bancos.addView(btn, lp(0, MATCH_PARENT, 1f))
        }
        arriba.addView(bancos, lp(MATCH_PARENT, dp(34)))

        // Compás (si el loop tiene más de uno).
        if (sampler.patron.compases > 1) {
            val opciones = (1..sampler.patron.compases).map { "Bar $it" }
            arriba.addView(
                segmentado(context, opciones, compas) { compas = it; pintar() },
                lp(MATCH_PARENT, dp(32)),
            )
        }

        // Banco vacío: se dice qué hacer.
        val f = filas()
        // The notice text is set every time, but only shown when there are no rows; the strip,
        // grid and help are hidden in that case.
        vacio.visibility = if (f.isEmpty()) View.VISIBLE else View.GONE
        vacio.text = "Bank ${Proyecto.LETRAS[sampler.banco]} has no sounds. Add samples in Pads or Sample."
        for (v in listOf(indicador, scroll, ayuda)) v.visibility = if (f.isEmpty()) View.GONE else View.VISIBLE

        pintarAyuda()
        // A new layout pass is needed because the grid's height comes from the row count in
        // onMeasure.
        rejilla.requestLayout()
        rejilla.invalidate()
        indicador.invalidate()
    }

    /** La barrita de ayuda muestra el estado vivo del gesto. */
    private fun pintarAyuda() {
        // arrastre is only set once a drag has passed the dead zone, so a plain touch still shows
        // the mode's help text.
        val a = rejilla.arrastre
        ayuda.setTextColor(if (a == null) tema.tenue else tema.acento)
        ayuda.text = if (a != null && tiempo) {
            "${sampler.pad(a.first).nombre} · step ${a.second + 1} · ${textoMs(sampler.msGolpe(a.first, a.second, ancho))}"
        } else if (a != null) {
            "${sampler.pad(a.first).nombre} · step ${a.second + 1} · volume ${Math.round(sampler.velGolpe(a.first, a.second, ancho) * 100)} %"
        } else if (volumen) "Drag a hit down to make it softer (ghost) or up to make it louder. Double tap sets it back to normal."
        else if (tiempo) "Drag a hit left (earlier) or right (later). Double tap puts it back on the grid. Tap a name to shift that whole sound."
        else "Tap a square to add or remove a hit. Hold a sound's name to open its notes (pitch, length, timing and volume)."
    }

    private fun herramientas(): LinearLayout {
        return fila(LinearLayout(context), 8).apply {
            addView(etiqueta(context, "${sampler.patron.compases} bar${if (sampler.patron.compases > 1) "s" else ""}", "square.split.2x1") { v ->
                menu(v, listOf(1, 2, 4, 8).map { c ->
                    "$c bar${if (c > 1) "s" else ""}" to { sampler.cambiarCompases(c) }
                })
            }, lp(WRAP_CONTENT, MATCH_PARENT))
            addView(etiqueta(context, nombreCuantizar(sampler.proyecto.cuantizar), "dot.squareshape.split.2x2") { v ->
                menu(v, listOf("Off" to 0.0, "1/8" to 0.5, "1/16" to 0.25, "1/32" to 0.125).map { (t, q) ->
                    t to { sampler.cambiarCuantizar(q) }
                })
            }, lp(WRAP_CONTENT, MATCH_PARENT))
            // The label turns the stored swing into a percentage, 0 reading 50 % and 1 reading 75
            // %; each choice stores (pct − 50) / 25, so 62 % stores 0.48. The first entry carries
            // no action.
            addView(etiqueta(context, "Swing ${Math.round(50 + sampler.patron.swing * 25)}%", "metronome") { v ->
                // Cada patrón guarda su propio swing.
                menu(v, listOf("Swing for ${sampler.patron.nombre} (delays the off-beats)" to null) +
                    listOf(50, 54, 58, 62, 66, 70, 75).map { pct ->
                        "$pct %${if (pct == 50) " · straight" else ""}" to { sampler.cambiarSwing((pct - 50) / 25.0) }
                    })
            }, lp(WRAP_CONTENT, MATCH_PARENT))
            // Empty spacer with weight 1 pushes Undo and Delete to the right end.
            addView(View(context), lp(0, 1, 1f))
            // Whether Undo is enabled is read when the toolbar is built, so it only changes on the
            // next pintar.
            addView(etiqueta(context, "Undo", "arrow.uturn.backward", sampler.puedeDeshacer) { sampler.deshacerUltimo() }, lp(WRAP_CONTENT, MATCH_PARENT))
            addView(etiqueta(context, "Delete", "trash") { v ->
                menu(v, listOf(
                    "What you recorded in ${sampler.patron.nombre}" to null,
                    "Delete the whole pattern" to { sampler.borrarPatron() },
                    "Delete only pad ${Proyecto.nombrePad(sampler.seleccionado)}'s hits" to { sampler.borrarPadDelPatron(sampler.seleccionado) },
                ))
            }, lp(WRAP_CONTENT, MATCH_PARENT))
        }
    }

    companion object {
        /**
         * Companion fields are shared by every instance and survive rebuilding the screen.
         */
        var compas = 0 // compás que se ve/edita (si el loop tiene más de uno)

        /** Qué se edita en este momento: 0 colocar, 1 timing, 2 volumen. */
        var modo = 0
    }

    /** Correr todo un pad. */
    internal fun hojaCorrerPad(pad: Int) {
        // The slider runs from −tope to +tope, a limit that Patron derives from the tempo.
        val tope = Patron.msMaximo(sampler.proyecto.bpm)
        val valor = texto(context, textoMs(sampler.patron.msPad[pad] ?: 0.0), 20f, tema.tinta, Typeface.BOLD)
        // The first change callback opens one change and sets this flag; the other callback closes
        // it and clears the flag, so one slide yields one change.
        var empezado = false
        val col = columna(LinearLayout(context), 14)
        col.addView(valor)
        val barra = deslizador(context, sampler.patron.msPad[pad] ?: 0.0, -tope, tope, {
            empezado = false
            sampler.terminarCambio()
        }) { v ->
            if (!empezado) { sampler.empezarCambio(); empezado = true }
            sampler.correrPad(pad, v)
            // The label shows the offset read back from the pattern, not the raw slider value v.
            val x = sampler.patron.msPad[pad] ?: 0.0
            valor.text = textoMs(x)
            valor.setTextColor(if (x == 0.0) tema.tinta else tema.acento)
            rejilla.invalidate()
        }
        col.addView(fila(LinearLayout(context), 8).apply {
            addView(texto(context, "Earlier", 12f, tema.tenue))
            addView(barra, lp(0, WRAP_CONTENT, 1f))
            addView(texto(context, "Later", 12f, tema.tenue))
        })
        // Empuje fino y vuelta a tiempo.
        fun poner(v: Double) {
            sampler.correrPad(pad, v)
            val x = sampler.patron.msPad[pad] ?: 0.0
            valor.text = textoMs(x)
            valor.setTextColor(if (x == 0.0) tema.tinta else tema.acento)
            // Maps the offset back to a 0–1000 slider position: with tope 100 ms, −50 ms gives
            // (−50 + 100) / 200 · 1000 = 250.
            barra.progress = ((x + tope) / (2 * tope) * 1000).toInt()
            rejilla.invalidate()
        }
        col.addView(fila(LinearLayout(context), 8).apply {
            for (ms in listOf(-10.0, -5.0, 5.0, 10.0)) {
                addView(etiqueta(context, String.format("%+.0f", ms), "metronome") {
                    // Each nudge button is its own change, opened and closed around the single
                    // poner call.
                    sampler.empezarCambio()
                    poner((sampler.patron.msPad[pad] ?: 0.0) + ms)
                    sampler.terminarCambio()
                }, lp(WRAP_CONTENT, dp(30)))
            }
            addView(View(context), lp(0, 1, 1f))
            addView(etiqueta(context, "On time", "arrow.uturn.backward") {
                sampler.empezarCambio(); poner(0.0); sampler.terminarCambio()
            }, lp(WRAP_CONTENT, dp(30)))
        })
        hoja(context, "All of «${sampler.pad(pad).nombre}» in ${sampler.patron.nombre}", col, null) {}
    }

    private inner class Indicador(ctx: Context) : View(ctx) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(c: Canvas) {
            val comp = sampler.patron.compases
            // With 2 bars and cabezal 0.6 the playing step is (0.6 · 2 · 16).toInt() = 19, so the
            // fourth square lights only while Bar 2 (compas 1) is shown; at cabezal 0 nothing is
            // lit.
            val actual = (sampler.cabezal * comp * 16).toInt()
            val gap = dp(2).toFloat(); val extra = dp(3).toFloat()
            // Sixteen squares share the width with 15 gaps of 2 dp and three extra 3 dp gaps
            // between groups of four.
            val w = (width - gap * 15 - extra * 3) / 16
            var x = 0f
            for (j in 0..15) {
                if (j % 4 == 0 && j > 0) x += extra
                paint.color = if (compas * 16 + j == actual && sampler.cabezal > 0) tema.acento
                else (tema.tinta.conAlfa(if (j % 4 == 0) 0.3f else 0.1f))
                c.drawRoundRect(x, 0f, x + w, height.toFloat(), height / 2f, height / 2f, paint)
                x += w + gap
            }
        }
    }

    internal inner class Rejilla(ctx: Context) : View(ctx) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val letra = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()
        private val alto get() = dp(40).toFloat()
        private val sep get() = dp(5).toFloat()

        /** Registro del gesto en curso sobre una nota: pad y paso. */
        internal var arrastre: Pair<Int, Int>? = null
        /**
         * Offset in ms or volume of the hit under the finger at touch-down; moves are applied
         * relative to it.
         */
        private var base = 0.0
        private var x0 = 0f
        private var y0 = 0f
        /**
         * Set when a long press on a name opened the notes, cleared on every new touch-down.
         */
        var largo = false

        override fun onMeasure(w: Int, h: Int) {
            val n = filas().size
            // Height is one 45 dp band per row plus 20 dp: three rows give 155 dp.
            setMeasuredDimension(MeasureSpec.getSize(w), (n * (alto + sep)).toInt() + dp(20))
        }

        private fun anchoCelda(): Float {
            val gap = dp(2).toFloat()
            // Same spacing as the playhead strip, minus the 76 dp name column.
            return (width - dp(76) - gap * 15 - dp(3) * 3) / 16f
        }
        private fun xCelda(j: Int): Float {
            val gap = dp(2).toFloat()
            // Every group of four adds 3 dp: step 5 starts at 76 dp + 5·(cell + 2 dp) + 3 dp.
            return dp(76) + j * (anchoCelda() + gap) + (j / 4) * dp(3)
        }
        /** Fila y paso bajo el dedo; el paso -1 es la zona del nombre. */
        internal fun donde(x: Float, y: Float): Pair<Int, Int>? {
            // Rows below the last one give an index outside filas() and return null.
            val f = (y / (alto + sep)).toInt()
            if (f !in filas().indices) return null
            // Touches between 70 dp and the first cell's slack at 75 dp match nothing and end in
            // null.
            if (x < dp(70)) return f to -1 // zona del nombre
            for (j in 0..15) {
                // The cell is widened by 1 dp on the left and 2 dp on the right, so touches in the
                // gaps still hit a step; the step returned counts from the pattern's start, not
                // the shown bar.
                if (x >= xCelda(j) - dp(1) && x <= xCelda(j) + anchoCelda() + dp(2)) {
                    return f to (compas * 16 + j)
                }
            }
            return null
        }
        internal fun hay(pad: Int, paso: Int): Boolean {
            // t is the pattern length in steps; the modulo wraps a note at the very end back to
            // step 0: with pulsos 8, t = 32 and a note at 8.0 gives 32 % 32 = 0.
            val t = Math.rint(sampler.patron.pulsos / ancho).toInt()
            return sampler.patron.notas.any { it.pad == pad && Math.rint(it.pulso / ancho).toInt() % t == paso }
        }

        private val gestos = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
            // Hay que aceptar el down para recibir el resto del gesto.
            override fun onDown(e: MotionEvent): Boolean = true

            // A name tap opens the shift sheet in timing mode and plays the pad otherwise; a cell
            // tap toggles the hit in place mode, plays an existing hit at its volume in volume
            // mode, and does nothing in timing mode.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val (f, paso) = donde(e.x, e.y) ?: return true
                val pad = filas()[f]
                if (paso < 0) { if (tiempo) hojaCorrerPad(pad) else sampler.tocarPad(pad); return true }
                when (modo) {
                    0 -> sampler.alternarPaso(pad, paso, ancho)
                    2 -> if (hay(pad, paso)) sampler.oirPad(pad, sampler.velGolpe(pad, paso, ancho))
                }
                return true
            }

            // Resets an existing hit in one change: offset to 0 ms in timing mode, volume to 0.85
            // in volume mode; in place mode the event is left unhandled.
            override fun onDoubleTap(e: MotionEvent): Boolean {
                val (f, paso) = donde(e.x, e.y) ?: return false
                val pad = filas()[f]
                if (paso >= 0 && modo != 0 && hay(pad, paso)) {
                    sampler.empezarCambio()
                    if (tiempo) sampler.correrGolpe(pad, paso, ancho, 0.0)
                    else sampler.cambiarVel(pad, paso, ancho, 0.85)
                    sampler.terminarCambio()
                    return true
                }
                return false
            }

            override fun onLongPress(e: MotionEvent) {
                val (f, paso) = donde(e.x, e.y) ?: return
                if (paso < 0) { largo = true; abrirNotas(filas()[f]) }
            }
        })

        override fun onTouchEvent(e: MotionEvent): Boolean {
            // The detector sees every event before the drag handling, and true is always returned
            // so the view keeps the whole gesture.
            gestos.onTouchEvent(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    arrastre = null; largo = false
                    x0 = e.x; y0 = e.y
                    val d = donde(e.x, e.y)
                    // Solo arranco si hay un golpe ahí, y nada en modo colocar.
                    if (d != null && d.second >= 0 && modo != 0 && hay(filas()[d.first], d.second)) {
                        parent.requestDisallowInterceptTouchEvent(true)
                        val pad = filas()[d.first]
                        base = if (tiempo) sampler.msGolpe(pad, d.second, ancho) else sampler.velGolpe(pad, d.second, ancho)
                        arrastre = null
                        tag = pad to d.second
                    } else tag = null
                }
                MotionEvent.ACTION_MOVE -> {
                    // Without a hit recorded at touch-down, moves are ignored.
                    val t = tag as? Pair<*, *> ?: return true
                    val pad = t.first as Int; val paso = t.second as Int
                    // Distances are in dp, so the drag scale does not depend on screen density.
                    val dx = (e.x - x0) / context.densidad
                    val dy = (e.y - y0) / context.densidad
                    // A 2 dp dead zone lets taps pass without opening a change.
                    if (arrastre == null && abs(dx) < 2 && abs(dy) < 2) return true
                    if (arrastre == null) { sampler.empezarCambio(); arrastre = pad to paso }
                    // Timing adds 1 ms per dp: 30 dp right from a hit at −5 ms sets +25 ms. Volume
                    // falls 0.01 per dp dragged down: 40 dp down from 0.85 gives 0.45.
                    if (tiempo) sampler.correrGolpe(pad, paso, ancho, base + dx)
                    else sampler.cambiarVel(pad, paso, ancho, base - dy / 100)
                    invalidate(); pintarAyuda()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (arrastre != null) {
                        // Closes the change opened by the first move that passed the dead zone.
                        sampler.terminarCambio()
                        // En modo volumen, al soltar se oye el golpe con su volumen nuevo.
                        if (volumen) { val (pad, paso) = arrastre!!; sampler.oirPad(pad, sampler.velGolpe(pad, paso, ancho)) }
                    }
                    // Clearing the tag keeps later moves without a new touch-down from editing.
                    arrastre = null; tag = null; pintarAyuda()
                }
            }
            return true
        }

        override fun onDraw(c: Canvas) {
            val f = context.densidad
            val pt = sampler.patron
            val total = Math.rint(pt.pulsos / ancho).toInt()
            val tope = Patron.msMaximo(sampler.proyecto.bpm)
            filas().forEachIndexed { fi, pad ->
                val y = fi * (alto + sep)
                val pd = sampler.pad(pad)
                val color = tema.pad(pd.color)
                // Per step: offset and volume of the hit, plus which steps hold pitched notes. An
                // unpitched note always writes its values, a pitched one only fills an empty step,
                // so at a shared step the unpitched values win when both exist.
                val golpes = HashMap<Int, Double>()
                val notas = HashSet<Int>()
                val vels = HashMap<Int, Double?>()
                for (n in pt.notas) {
                    if (n.pad != pad) continue
                    val j = Math.rint(n.pulso / ancho).toInt() % total
                    if (n.semitonos == null) { golpes[j] = n.ms ?: 0.0; vels[j] = n.vel }
                    else { notas.add(j); if (!golpes.containsKey(j)) golpes[j] = n.ms ?: 0.0; if (!vels.containsKey(j)) vels[j] = n.vel }
                }
                val msFila = pt.msPad[pad] ?: 0.0
                paint.color = color
                rect.set(0f, y, 6 * f, y + alto)
                c.drawRoundRect(rect, 3 * f, 3 * f, paint)
                letra.textAlign = Paint.Align.LEFT
                letra.typeface = Typeface.DEFAULT_BOLD
                // En modo tiempo la etiqueta muestra el corrimiento de la fila.
                letra.textSize = 11 * f
                letra.color = if (tiempo && msFila != 0.0) tema.acento else tema.tinta.conAlfa(if (tiempo) 1f else 0.6f)
                // Timing mode shows the row's offset; otherwise the pad's number within its bank,
                // 1 to 16.
                c.drawText(if (tiempo) (if (msFila == 0.0) "on time" else textoMs(msFila)) else "${pad % 16 + 1}", 11 * f, y + 17 * f, letra)
                letra.textSize = 10 * f
                letra.color = tema.tinta
                var nom = pd.nombre.ifEmpty { "Pad" }
                // Drops characters until the name fits 58 dp, keeping at least one.
                while (nom.length > 1 && letra.measureText(nom) > 58 * f) nom = nom.dropLast(1)
                c.drawText(nom, 11 * f, y + 31 * f, letra)
                // Las 16 celdas del compás elegido.
                for (j in 0..15) {
                    val paso = compas * 16 + j
                    val ms = golpes[paso]
                    val on = ms != null
                    // Steps without a stored volume draw as 0.85.
                    val vel = vels[paso] ?: 0.85
                    rect.set(xCelda(j), y, xCelda(j) + anchoCelda(), y + alto)
                    // Fill opacity: volume mode uses vel · 0.65 + 0.35 (0.2 gives 0.48), timing
                    // mode a fixed 0.74, place mode vel · 0.6 + 0.4; empty cells alternate 0.09
                    // and 0.05 by group of four.
                    paint.color = if (on) color.conAlfa((if (tiempo || volumen) (if (volumen) vel else 0.6) * 0.65 + 0.35 else vel * 0.6 + 0.4).toFloat())
                    else tema.tinta.conAlfa(if ((j / 4) % 2 == 0) 0.09f else 0.05f)
                    c.drawRoundRect(rect, 3 * f, 3 * f, paint)

                    if (on && volumen) {
                        // Barrita de volumen abajo.
                        paint.color = tema.tinta.conAlfa(0.85f)
                        // Bar height follows volume with a 2 dp floor: 0.5 gives (40 − 6) · 0.5 =
                        // 17 dp.
                        val h = (2 * f).coerceAtLeast((alto - 6 * f) * vel.toFloat())
                        c.drawRect(rect.left + 4 * f, rect.bottom - 3 * f - h, rect.right - 4 * f, rect.bottom - 3 * f, paint)
                    }
                    // El punto del centro marca los pasos que vienen de una nota con semitonos.
                    if (paso in notas) {
                        paint.color = if (on) Color.BLACK else color
                        c.drawCircle(rect.centerX(), rect.centerY(), 3 * f, paint)
                    }
                    // Raya del corrimiento total: el del golpe más el de la fila.
                    if (on && (tiempo || ms != 0.0 || msFila != 0.0)) {
                        val tot = (ms ?: 0.0) + msFila
                        // The line sits off centre by the total offset over tope, clamped to the
                        // cell: with tope 100 ms, +50 ms lands halfway to the right edge.
                        val x = rect.centerX() + (tot / tope).coerceIn(-1.0, 1.0).toFloat() * rect.width() / 2
                        paint.color = tema.tinta
                        c.drawRect(x - f, rect.centerY() - alto * 0.35f, x + f, rect.centerY() + alto * 0.35f, paint)
                    }
                }
            }
        }
    }
}
