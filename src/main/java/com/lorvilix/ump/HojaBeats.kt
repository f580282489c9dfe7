/*
 * Builds a bottom sheet listing the currently open beat and the other saved beats, with actions to
 * copy, start, open, duplicate, rename or delete them. One repaint lambda clears and rebuilds the
 * whole column from Sampler state. That lambda is registered in Sampler's listener list while the
 * sheet is showing and removed when it is dismissed. The open beat is saved before the first
 * paint.
 */
package com.lorvilix.ump

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.text.format.DateUtils
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * Gestión de beats: ver, crear, abrir, duplicar, renombrar y borrar.
 * El beat abierto siempre se autoguarda mientras se trabaja; "copia"
 * congela el estado actual con un nombre nuevo y conserva el origen tal
 * cual se dejó.
 */
fun abrirMisBeats(ctx: Context) {
    val k = Tema.actual; val s = Sampler
    val col = LinearLayout(ctx).columna(8)
    // Both are lateinit because the row and button closures capture them before they are assigned;
    // d is only read once a click happens, after the sheet exists.
    lateinit var d: Dialog
    lateinit var pintar: () -> Unit
    // refrescar cuando el sampler avisa de un cambio
    val oyente: () -> Unit = { pintar() }

    fun titulo(t: String) = texto(ctx, t.uppercase(), 11f, k.tenue, Typeface.BOLD)

    // bpm, pads que suenan y cuándo se guardó
    fun detalle(n: String): String {
        // A beat that fails to load gets an empty subtitle instead of aborting the row.
        val p = s.almacen.cargar(n) ?: return ""
        // Whole tempos drop the decimals (120.0 gives "120"); fractional ones go through %g, so
        // 92.5 keeps six significant digits.
        val bpm = if (p.bpm % 1.0 == 0.0) p.bpm.toInt().toString() else "%g".format(p.bpm)
        val pads = p.pads.count { it.suena }
        // Plural only when the count differs from one: 1 gives "1 pad", 0 or 3 give "pads".
        var t = "$bpm BPM · $pads pad" + (if (pads != 1) "s" else "")
        val f = s.almacen.fecha(n)
        // A non-positive timestamp means no save date is known, so the relative time is omitted;
        // otherwise it is shown with minute resolution.
        if (f > 0L)
            t += " · " + DateUtils.getRelativeTimeSpanString(f, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        return t
    }

    fun fila(n: String, abierto: Boolean) = LinearLayout(ctx).fila(12).apply {
        setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
        background = caja(k.fondo, 10f, ctx)
        addView(icono(ctx, "waveform", if (abierto) k.acento else k.tenue, 22, abierto))
        addView(LinearLayout(ctx).columna(2).apply {
            addView(texto(ctx, n, 16f, k.tinta, Typeface.BOLD).apply { ellipsize = TextUtils.TruncateAt.END })
            addView(texto(ctx, detalle(n), 12f, k.tenue))
        }, lp(0, WRAP, 1f))
    }

    fun boton(txt: String, ic: String, alTocar: () -> Unit) = LinearLayout(ctx).fila(10).apply {
        setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
        background = caja(k.fondo, 10f, ctx)
        addView(icono(ctx, ic, k.acento, 16))
        addView(texto(ctx, txt, 15f, k.acento), lp(0, WRAP, 1f))
        alApretar(alTocar)
    }

    fun renombrar(nombre: String) {
        // The entered text is passed as the new name for that beat.
        pedirTexto(ctx, "Beat name", nombre, "Change") { s.renombrarOtro(nombre, it) }
    }

    fun borrar(nombre: String) {
        confirmar(ctx, "Delete «$nombre» with all its samples?", "Delete") { s.borrarOtro(nombre) }
    }

    fun abrir(nombre: String) {
        s.abrirBeat(nombre)
        d.dismiss()
    }

    pintar = {
        col.removeAllViews()

        // ── el que tengo abierto
        col.addView(titulo("Open"))
        col.addView(fila(s.proyecto.nombre, true), lp(MATCH, WRAP))

        // ── crear / guardar copia
        col.addView(boton("Save a copy of this beat", "plus.square.on.square") {
            // Unlike starting a new beat, copying leaves the sheet open.
            s.guardarCopia()
        }, lp(MATCH, WRAP))
        col.addView(boton("Start a new beat", "plus") { s.nuevoBeat(); d.dismiss() },
            lp(MATCH, WRAP))
        col.addView(texto(ctx, "Everything saves by itself while you work. If you like how " +
            "it sounds and want to try something else, save a copy: the copy stays " +
            "as it is and you keep working on this one.", 12f, k.tenue).apply { setSingleLine(false) })

        // ── el resto de la caja
        val otros = s.beats().filter { it != s.proyecto.nombre }
        col.addView(titulo("My beats (${otros.size})"))
        if (otros.isEmpty())
            col.addView(texto(ctx, "No other beats yet.", 15f, k.tenue))
        otros.forEach { nombre ->
            col.addView(fila(nombre, false).apply {
                alApretar { abrir(nombre) }
                setOnLongClickListener {
                    menu(listOf(
                        "Open"   to { abrir(nombre) },
                        "Duplicate" to { s.duplicarBeat(nombre) },
                        "Rename" to { renombrar(nombre) },
                        "Delete" to { borrar(nombre) }))
                    // Returning true consumes the long press, so the tap handler does not also
                    // open the beat.
                    true
                }
            }, lp(MATCH, WRAP))
        }
    }
    // Saving first means detalle reads the open beat's latest bpm and pads from storage.
    s.guardar()
    pintar()
    s.oyentes.add(oyente)
    d = hoja(ctx, "My beats", ScrollView(ctx).apply { addView(col) }, null) { }
    // Unregistering here keeps Sampler from repainting a closed sheet.
    d.setOnDismissListener { s.oyentes.remove(oyente) }
}
