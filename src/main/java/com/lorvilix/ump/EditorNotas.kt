/*
 * Builds a dialog for editing one pad's notes: a header row, a mode selector, a bar of
 * bar/grid/octave controls, the RollNotas view and a help line. abrirEditorNotas lays out these
 * containers once, registers two Sampler listeners and calls pintar. pintar empties and refills
 * the header, modes and bar from the current Sampler state and from the roll's fields (modo,
 * compas, rejilla, arriba). Most controls change a roll field and then call pintar again. The
 * listeners are removed when the dialog closes.
 */
package com.lorvilix.ump

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/// Abre el editor de notas (piano roll) de un pad. No hace nada si el pad no suena.
fun abrirEditorNotas(ctx: Context, pad: Int) {
    if (!Sampler.pad(pad).suena) return
    val skin = Tema.actual
    val roll = RollNotas(ctx, pad)

    // The dialog is only created after pintar has run, so pintar receives the lambda { d }; it
    // reads d only when Done is tapped, once pantalla has assigned it.
    lateinit var d: Dialog

    val raiz = columna(LinearLayout(ctx), 10)
    raiz.setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
    val cabecera = fila(LinearLayout(ctx), 8)
    val modos = LinearLayout(ctx)
    val barra = fila(LinearLayout(ctx), 8)
    val ayuda = texto(ctx, "", 11f, skin.tenue).apply { isSingleLine = false }
    raiz.addView(cabecera, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    raiz.addView(modos, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    raiz.addView(barra, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 30)))
    raiz.addView(roll, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))   // el piano roll se lleva lo que sobre
    raiz.addView(ayuda, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    // Repinta todo el editor cuando cambia el sampler, y solo el roll cuando se mueve el cabezal.
    val oyente = { pintar(ctx, skin, pad, cabecera, modos, roll, barra, ayuda) { d } }
    // The playhead position argument is ignored; a playhead move only redraws the roll and does
    // not rebuild the controls.
    val cab = { _: Double -> roll.invalidate() }
    Sampler.oyentes.add(oyente)
    Sampler.oyentesCabezal.add(cab)
    // This first paint fills the containers before the dialog is shown.
    pintar(ctx, skin, pad, cabecera, modos, roll, barra, ayuda) { d }

    // Al cerrar la pantalla se quitan los oyentes.
    d = pantalla(ctx, raiz) {
        Sampler.oyentes.remove(oyente)
        Sampler.oyentesCabezal.remove(cab)
    }
}

/**
 * Rebuilds the header, the mode selector and the bar, and sets the help text. The sampler listener
 * calls it, and so do the mode, bar and grid choices. Each container is emptied with
 * removeAllViews first, so repeated calls do not stack duplicate views.
 */
private fun pintar(
    ctx: Context,
    skin: Skin,
    pad: Int,
    cabecera: LinearLayout,
    modos: LinearLayout,
    roll: RollNotas,
    barra: LinearLayout,
    ayuda: TextView,
    dlg: () -> Dialog,
) {
    val p = Sampler.pad(pad)
    cabecera.removeAllViews()
    cabecera.addView(View(ctx).apply { background = caja(skin.pad(p.color), 0f, ctx, fill = true) },
        lp(dp(ctx, 12), dp(ctx, 12)))
    val txt = columna(LinearLayout(ctx))
    txt.addView(texto(ctx, "Notes · ${Proyecto.nombrePad(pad)}", 17f, skin.tinta, Typeface.BOLD))
    // A pad with an empty name is shown as "Pad".
    txt.addView(texto(ctx, "${p.nombre.ifEmpty { "Pad" }} · ${Sampler.patron.nombre}", 12f, skin.tenue)
        .apply { ellipsize = TextUtils.TruncateAt.END })
    cabecera.addView(txt, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    cabecera.addView(etiqueta(ctx, "Undo", "arrow.uturn.backward", enabled = Sampler.puedeDeshacer) {
        Sampler.deshacerUltimo()
    }, lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 30)))
    cabecera.addView(etiqueta(ctx, "More", "ellipsis") { v ->
        val acciones = listOf<Pair<String, () -> Unit>>(
            "Snap all to the grid" to { roll.cuadrar() },
            "Remove the nudges (all on time)" to {
                // The per-note edits run between a single empezarCambio and terminarCambio pair
                // rather than one pair per note.
                Sampler.empezarCambio()
                // An offset of 0.0 puts each note back on time; in Timing mode one point equals
                // one millisecond.
                for (n in Sampler.notasDe(pad)) Sampler.msNota(n.index, 0.0)
                Sampler.terminarCambio()
            },
            "All at the same volume (85 %)" to {
                Sampler.empezarCambio()
                for (n in Sampler.notasDe(pad)) Sampler.velNota(n.index, 0.85)
                Sampler.terminarCambio()
            },
            "Remove the lengths (play until the next)" to {
                Sampler.empezarCambio()
                // A null length makes the note play until the next one, as the menu label says.
                for (n in Sampler.notasDe(pad)) Sampler.largoNota(n.index, null)
                Sampler.terminarCambio()
            },
            "Delete all of this pad's notes" to { Sampler.borrarPadDelPatron(pad) },
        )
        menu(v, acciones)
    }, lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 30)))
    cabecera.addView(texto(ctx, "Done", 16f, skin.acento, Typeface.BOLD).apply {
        setPadding(dp(ctx, 8), 0, 0, 0)
        alApretar(this) { dlg().dismiss() }
    })

    modos.removeAllViews()
    modos.addView(
        segmentado(ctx, listOf("Notes", "Timing", "Volume"), roll.modo) {
            // Repainting updates the selected segment and the help text for the new mode.
            roll.modo = it; pintar(ctx, skin, pad, cabecera, modos, roll, barra, ayuda, dlg)
        },
        lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 32)))

    // ── barra: compases, rejilla y desplazamiento de octava ──
    barra.removeAllViews()
    val total = Sampler.patron.compases
    if (roll.compas >= total) roll.compas = 0                    // el patrón tiene menos compases
    // Bar controls appear only for patterns longer than one bar. For example, with 4 bars and
    // compas 0, the label reads "Bar 1/4" and Prev is disabled.
    if (total > 1) {
        val textoCompas = "Bar ${roll.compas + 1}/$total"
        barra.addView(etiqueta(ctx, textoCompas, "square.split.2x1") { v ->
            menu(v, (0 until total).map { k -> "Bar ${k + 1}" to {
                roll.compas = k; pintar(ctx, skin, pad, cabecera, modos, roll, barra, ayuda, dlg)
            } })
        }, lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 30)))
        barra.addView(etiqueta(ctx, "Prev", "chevron.left", enabled = roll.compas > 0) {
            roll.compas = maxOf(0, roll.compas - 1); pintar(ctx, skin, pad, cabecera, modos, roll, barra, ayuda, dlg)
        }, lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 30)))
        barra.addView(etiqueta(ctx, "Next", "chevron.right", enabled = roll.compas < total - 1) {
            roll.compas = minOf(total - 1, roll.compas + 1); pintar(ctx, skin, pad, cabecera, modos, roll, barra, ayuda, dlg)
        }, lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 30)))
    }
    // Any value other than 0.5 or 0.25 is labelled "1/32"; the menu below sets 0.125 for that
    // choice.
    val rejilla = when (roll.rejilla) { 0.5 -> "1/8"; 0.25 -> "1/16"; else -> "1/32" }
    barra.addView(etiqueta(ctx, rejilla, "grid") { v ->
        menu(v, listOf(
            "1/8" to { roll.rejilla = 0.5; pintar(ctx, skin, pad, cabecera, modos, roll, barra, ayuda, dlg) },
            "1/16" to { roll.rejilla = 0.25; pintar(ctx, skin, pad, cabecera, modos, roll, barra, ayuda, dlg) },
            "1/32" to { roll.rejilla = 0.125; pintar(ctx, skin, pad, cabecera, modos, roll, barra, ayuda, dlg) },
        ))
    }, lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 30)))
    // A zero-width view with weight 1 takes up the spare width and pushes Up and Down to the right
    // end.
    barra.addView(View(ctx), lp(0, 1, 1f))
    // Sube o baja la vista del roll una octava.
    barra.addView(etiqueta(ctx, "Up", "chevron.up") { roll.arriba = (roll.arriba ?: 12) + 12; roll.invalidate() },
        lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 30)))
    barra.addView(etiqueta(ctx, "Down", "chevron.down") { roll.arriba = (roll.arriba ?: 12) - 12; roll.invalidate() },
        lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 30)))

    // Modo 0 is Notes and 1 is Timing; any other value gets the Volume help text.
    ayuda.text = when (roll.modo) {
        0 -> "Tap a gap to add a note; drag it to change its pitch or place; the right edge makes it longer. Tapping a note removes it."
        1 -> "Drag a note left (earlier) or right (later), 1 point = 1 ms. Double tap puts it back on time."
        else -> "Drag a note up (louder) or down (softer). Double tap sets it to 85 %."
    }
    // The roll is redrawn so it uses the current compas, rejilla and modo.
    roll.invalidate()
}
