/*
 * Builds the sampler's effect dialogs: the chain editor for the output, a group or a pad, the
 * catalog picker, the knob sheet of one plugin, and a floating performance board. abrirEfectos
 * keeps the chosen destination in a local variable and rebuilds its whole view through pintar.
 * Rows from filaEfecto and the picker from escogerEfecto change the chain through Efectos, save
 * with Sampler.guardar, then call back so pintar runs again. abrirPlugin shows each parameter on a
 * 0..1 slider through norm and valorDe and writes new values straight into e.valores. abrirPerf
 * tracks its board in ventanaPerf, so calling it while the board is showing closes the board
 * instead.
 */
package com.lorvilix.ump

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.ln
import kotlin.math.roundToInt

// ── Hoja de efectos ─────
//
// La cadena de efectos de la salida, de un grupo o de un pad: cada fila se prende/apaga,
// se reordena, se abre (sus perillas) o se borra.

private fun avisarCambio() {
    // Runs the single Sampler.alCambiar callback if set, then each listener. The loop iterates
    // over a toList copy, so a listener that adds or removes listeners does not disturb it.
    Sampler.alCambiar?.invoke()
    for (oyente in Sampler.oyentes.toList()) oyente()
}

/**
 * Groups are numbered from 1, so the name is looked up at index g - 1, with "G<g>" as the fallback
 * when the list is shorter. A pad gets " · name" only when its name is non-empty.
 */
private fun nombreDestino(d: DestinoFX): String = when (d) {
    DestinoFX.Salida -> "Output (everything)"
    is DestinoFX.Pad -> Proyecto.nombrePad(d.i) +
        Sampler.pad(d.i).nombre.let { if (it.isEmpty()) "" else " · $it" }
    is DestinoFX.Grupo -> "Group " + (Sampler.proyecto.grupos.getOrNull(d.g - 1)?.nombre
        ?: "G${d.g}")
}

fun abrirEfectos(ctx: Context, destino: DestinoFX) {
    // This is lateinit because the Done handler refers to the dialog before pantalla returns it.
    // It is assigned at the end, before any tap can happen.
    lateinit var d: Dialog
    // The destination menu reassigns this and pintar reads it again, so the same dialog can switch
    // to another chain.
    var dest = destino
    val skin = Tema.actual
    val raiz = columna(LinearLayout(ctx), 10).apply { setPadding(ctx.dp(14), ctx.dp(10), ctx.dp(14), ctx.dp(10)) }
    val barra = fila(LinearLayout(ctx), gap = 8)
    val lista = columna(LinearLayout(ctx), 8)
    val pie = ctx.texto("", 11f, skin.tenue).apply { isSingleLine = false }
    // Marca los destinos que ya tienen efectos.
    fun marcaFx(x: DestinoFX): String {
        // For example, 2 active effects gives "  · FX2" and none gives an empty string.
        val n = Efectos.activos(x)
        return if (n > 0) "  · FX$n" else ""
    }
    // Clears and refills the bar, the list and the footer from the current chain of dest. Every
    // change made in the dialog ends by calling it.
    fun pintar() {
        val cadena = Efectos.cadena(dest)
        barra.removeAllViews()
        barra.addView(ctx.texto("Effects", 17f, skin.tinta, Typeface.BOLD), lp(0, WRAP, 1f))
        barra.addView(etiqueta(ctx, nombreDestino(dest), "chevron.up.chevron.down") { v ->
            // ¿A dónde van los efectos?
            val ops = mutableListOf<Pair<String, () -> Unit>>()
            ops += "Output (everything)" + marcaFx(DestinoFX.Salida) to {
                dest = DestinoFX.Salida; pintar()
            }
            // Every group from 1 to N_GRUPOS is offered, with or without effects.
            for (g in 1..Proyecto.N_GRUPOS) {
                val x = DestinoFX.Grupo(g)
                ops += nombreDestino(x) + marcaFx(x) to { dest = x; pintar() }
            }
            // Solo los pads que tienen efectos y el seleccionado.
            for (i in (Efectos.porPad.keys + Sampler.seleccionado).toSortedSet()) {
                val x = DestinoFX.Pad(i)
                ops += "Pad " + nombreDestino(x) + marcaFx(x) to { dest = x; pintar() }
            }
            menu(v, ops)
        }, lp(WRAP, ctx.dp(30)))
        barra.addView(ctx.texto("Done", 16f, skin.acento, Typeface.BOLD).also {
            it.setPadding(ctx.dp(8), 0, 0, 0); alApretar(it) { d.dismiss() }
        })

        lista.removeAllViews()
        if (cadena.isEmpty()) {
            val vacioTxt = when (dest) {
                DestinoFX.Salida -> "No effects. The sampler sounds clean."
                is DestinoFX.Grupo -> "This group has no effects. Its pads sound clean and go through the output's effects."
                is DestinoFX.Pad -> "This pad has no effects of its own. It sounds clean and goes through the output's effects."
            }
            lista.addView(ctx.texto(vacioTxt, 13f, skin.tenue).apply { isSingleLine = false })
        }
        // Each row gets its index and the chain size so it can set up its Up and Down buttons.
        cadena.forEachIndexed { i, e -> lista.addView(filaEfecto(ctx, e, i, cadena.size, dest) { pintar() }, lp(MATCH, WRAP)) }
        // The add button appears only while the chain is shorter than Efectos.MAXIMO.
        if (cadena.size < Efectos.MAXIMO) {
            val dondeEf = when (dest) {
                DestinoFX.Salida -> "the output"
                is DestinoFX.Grupo -> "this group"
                is DestinoFX.Pad -> "this pad"
            }
            lista.addView(etiqueta(ctx, "Add effect to $dondeEf", "plus") {
                escogerEfecto(ctx, dest) { pintar() }
            }, lp(WRAP, ctx.dp(36)))
        }
        pie.text = when (dest) {
            DestinoFX.Salida -> "Everything the sampler plays goes through these effects, top to bottom. " +
                "They're saved with the beat, with their knobs."
            is DestinoFX.Grupo -> "This group's pads go through these effects together, then through the output's. " +
                "A pad with its own effects uses those instead of the group's."
            is DestinoFX.Pad -> "Only this pad goes through these effects (its own channel), then through the output's. " +
                "Up to 4 pads can have their own effects. If you move or duplicate the pad, its effects go with it."
        }
    }

    raiz.addView(barra, lp(MATCH, WRAP))
    raiz.addView(ScrollView(ctx).apply { addView(lista, FrameLayout.LayoutParams(MATCH, WRAP)) }, lp(MATCH, 0, 1f))
    raiz.addView(pie, lp(MATCH, WRAP))
    pintar()
    // The close callback saves and notifies listeners once. Row actions save on their own but do
    // not call avisarCambio.
    d = pantalla(ctx, raiz) { Sampler.guardar(); avisarCambio() }
}

// ── Sacar un efecto del catálogo ──

private fun escogerEfecto(ctx: Context, dest: DestinoFX, listo: () -> Unit) {
    val skin = Tema.actual
    val l = columna(LinearLayout(ctx), 10)
    lateinit var h: Dialog
    // Each catalog entry becomes one tappable card with name, type and a two-line summary.
    for (p in PluginsUMP.catalogo) {
        val tarjeta = columna(LinearLayout(ctx), 2)
        tarjeta.addView(fila(LinearLayout(ctx), gap = 8).apply {
            addView(ctx.texto(p.nombre, 15f, skin.tinta, Typeface.BOLD))
            addView(ctx.texto(p.tipo, 11f, skin.acento, Typeface.BOLD))
        })
        tarjeta.addView(ctx.texto(p.resumen, 11f, skin.tenue).apply { isSingleLine = false; maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
        alApretar(tarjeta) {
            // añadir returns null on success or a message on failure. A failure is shown with
            // aviso and nothing is saved, but in both cases the sheet closes and listo repaints
            // the chain.
            val falla = Efectos.añadir(p, dest)
            if (falla != null) aviso(ctx, falla) else { Sampler.guardar(); avisarCambio() }
            h.dismiss(); listo()
        }
        l.addView(tarjeta, lp(MATCH, WRAP))
    }
    l.addView(ctx.texto("Built into the app: nothing to install, and they sound the same when you export.",
        11f, skin.tenue).apply { isSingleLine = false })
    // h is assigned after the loop; the card handlers only run once the sheet is showing.
    h = hoja(ctx, "Add effect", ScrollView(ctx).apply { addView(l) }, null) {}
}

// ── Fila de efecto (on/off, reordenar, abrir, borrar) ──

private fun filaEfecto(ctx: Context, e: EfectoFX, i: Int, total: Int, dest: DestinoFX, repintar: () -> Unit): View {
    val skin = Tema.actual
    // Without a definition, the row shows the brand and a bypass note, gets no ON/OFF or Open
    // button, and its name stays dimmed. Only reordering and Remove stay available.
    val ump = e.def != null
    // Los botones, con su palabra, van en un segundo renglón: en uno solo no dejan lugar al nombre.
    val botones = fila(LinearLayout(ctx), gap = 8).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    val arriba = fila(LinearLayout(ctx), gap = 8).apply {
        if (ump) addView(ctx.texto(if (e.activo) "ON" else "OFF", 11f,
            if (e.activo) skin.tintaAcento else skin.tinta, Typeface.BOLD).also {
            it.gravity = Gravity.CENTER
            it.background = caja(if (e.activo) skin.acento else conAlfa(skin.tinta, 0.1f), 0f, ctx, null, 0f, true)
            alApretar(it) { Efectos.alternar(e); Sampler.guardar(); repintar() }
        }, lp(ctx.dp(44), ctx.dp(30)))
        addView(columna(LinearLayout(ctx), 2).apply {
            addView(ctx.texto(e.nombre, 15f, skin.tinta, Typeface.BOLD).apply {
                // The name is at full opacity only for an active UMP effect; otherwise it drops to
                // 0.5.
                alpha = if (ump && e.activo) 1f else 0.5f
                ellipsize = TextUtils.TruncateAt.END
            })
            addView(ctx.texto(
                if (ump) "UMP · ${e.def!!.tipo}" else "${e.marca} · Not available on Android (bypassed)",
                11f, skin.tenue
            ).also { it.ellipsize = TextUtils.TruncateAt.END })
            if (ump) alApretar(this) { abrirPlugin(ctx, e) }
        }, lp(0, WRAP, 1f))
        // Reordenar: subir/bajar en la cadena
        if (total > 1) {
            botones.addView(etiqueta(ctx, "Up", "chevron.up", i > 0) {
                Efectos.mover(dest, i, i - 1); Sampler.guardar(); repintar()
            }, lp(WRAP, ctx.dp(30)))
            botones.addView(etiqueta(ctx, "Down", "chevron.down", i < total - 1) {
                Efectos.mover(dest, i, i + 1); Sampler.guardar(); repintar()
            }, lp(WRAP, ctx.dp(30)))
        }
        if (ump) botones.addView(etiqueta(ctx, "Open", "slider.vertical.3") { abrirPlugin(ctx, e) }, lp(WRAP, ctx.dp(30)))
        botones.addView(etiqueta(ctx, "Remove", "trash") {
            Efectos.quitar(e); Sampler.guardar(); repintar()
        }.also { it.contentDescription = "Remove ${e.nombre}" }, lp(WRAP, ctx.dp(30)))
    }
    // Stacks the info line and the button line inside one rounded card.
    return columna(LinearLayout(ctx), 8).apply {
        background = caja(conAlfa(skin.tinta, 0.06f), 12f, ctx)
        setPadding(ctx.dp(10), ctx.dp(8), ctx.dp(8), ctx.dp(8))
        addView(arriba); addView(botones)
    }
}

// ── Formato de valor ──────────────────────

fun textoParam(p: ParamUMP, x: Float): String = when (p.unidad) {
    // The plus sign appears only above 0.05, so 0.04 shows "0.0 dB" and -3 shows "-3.0 dB".
    UnidadUMP.DB -> (if (x > 0.05f) "+" else "") + "%.1f dB".format(x)
    UnidadUMP.HZ -> when {
        // "Off" en los extremos de los filtros.
        p.nombre == "High-pass" && x <= p.min + 0.5f -> "Off"
        p.nombre == "Low-pass" && x >= p.max - 100 -> "Off"
        p.nombre == "Protect lows" && x <= 25f -> "Off"
        // For example, 2500 shows "2.5 kHz" and 440 shows "440 Hz".
        x >= 1000 -> "%.1f kHz".format(x / 1000)
        else -> "%.0f Hz".format(x)
    }
    // Values under one millisecond switch to microseconds, so 0.25 shows "250 µs".
    UnidadUMP.MS -> if (x < 1f) "%.0f µs".format(x * 1000) else "%.0f ms".format(x)
    // One decimal under 10 seconds and none from there up: 2.5 shows "2.5 s" and 12 shows "12 s".
    UnidadUMP.S -> "%.${if (x < 10f) 1 else 0}f s".format(x)
    UnidadUMP.PCT -> "%.0f %%".format(x)
    UnidadUMP.Q -> "%.1f".format(x)
    // The value is rounded to an option index; an index outside the options gives an empty string.
    UnidadUMP.LISTA -> p.opciones.getOrElse(x.roundToInt()) { "" }
    UnidadUMP.ONOFF -> if (x > 0.5f) "On" else "Off"
}

/**
 * Maps a value to 0..1, logarithmically when p.log is set and min is above zero. With min 20 and
 * max 20000, 632.5 gives ln(31.6)/ln(1000) ≈ 0.5. The result is not clamped, so a value outside
 * the range falls outside 0..1.
 */
private fun norm(p: ParamUMP, v: Float): Double = if (p.log && p.min > 0) {
    ln(v / p.min).toDouble() / ln(p.max / p.min)
} else ((v - p.min) / (p.max - p.min)).toDouble()

/**
 * Inverse of norm, with n clamped first. With the same log range, 0.5 gives 20 · 1000^0.5 ≈ 632.5;
 * a linear 0..100 range turns 0.25 into 25.
 */
private fun valorDe(p: ParamUMP, n: Double): Float {
    val x = n.coerceIn(0.0, 1.0)
    return (if (p.log && p.min > 0) p.min * Math.pow((p.max / p.min).toDouble(), x)
    else p.min + (p.max - p.min) * x).toFloat()
}

// ── Hoja de un plugin UMP: perillas por secciones ─

fun abrirPlugin(ctx: Context, e: EfectoFX) {
    // Effects without a definition open nothing.
    val def = e.def ?: return
    lateinit var d: Dialog
    val skin = Tema.actual
    val raiz = columna(LinearLayout(ctx), 14).apply { setPadding(ctx.dp(16), ctx.dp(12), ctx.dp(16), ctx.dp(16)) }
    // Secciones: las declaradas, o en lotes de 5 bandas
    val secciones: List<Pair<String, List<Int>>> =
        if (def.secciones.isNotEmpty()) def.secciones
        else def.params.indices.chunked(5).mapIndexed { b, l -> (if (l.size == 5) "Band " + (b + 1) else "Output") to l }

    // Rebuilds the whole sheet from e.valores. Segmented choices, switches and reset call it;
    // sliders only update their own value label.
    fun reconstruir() {
        raiz.removeAllViews()
        raiz.addView(fila(LinearLayout(ctx), gap = 8).apply {
            addView(columna(LinearLayout(ctx), 2).apply {
                addView(ctx.texto(def.nombre, 26f, skin.tinta, Typeface.BOLD))
                addView(ctx.texto("UMP · ${def.tipo}", 12f, skin.acento, Typeface.BOLD))
            }, lp(0, WRAP, 1f))
            // The meter appears only when the definition declares one, and it is fed the effect's
            // dsp.
            def.medidor?.let { addView(Aguja(ctx, it, e.dsp!!), lp(ctx.dp(120), ctx.dp(26))) }
            addView(ctx.texto("Done", 16f, skin.acento, Typeface.BOLD).also {
                it.setPadding(ctx.dp(8), 0, 0, 0)
                alApretar(it) { d.dismiss() }
            })
        }, lp(MATCH, WRAP))
        raiz.addView(ctx.texto(def.resumen, 12f, skin.tenue).apply { isSingleLine = false }, lp(MATCH, WRAP))

        // Sections are the declared ones, or else the parameter indices in chunks of 5. Full
        // chunks are named Band 1, Band 2, and so on, and a shorter last chunk is named Output.
        // With 12 parameters: Band 1 (0–4), Band 2 (5–9), Output (10–11).
        for ((tit, idx) in secciones) {
            val seccion = columna(LinearLayout(ctx), 10).apply {
                background = caja(conAlfa(skin.tinta, 0.06f), 14f, ctx)
                setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(12))
            }
            seccion.addView(ctx.texto(tit.uppercase(), 10f, skin.tenue, Typeface.BOLD).also { it.letterSpacing = 0.1f })
            // Selectores enumerados como grupo segmentado
            for (i in idx.filter { def.params[it].unidad == UnidadUMP.LISTA }) {
                val par = def.params[i]
                seccion.addView(filaAjuste(ctx, par.nombre,
                    segmentado(ctx, par.opciones, e.valores[i].roundToInt(), 30) { nuevo ->
                        e.valores[i] = nuevo.toFloat(); reconstruir()
                    }), lp(MATCH, WRAP))
            }
            // El resto: deslizador + valor
            for (i in idx.filter { def.params[it].unidad != UnidadUMP.LISTA && def.params[it].unidad != UnidadUMP.ONOFF }) {
                val p = def.params[i]
                val valorTxt = ctx.texto(textoParam(p, e.valores[i]), 11f, skin.tenue, Typeface.NORMAL, true).apply { gravity = Gravity.END }
                seccion.addView(fila(LinearLayout(ctx), gap = 8).apply {
                    addView(ctx.texto(p.nombre, 12f, skin.tinta, Typeface.BOLD), lp(ctx.dp(84), WRAP))
                    // The slider reports a normalized n; valorDe turns it back into the
                    // parameter's units before storing and labelling it.
                    addView(deslizador(ctx, norm(p, e.valores[i]), 0.0, 1.0) { n ->
                        e.valores[i] = valorDe(p, n); valorTxt.text = textoParam(p, e.valores[i])
                    }, lp(0, WRAP, 1f))
                    addView(valorTxt, lp(ctx.dp(64), WRAP))
                }, lp(MATCH, WRAP))
            }
            // on/off
            val si = idx.filter { def.params[it].unidad == UnidadUMP.ONOFF }
            if (si.isNotEmpty()) seccion.addView(fila(LinearLayout(ctx), gap = 8).apply {
                for (i in si) {
                    val on = e.valores[i] > 0.5f
                    addView(ctx.texto(def.params[i].nombre, 12f, if (on) skin.tintaAcento else skin.tinta, Typeface.BOLD).also {
                        it.gravity = Gravity.CENTER; it.setPadding(ctx.dp(12), 0, ctx.dp(12), 0)
                        it.background = caja(if (on) skin.acento else conAlfa(skin.tinta, 0.08f), 10f, ctx)
                        // on is captured when the chip is built. The tap writes the opposite value
                        // and rebuilds, so the next tap sees the new state.
                        alApretar(it) { e.valores[i] = if (on) 0f else 1f; reconstruir() }
                    }, lp(WRAP, ctx.dp(34)))
                }
            }, lp(MATCH, WRAP))
            raiz.addView(seccion, lp(MATCH, WRAP))
        }
        raiz.addView(etiqueta(ctx, "Reset to defaults", "arrow.uturn.backward") {
            // Writes each parameter's p.def at its own index, then rebuilds.
            def.params.forEachIndexed { i, p -> e.valores[i] = p.def }; reconstruir()
        }, lp(WRAP, ctx.dp(32)))
    }

    reconstruir()
    // Closing the sheet saves the beat; it does not call avisarCambio.
    d = pantalla(ctx, ScrollView(ctx).apply { addView(raiz) }) { Sampler.guardar() }
}

// Tablero de performance: ventana flotante que queda abierta sobre el sampler.
// Al cerrarla se sueltan todos los pads.
private var ventanaPerf: Dialog? = null

fun abrirPerf(ctx: Context) {
    ventanaPerf?.let { if (it.isShowing) { it.dismiss(); return } }   // si ya está abierta, la cierra
    val skin = Tema.actual
    val d = Dialog(ctx)
    d.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val tablero = VistaPerf(ctx)
    val hold = ctx.texto("HOLD", 12f, skin.tinta, Typeface.BOLD).also { it.gravity = Gravity.CENTER
        it.setPadding(ctx.dp(12), 0, ctx.dp(12), 0) }
    fun pintarHold() {
        hold.setTextColor(if (tablero.hold) Color.BLACK else skin.tinta)
        hold.background = caja(if (tablero.hold) skin.acento else conAlfa(skin.tinta, 0.1f), 0f, ctx, null, 0f, true)
    }
    // Turning HOLD off also releases every pad through soltarTodo.
    alApretar(hold) { tablero.hold = !tablero.hold; if (!tablero.hold) tablero.soltarTodo(); pintarHold() }
    pintarHold()

    // Barra de arrastre + CERRAR
    val barra = fila(LinearLayout(ctx), gap = 10)
    barra.addView(View(ctx).apply {
        background = caja(conAlfa(skin.tinta, 0.35f), 0f, ctx, null, 0f, true)
    }, lp(ctx.dp(34), ctx.dp(5)))
    barra.addView(ctx.texto("Performance", 14f, skin.tinta, Typeface.BOLD), lp(0, WRAP, 1f))
    barra.addView(hold, lp(WRAP, ctx.dp(30)))
    barra.addView(LinearLayout(ctx).apply {
        gravity = Gravity.CENTER; background = caja(conAlfa(skin.tinta, 0.1f), 0f, ctx, null, 0f, true)
        addView(icono(ctx, "xmark", skin.tinta, 14, true))
        addView(ctx.texto("Close", 13f, skin.tinta, Typeface.BOLD).apply { setPadding(ctx.dp(4), 0, 0, 0) }); setPadding(ctx.dp(10), 0, ctx.dp(12), 0)
        contentDescription = "Close"
        alApretar(this) { d.dismiss() }
    }, lp(WRAP, ctx.dp(30)))

    // Arrastrar la barra mueve la ventana.
    var x0 = 0f; var y0 = 0f
    // Records the raw touch point on down and applies each move's delta to the window. With bottom
    // gravity, y counts up from the bottom edge, so a 30 px drag downward lowers y by 30.
    // Returning true consumes the gesture.
    barra.setOnTouchListener { _, ev ->
        val w = d.window ?: return@setOnTouchListener false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { x0 = ev.rawX; y0 = ev.rawY }
            MotionEvent.ACTION_MOVE -> {
                val a = w.attributes
                a.x += (ev.rawX - x0).toInt(); a.y -= (ev.rawY - y0).toInt()
                w.attributes = a; x0 = ev.rawX; y0 = ev.rawY
            }
        }
        true
    }

    val raiz = columna(LinearLayout(ctx), 8).apply {
        background = caja(skin.panel, 18f, ctx, conAlfa(skin.tinta, 0.15f))
        setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(12))
        addView(barra, lp(MATCH, WRAP))
        addView(tablero, lp(MATCH, ctx.dp(176)))
    }
    d.setContentView(raiz)
    d.setCanceledOnTouchOutside(false)   // un toque afuera no la cierra
    d.window?.apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)   // no oscurece lo de atrás
        addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) // los toques por fuera van a la ventana de atrás
        setGravity(Gravity.BOTTOM)
        // Width is the screen minus 20 dp, capped at 520 dp. On a 1080 px screen at density 3,
        // that is min(1020, 1560) = 1020 px.
        setLayout(Math.min(ctx.resources.displayMetrics.widthPixels - ctx.dp(20), ctx.dp(520)), WRAP)
        // Lifts the board 18% of the screen height above the bottom: 432 px on a 2400 px screen.
        attributes = attributes.apply { y = (ctx.resources.displayMetrics.heightPixels * 0.18).toInt() }
    }
    // ventanaPerf is cleared only if it still points to this dialog, so an older dialog's
    // dismissal cannot wipe a newer reference.
    d.setOnDismissListener { tablero.soltarTodo(); if (ventanaPerf === d) ventanaPerf = null }  // al cerrar se sueltan los pads
    ventanaPerf = d
    d.show()
}
