/*
 * Builds a vertically scrolling pattern panel that tears down and rebuilds its whole view tree
 * from the sampler's state on each pintar call: a control row, an optional pager, a 4×4 grid for
 * the current page, and then either the current pattern's settings or the chain editor. Taps pass
 * straight to sampler methods; changes to local state such as mode or page call pintar again.
 * While the panel is attached, a Runnable flips a blink flag every 250 ms and repaints only when a
 * pattern is queued, which makes the queued tile flash. Mode and page live in the companion
 * object, so every instance shares them.
 */
package com.lorvilix.ump

import android.content.Context
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView

// ─── Panel de patrones ────────────────────────────────────────────────────
// Grilla de hasta 64 patrones + ajustes del patrón actual o editor de la cadena.
// Tocar un patrón lo pide al sampler; mientras espera en cola, parpadea.
class AreaPatrones(ctx: Context) : ScrollView(ctx) {

    /**
     * Toggled by latido and read by cuadro, so a queued tile is accented only on every other tick.
     */
    private var parpadeo = false
    private val skin = Tema.actual
    private val sampler = Sampler
    /**
     * The ScrollView's single child. pintar empties and refills it, so no view outlives a repaint.
     */
    private val col = LinearLayout(ctx).columna(10)

    // redibuja cada 250 ms para que parpadee el patrón en cola
    private val latido = object : Runnable {
        // The flag flips on every tick, but the full rebuild happens only while something is
        // queued. Reposting itself keeps the loop going until removeCallbacks stops it.
        override fun run() { parpadeo = !parpadeo; if (sampler.patronEnCola != null) pintar(); postDelayed(this, 250) }
    }

    init {
        isVerticalScrollBarEnabled = false
        // A ScrollView takes one direct child, so all content is nested in col.
        addView(col, FrameLayout.LayoutParams(MATCH, WRAP))
        pintar()
    }

    /**
     * The blink loop starts on attach and stops on detach, so nothing keeps posting to a detached
     * view.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(latido) }
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); removeCallbacks(latido) }

    /**
     * The +1 reserves a cell for the dashed "+" tile. With 15 patterns, (15+1+15)/16 = 1 page.
     * With 16 patterns, (16+1+15)/16 = 2 pages, so the "+" lands alone on page 2. At the 64 cap
     * there is no "+" tile, so no cell is reserved. maxOf keeps at least one page.
     */
    private val paginas get() = maxOf(1, (minOf(sampler.proyecto.patrones.size + 1, 64) + 15) / 16)

    /**
     * Public so outside code can refresh the panel. The order of children is fixed: controls,
     * pager, grid, lower panel, then a 20 dp bottom spacer.
     */
    fun pintar() {
        col.removeAllViews()

        // Fila de control: modo cadena y cuándo entra el patrón pedido.
        val control = LinearLayout(context).fila(8)
        // Segment 1 is Chain. modoCadena decides what a tile tap does and which lower panel
        // appears.
        control.addView(segmentado(control.context, listOf("Play", "Chain"), if (modoCadena) 1 else 0) {
            modoCadena = it == 1; pintar()
        }, lp(0, control.dp(32), 1f))
        // The repaint after the change also swaps the hint text shown in ajustes.
        control.addView(segmentado(control.context, listOf("At the end", "Now"), if (sampler.cambioInmediato) 1 else 0) {
            sampler.cambioInmediato = it == 1; pintar()
        }, lp(control.dp(170), control.dp(32)))
        col.addView(control, lp(MATCH, WRAP))

        // Paginador (si no entra todo en una página de 16)
        if (paginas > 1) {
            val pg = LinearLayout(context).fila(6)
            for (p in 0 until paginas) {
                // Labels are fixed 16-wide ranges. The second chip reads "17–32" even when only 20
                // patterns exist.
                val chip = texto(pg.context, "${p * 16 + 1}–${p * 16 + 16}", 12f,
                    if (pagina == p) Color.BLACK else skin.tinta, Typeface.BOLD)
                chip.gravity = Gravity.CENTER
                chip.setPadding(chip.dp(10), 0, chip.dp(10), 0)
                chip.background = caja(if (pagina == p) skin.acento else skin.panel, 0f, chip.context, homogeneo = true)
                chip.alApretar { pagina = p; pintar() }
                pg.addView(chip, lp(WRAP, pg.dp(28)))
            }
            col.addView(pg)
        }

        col.addView(cuadricula(), lp(MATCH, WRAP))
        col.addView(if (modoCadena) cadena() else ajustes(), lp(MATCH, WRAP))
        col.addView(View(context), lp(MATCH, dp(20)))
    }

    // ── Grilla ────────────────────────────────────────────────────────────
    private fun cuadricula(): LinearLayout {
        val c = LinearLayout(context).columna(8)
        val total = sampler.proyecto.patrones.size
        // Clamps a stale pagina after deletions without storing the clamped value. With 20
        // patterns and pagina 3, paginas is 2 and inicio is 16, so cells 16–19 are patterns, 20 is
        // "+", and 21–31 are placeholders.
        val inicio = minOf(pagina, paginas - 1) * 16
        for (f in 0 until 4) {
            val fila = LinearLayout(c.context).fila(8)
            for (cc in 0 until 4) {
                val idx = inicio + f * 4 + cc
                val cuadro = when {
                    idx < total -> cuadro(idx)
                    // "+" appears only right after the last pattern and only below the 64 cap.
                    idx == total && total < 64 -> {
                        // todavía hay lugar: un + punteado para agregar
                        val add = FrameLayout(fila.context).apply {
                            // RoundRectShape needs eight radii, an x and y pair for each corner.
                            val radios = FloatArray(8) { dp(10).toFloat() }
                            val borde = ShapeDrawable(RoundRectShape(radios, null, null))
                            borde.paint.style = Paint.Style.STROKE
                            borde.paint.strokeWidth = dp(1.5f).toFloat()
                            borde.paint.color = skin.tinta.conAlfa(0.25f)
                            // Dashes are 5 dp on and 4 dp off.
                            borde.paint.pathEffect = DashPathEffect(floatArrayOf(dp(5).toFloat(), dp(4).toFloat()), 0f)
                            background = borde
                        }
                        add.addView(icono(add.context, "plus", skin.tenue, 22, true),
                            FrameLayout.LayoutParams(add.dp(22), add.dp(22), Gravity.CENTER))
                        add.addView(texto(add.context, "New", 12f, skin.tenue, Typeface.BOLD), FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = add.dp(8) })
                        add.alApretar { sampler.nuevoPatron() }
                        add
                    }
                    else -> View(fila.context).apply { background = caja(skin.tinta.conAlfa(0.03f), 10f, context) }
                }
                // Zero width with weight 1 splits the row's width equally among the four cells.
                fila.addView(cuadro, lp(0, fila.dp(74), 1f))
            }
            c.addView(fila, lp(MATCH, c.dp(74)))
        }
        return c
    }

    private fun cuadro(i: Int): View {
        val p = sampler.proyecto.patrones[i]
        val esActual = i == sampler.proyecto.patronActual
        val sonando = esActual && sampler.tocando
        val enCola = sampler.patronEnCola == i
        val enCadena = sampler.proyecto.cadena.contains(p.id)

        // Priority is playing, then queued on a blink tick, then current. On off ticks a queued
        // tile falls through to the current or plain background.
        val fondo = when {
            sonando -> skin.acento
            enCola && parpadeo -> skin.acento.conAlfa(0.55f)
            esActual -> skin.acento.conAlfa(0.22f)
            else -> skin.panel
        }
        // Black text only on the solid accent of the playing tile.
        val tinta = if (sonando) Color.BLACK else skin.tinta

        val cuadro = LinearLayout(context).columna(3)
        cuadro.setPadding(cuadro.dp(8), cuadro.dp(8), cuadro.dp(8), cuadro.dp(8))
        // Only the current pattern gets a 2 px accent border.
        cuadro.background = conRelieve(caja(fondo, 10f, cuadro.context,
            if (esActual) skin.acento else null, 2f), cuadro.context, 10f)

        // arriba: número + indicador de contenido + cadena
        val top = LinearLayout(cuadro.context).fila(4)
        top.addView(texto(top.context, "${i + 1}", 11f, tinta.conAlfa(0.6f), Typeface.BOLD), lp(0, WRAP, 1f))
        // A dot marks a pattern that has any notes.
        if (p.notas.isNotEmpty()) {
            val dot = View(top.context).apply { background = caja(tinta, 0f, context, homogeneo = true) }
            top.addView(dot, lp(top.dp(6), top.dp(6)))
        }
        if (enCadena) top.addView(icono(top.context, "link", tinta, 10, true))
        cuadro.addView(top, lp(MATCH, WRAP))

        // A weighted spacer pushes the name and bar count to the bottom of the tile.
        cuadro.addView(View(cuadro.context), lp(MATCH, 0, 1f))
        cuadro.addView(texto(cuadro.context, p.nombre, 13f, tinta, Typeface.BOLD).also { it.isSingleLine = false; it.maxLines = 2 })
        // Gives "1 bar" but "2 bars" and above.
        cuadro.addView(texto(cuadro.context, "${p.compases} bar${if (p.compases > 1) "s" else ""}", 10f,
            tinta.conAlfa(0.6f), Typeface.BOLD))

        cuadro.alApretar {
            // In chain mode a tap appends to the chain instead of requesting the pattern.
            if (modoCadena) sampler.agregarACadena(i) else sampler.pedirPatron(i)
        }
        // Returning true consumes the long press, so the tap action does not also fire.
        cuadro.setOnLongClickListener {
            menuPatron(cuadro, i); true
        }
        return cuadro
    }

    private fun menuPatron(v: View, i: Int) {
        val p = sampler.proyecto.patrones[i]
        val ops = mutableListOf<Pair<String, () -> Unit>>(
            "Duplicate" to { sampler.duplicarSeccion(i) },
            "Rename" to { pedirTexto(context, "Pattern name", p.nombre) { sampler.renombrarSeccion(i, it) } },
            "Add to the chain" to { sampler.agregarACadena(i) },
        )
        // Delete is offered only while more than one pattern exists, so the last remaining one
        // cannot be deleted from here.
        if (sampler.proyecto.patrones.size > 1) ops.add("Delete" to { sampler.borrarSeccion(i) })
        menu(v, ops)
    }

    // ── Ajustes del patrón actual ─────────────────────────────────────────
    private fun ajustes(): LinearLayout {
        val a = LinearLayout(context).columna(10)
        val p = sampler.patron
        a.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12))
        a.background = caja(skin.panel, 14f, a.context)

        // nombre + REC alineados en la misma fila
        val fila = LinearLayout(a.context).fila()
        fila.addView(texto(fila.context, p.nombre, 17f, skin.tinta, Typeface.BOLD), lp(0, WRAP, 1f))
        // Opaque red as an ARGB int.
        val rojo = 0xFFFF3B30.toInt()
        val rec = LinearLayout(fila.context).fila(5)
        rec.setPadding(rec.dp(14), 0, rec.dp(14), 0)
        // Solid red while recording, a faint red wash otherwise. Icon and text colours invert to
        // match.
        rec.background = caja(if (sampler.grabando) rojo else rojo.conAlfa(0.12f), 0f, rec.context, homogeneo = true)
        rec.addView(icono(rec.context, "record.circle", if (sampler.grabando) Color.WHITE else rojo, 16))
        rec.addView(texto(rec.context, "REC", 14f, if (sampler.grabando) Color.WHITE else rojo, Typeface.BOLD))
        rec.alApretar { sampler.alternarGrabar() }
        fila.addView(rec, lp(WRAP, fila.dp(34)))
        a.addView(fila)

        // compases: 1-2-4-8-16 en segmentado
        val valores = listOf(1, 2, 4, 8, 16)
        // Maps the segment index to a bar count, and maps the current compases back to a segment
        // through its position in valores.
        a.addView(filaAjuste(a.context, "Bars", segmentado(a.context, valores.map { "$it" }, valores.indexOf(p.compases)) {
            sampler.cambiarCompases(valores[it])
        }))

        // cuantización del proyecto
        val cuant = listOf(0.0, 0.5, 0.25, 0.125)
        a.addView(filaAjuste(a.context, "Quantize", segmentado(a.context, listOf("No", "1/8", "1/16", "1/32"),
            cuant.indexOf(sampler.proyecto.cuantizar)) {
            sampler.cambiarCuantizar(cuant[it])
        }))

        // swing
        val pct = texto(a.context, "Swing ${(50 + p.swing * 25).toInt()} %", 12f, skin.tinta, Typeface.BOLD)
        val swRow = LinearLayout(a.context).fila(10)
        swRow.addView(pct, lp(swRow.dp(82), WRAP))
        swRow.addView(deslizador(swRow.context, p.swing, 0.0, 1.0) { v ->
            sampler.cambiarSwing(kotlin.math.round(v * 20) / 20.0)
            // Reads the value back from the sampler so the label shows the stored swing, not the
            // raw slider value.
            pct.text = "Swing ${(50 + sampler.patron.swing * 25).toInt()} %"
        }, lp(0, WRAP, 1f))
        a.addView(swRow)

        // hint
        a.addView(texto(
            a.context,
            if (sampler.cambioInmediato) "Tap a pattern and it switches right away."
            else "While playing, the one you tap blinks and comes in when the current one ends. Tapping the one that's playing stops it.",
            12f, skin.tenue,
        ).also { it.isSingleLine = false })
        return a
    }

    // ── Editor de cadena ──────────────────────────────────────────────────
    private fun cadena(): LinearLayout {
        val a = LinearLayout(context).columna(10)
        val c = sampler.cadenaIndices
        a.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12))
        a.background = caja(skin.panel, 14f, a.context)

        val cab = LinearLayout(a.context).fila(8)
        cab.addView(texto(cab.context, "Chain", 17f, skin.tinta, Typeface.BOLD))
        // Weight 1 on the count pushes the two buttons to the right edge.
        cab.addView(texto(cab.context, "${c.size}", 12f, skin.tenue, Typeface.BOLD), lp(0, WRAP, 1f))
        // Both buttons get c.isNotEmpty() as their enabled flag.
        cab.addView(etiqueta(cab.context, "Remove last", "delete.left", c.isNotEmpty()) { sampler.quitarUltimoDeCadena() }, lp(WRAP, cab.dp(30)))
        cab.addView(etiqueta(cab.context, "Clear", "trash", c.isNotEmpty()) { sampler.vaciarCadena() }, lp(WRAP, cab.dp(30)))
        a.addView(cab)

        if (c.isEmpty()) {
            a.addView(texto(a.context, "Tap the patterns above in the order you want them to play.", 12f, skin.tenue).also { it.isSingleLine = false })
        } else {
            val scroll = HorizontalScrollView(a.context).apply { isHorizontalScrollBarEnabled = false }
            val fila = LinearLayout(scroll.context).fila(6)
            c.forEachIndexed { pos, idx ->
                val enPlay = sampler.cadenaSonando && pos == sampler.cadenaPos
                val chip = texto(fila.context, sampler.proyecto.patrones[idx].nombre, 12f,
                    if (enPlay) Color.BLACK else skin.tinta, Typeface.BOLD)
                chip.gravity = Gravity.CENTER
                chip.setPadding(chip.dp(10), 0, chip.dp(10), 0)
                chip.background = caja(if (enPlay) skin.acento else skin.tinta.conAlfa(0.08f), 0f, chip.context, homogeneo = true)
                // Removes by chain position, so repeated entries of one pattern can be removed one
                // at a time.
                chip.setOnLongClickListener { menu(chip, listOf("Remove" to { sampler.quitarDeCadena(pos) })); true }
                fila.addView(chip, lp(WRAP, fila.dp(30)))
            }
            scroll.addView(fila); a.addView(scroll)
        }

        // modo de repetición
        a.addView(segmentado(a.context, listOf("Repeat all", "Repeat current", "Once"), sampler.proyecto.repetirCadena) {
            sampler.cambiarRepetir(it)
        }, lp(MATCH, a.dp(32)))

        // play de la cadena
        val play = LinearLayout(a.context).fila(8)
        play.gravity = Gravity.CENTER
        play.background = caja(skin.acento, 10f, play.context)
        play.addView(icono(play.context, if (sampler.cadenaSonando) "stop.fill" else "play.fill", Color.BLACK, 16))
        play.addView(texto(play.context, if (sampler.cadenaSonando) "Stop the chain" else "Play the chain",
            15f, Color.BLACK, Typeface.BOLD))
        play.alpha = if (c.isEmpty()) 0.4f else 1f
        if (c.isNotEmpty()) play.alApretar { sampler.tocarCadena() }
        a.addView(play, lp(MATCH, a.dp(44)))

        return a
    }

    companion object {
        /**
         * Companion fields are shared by every AreaPatrones and are not reset when a new panel is
         * built.
         */
        var modoCadena = false   // al tocar un patrón se agrega a la cadena en vez de pedirlo
        var pagina = 0           // de a 16 patrones
    }
}
