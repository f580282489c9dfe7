/*
 * Detects which scales contain the notes tapped on an on-screen keyboard. Every change of state (a
 * key tap, a range arrow, the sound switch, Clear, picking a result) mutates fields and then calls
 * pintar, which empties the column and rebuilds all of it around the same reused Teclado.
 * BuscadorEscala.buscar splits matches into exact and containing lists. A picked result marks its
 * notes and root on the keyboard and can be sent to Keys through Sampler.cambiarTeclas. The range
 * start and the sound switch persist in prefs; the notes and the selection live only in this view.
 */
package com.lorvilix.ump

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

/** Detector de escalas: tocás notas en el teclado y te dice a qué escalas
 *  pertenecen. */
class VistaEscalas(ctx: Context) : ScrollView(ctx) {
    private val skin = Tema.actual
    private val col = columna(LinearLayout(ctx), 12).also {
        it.setPadding(dp(16), dp(10), dp(16), dp(30)) }
    private val piano = Teclado(ctx)
    private val marcadas = mutableListOf<Int>()
    /**
     * Lowest MIDI note of the two-octave keyboard; it defaults to 48 and the arrows move it in
     * steps of 12, kept between 24 and 84.
     */
    private var inicio = ctx.prefs().getInt("escalasInicio", 48)
    /**
     * Result whose notes and root are drawn on the keyboard; null means none is picked.
     */
    private var escogida: Coincidencia? = null
    /**
     * When true, every containing result is listed instead of the first 8.
     */
    private var verTodas = false
    private var conTono = ctx.prefs().getBoolean("escalasTono", true)

    init {
        setBackgroundColor(skin.fondo)
        addView(col, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        // marcar updates marcadas and returns the selection to keep, which is stored before
        // repainting so the keyboard and results follow the new notes.
        piano.alTocar = { midi ->
            escogida = marcar(marcadas, midi, escogida)
            // Al tocar, el tono suena hasta soltar la tecla.
            // Con el sonido apagado, el teclado no reproduce nada.
            if (conTono) {
                // sonando records which key owns the tone, so alSoltar only silences it when that
                // same key is released; pressing B while A sounds makes A's release harmless.
                piano.sonando = midi
                Motor.tonoReferencia(Piano.hz(midi))
            }
            pintar()
        }
        piano.alSoltar = { midi ->
            if (piano.sonando == midi) {
                piano.sonando = null
                Motor.tonoReferencia(0.0)
                piano.invalidate()
            }
        }
        pintar()
    }

    /** Al salir de la vista, corta el tono. */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the tone in case a key was still held when the view left the window; sonando is
        // not cleared here.
        Motor.tonoReferencia(0.0)
    }

    /**
     * Only the range start and the sound switch are saved; the notes, the selection and verTodas
     * start fresh with each new view.
     */
    private fun guardar() {
        context.prefs().edit().putInt("escalasInicio", inicio).putBoolean("escalasTono", conTono).apply()
    }

    private fun pintar() {
        // The column is rebuilt from nothing; the next line detaches the reused keyboard from any
        // other parent, since a view that has a parent can't be added again.
        col.removeAllViews()
        (piano.parent as? ViewGroup)?.removeView(piano)

        // ── Encabezado + rango + sonar ────────────────────────────────────
        col.addView(texto(context, "Keys and scales", 22f, skin.tinta, Typeface.BOLD))
        col.addView(texto(context,
            "Play the notes you hear (or your loop's) and I'll tell you which " +
            "scales they fit.", 12f, skin.tenue).apply { isSingleLine = false })

        val cabecera = fila(LinearLayout(context), 8)
        // Rango: cada flecha baja o sube una octava, entre 24 y 84.
        val rango = fila(LinearLayout(cabecera.context))
            .apply { background = caja(skin.panel, 0f, context, pildora = true) }
        rango.addView(fila(LinearLayout(context), 3).apply { setPadding(dp(10), 0, dp(4), 0)
            addView(icono(context, "chevron.left", skin.tinta, 14)); addView(texto(context, "−", 14f, skin.tinta, Typeface.BOLD))
            alApretar {
                // Example: 36 goes to 24, and at 24 it stays at 24.
                inicio = (inicio - 12).coerceAtLeast(24)
                guardar(); pintar()
            }
        }, lp(WRAP, dp(32)))
        // The label spans two octaves, so inicio 48 shows the names for 48 and 72.
        rango.addView(texto(context, "${Piano.nombre(inicio)} – ${Piano.nombre(inicio + 24)}",
            12f, skin.tinta, Typeface.BOLD).apply { gravity = Gravity.CENTER }, lp(dp(84), WRAP))
        rango.addView(fila(LinearLayout(context), 3).apply { setPadding(dp(4), 0, dp(10), 0)
            addView(texto(context, "+", 14f, skin.tinta, Typeface.BOLD)); addView(icono(context, "chevron.right", skin.tinta, 14))
            alApretar {
                // Example: 72 goes to 84, and at 84 it stays there, so the label tops out at 108.
                inicio = (inicio + 12).coerceAtMost(84)
                guardar(); pintar()
            }
        }, lp(WRAP, dp(32)))
        cabecera.addView(rango, lp(WRAP, dp(32)))

        cabecera.addView(etiqueta(context,
            "Sound",
            if (conTono) "speaker.wave.2" else "speaker.slash") {
            conTono = !conTono; guardar(); pintar()
        }, lp(WRAP, dp(32)))
        cabecera.addView(View(context), lp(0, 1, 1f)) // separador flexible
        cabecera.addView(etiqueta(context, "Clear", "eraser", marcadas.isNotEmpty()) {
            // Clearing also drops the selection, since it was chosen for the old notes.
            marcadas.clear(); escogida = null; pintar()
        }, lp(WRAP, dp(32)))
        col.addView(cabecera, lp(MATCH, dp(32)))

        // ── Teclado multi-octava marcado ──────────────────────────────────
        piano.inicio = inicio
        piano.octavas = 2
        piano.base = null
        // toSet hands the keyboard a copy, so later edits to marcadas reach it only on the next
        // pintar.
        piano.marcadas = marcadas.toSet()
        // With no selection, the scale highlight is empty and the root is null.
        piano.escala = escogida?.notas?.toSet() ?: emptySet()
        piano.raiz = escogida?.raiz
        col.addView(piano, lp(MATCH, dp(190)))

        // ── Notas elegidas ────────────────────────────────────────────────
        col.addView(texto(context,
            if (marcadas.isEmpty()) "Notes: none yet"
            else "Notes: ${marcadas.joinToString(" · ") { Piano.nombres[it] }}",
            15f, skin.tinta, Typeface.BOLD))

        // ── Resultados en vivo ────────────────────────────────────────────
        val (ex, co) = BuscadorEscala.buscar(marcadas)
        if (marcadas.isEmpty()) {
            col.addView(texto(context, "Tip: play your loop in the Sampler, " +
                "come here and find the notes that fit. With 3 or 4 notes the key shows up.",
                12f, skin.tenue).apply { isSingleLine = false })
        } else if (ex.isEmpty() && co.isEmpty()) {
            col.addView(texto(context,
                "No scale in the list has all those notes. Remove one (tap it again).",
                14f, skin.tenue).apply { isSingleLine = false })
        } else {
            if (ex.isNotEmpty()) {
                col.addView(texto(context, "Exact", 12f, skin.tenue, Typeface.BOLD))
                ex.forEach { col.addView(fila(it), lp(MATCH, WRAP)) }
            }
            if (co.isNotEmpty()) {
                col.addView(texto(context, "Contain your notes", 12f, skin.tenue, Typeface.BOLD))
                // Example: with 20 containing results, 8 are shown plus "Show all 20"; tapping it
                // lists all 20 and offers "Show less". With 8 or fewer, no link is added.
                val muestra = if (verTodas) co else co.take(8)
                muestra.forEach { col.addView(fila(it), lp(MATCH, WRAP)) }
                if (co.size > 8) {
                    col.addView(texto(context,
                        if (verTodas) "Show less" else "Show all ${co.size}",
                        13f, skin.acento, Typeface.BOLD).apply {
                        alApretar { verTodas = !verTodas; pintar() }
                    })
                }
            }
        }
    }

    /** Fila de una coincidencia: tocarla la escoge (o la suelta) y, escogida,
     *  ofrece llevarla como guía a "Keys". */
    private fun fila(c: Coincidencia): LinearLayout {
        // Equality with escogida decides the highlight, so the picked result is found again after
        // each rebuild.
        val sel = escogida == c
        val tarjeta = columna(LinearLayout(context), 6).apply {
            setPadding(dp(12), dp(12), dp(12), dp(12))
            background = caja(if (sel) conAlfa(skin.acento, 0.18f) else skin.panel, 12f, context)
        }
        val linea = fila(LinearLayout(tarjeta.context), 8).apply {
            addView(columna(LinearLayout(context), 1).apply {
                addView(texto(context, c.nombre, 16f, skin.tinta, Typeface.BOLD))
                addView(texto(context, c.notas.joinToString(" ") { Piano.nombres[it] },
                    12f, skin.tenue, todas = true))
                c.relativa?.let { addView(texto(context, it, 11f, skin.tenue)) }
            }, lp(0, WRAP, 1f))
            addView(fila(LinearLayout(context), 4).apply {
                background = caja(conAlfa(skin.tinta, 0.08f), 0f, context, pildora = true)
                addView(icono(context, "play.fill", skin.tinta, 14), FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER))
                addView(texto(context, "Play", 12f, skin.tinta, Typeface.BOLD)); setPadding(dp(10), 0, dp(12), 0)
                // Plays from inicio + 12, one octave above the keyboard's lowest note; 48 gives
                // 60.
                alApretar { BuscadorEscala.oir(c, inicio + 12) }
            }, lp(WRAP, dp(32)))
        }
        tarjeta.addView(linea)
        if (sel) {
            tarjeta.addView(etiqueta(context, "Use as the guide in Keys", "pianokeys") {
                // Hands the result's root and scale to the Keys settings.
                Sampler.cambiarTeclas { it.raiz = c.raiz; it.escala = c.escala }
                aviso(tarjeta.context, "Done: Keys marks ${c.nombre} on the piano.")
            }, lp(WRAP, tarjeta.dp(30)))
        }
        tarjeta.alApretar {
            // Tapping the selected card again deselects it; tapping another card moves the
            // selection to it.
            escogida = if (sel) null else c
            pintar()
        }
        return tarjeta
    }
}
