package com.lorvilix.ump

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

// ── Modo Piano: afinador de una octava con reconocedor de escala ──────────────
// Todo va por código (no XML).

internal fun Context.prefs() = getSharedPreferences("ump", Context.MODE_PRIVATE)

// Alterna la clase de altura de m entre las marcadas; la escogida se conserva
// sólo si todavía contiene todas las notas marcadas.
internal fun marcar(marcadas: MutableList<Int>, m: Int, escogida: Coincidencia?): Coincidencia? {
    // The double modulo keeps the pitch class in 0..11 even for negative m. For example, 61 gives
    // 1 and -1 gives 11.
    val pc = ((m % 12) + 12) % 12
    // This toggles the mark. remove returns false when the class is absent, so it is added then,
    // and the list never holds a duplicate.
    if (!marcadas.remove(pc)) marcadas.add(pc)
    // If nothing is marked, containsAll is true, so the chosen scale survives unmarking every
    // note.
    return escogida?.takeIf { it.notas.containsAll(marcadas) }
}

// Franja de resultados: las escalas posibles con las notas marcadas. Primero
// van las exactas y después las cercanas, como mucho 12. La escogida se
// resalta; tocarla de nuevo la deselecciona.
private fun franjaEscalas(
    ctx: Context, marcadas: List<Int>, escogida: Coincidencia?,
    f: (Coincidencia?) -> Unit,
): View {
    val k = Tema.actual
    val (exactas, cercanas) = BuscadorEscala.buscar(marcadas)
    // Exact matches are listed first, so the cut at 12 drops only near matches unless there are 12
    // or more exact ones.
    val lista = (exactas + cercanas).take(12)

    val scroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false }
    val fila = LinearLayout(ctx).fila(6)

    if (marcadas.isEmpty()) {
        fila.addView(texto(ctx, "Mark the notes you hear and I'll tell you the scale.", 12f, k.tenue))
    } else if (lista.isEmpty()) {
        fila.addView(texto(ctx, "No scale has all those notes.", 12f, k.tenue))
    }

    lista.forEach { c ->
        // Chip: las exactas van en negrita y con más fondo que las cercanas;
        // la escogida lleva el color de acento.
        fila.addView(
            texto(ctx, c.nombre, 12f, if (escogida == c) Color.BLACK else k.tinta,
                  if (c in exactas) Typeface.BOLD else Typeface.NORMAL).apply {
                gravity = Gravity.CENTER
                setPadding(dp(10), 0, dp(10), 0)
                background = caja(if (escogida == c) k.acento
                                  else conAlfa(k.tinta, if (c in exactas) 0.16f else 0.07f),
                                  0f, ctx, tocable = true)
                alApretar { f(if (escogida == c) null else c) }
            },
            lp(WRAP, fila.dp(28))
        )
    }
    scroll.addView(fila)
    return scroll
}

fun abrirAfinador(ctx: Context) {
    val k = Tema.actual
    val pr = ctx.prefs()

    var inicio = pr.getInt("afinarOctava", 60)         // C de la octava mostrada
    var mantener = pr.getBoolean("afinarMantener", false)
    var conEscala = pr.getBoolean("afinarMarcar", true)
    val marcadas = mutableListOf<Int>()
    var escogida: Coincidencia? = null

    val piano = Teclado(ctx).apply { octavas = 1; base = null }

    val col = LinearLayout(ctx).columna(8)
    val d = Dialog(ctx)

    // lateinit lets the lambda refer to itself, so every control can rebuild the dialog after
    // changing state.
    lateinit var pintar: () -> Unit

    // Reconstruye el contenido del dialog según el estado actual.
    pintar = {
        col.removeAllViews()
        piano.parent?.let { (it as? ViewGroup)?.removeView(piano) }
        // Fila de control: nota actual, escala, mantener, octava y cierre.
        val top = LinearLayout(ctx).fila(6)
        val nombreSonando = piano.sonando?.let { Piano.nombre(it) } ?: "—"
        top.addView(
            texto(ctx, nombreSonando, 17f,
                  if (piano.sonando == null) k.tenue else k.acento, Typeface.BOLD, true),
            lp(0, WRAP, 1f)
        )
        top.addView(chip(ctx, k, "Scale", conEscala){ conEscala = !conEscala; if (!conEscala) { marcadas.clear(); escogida = null }; guardar(pr, inicio, mantener, conEscala); pintar() }, lp(WRAP, ctx.dp(30)))
        top.addView(chip(ctx, k, "Hold", mantener){ mantener = !mantener; if (!mantener) parar(piano); guardar(pr, inicio, mantener, conEscala); pintar() }, lp(WRAP, ctx.dp(30)))
        // Cambio de octava: ‹ 2 ›
        val rango = LinearLayout(ctx).fila().apply { background = caja(conAlfa(k.tinta, 0.08f), 0f, ctx, tocable = true) }
        val menos = fila(LinearLayout(ctx), 3).apply { gravity = Gravity.CENTER; setPadding(ctx.dp(8), 0, ctx.dp(2), 0)
            addView(icono(ctx, "chevron.left", k.tinta, 12)); addView(texto(ctx, "−", 13f, k.tinta, Typeface.BOLD)) }
            .apply { alApretar { inicio = max(24, inicio - 12); parar(piano); guardar(pr, inicio, mantener, conEscala); pintar() } }
        rango.addView(menos, lp(WRAP, ctx.dp(30)))
        val oct = (inicio / 12 - 1).toString()               // octava según convención (C de 60 = 4)
        rango.addView(texto(ctx, oct, 12f, k.tinta, Typeface.BOLD).apply{ gravity = Gravity.CENTER }, lp(ctx.dp(16), WRAP))
        val mas = fila(LinearLayout(ctx), 3).apply { gravity = Gravity.CENTER; setPadding(ctx.dp(2), 0, ctx.dp(8), 0)
            addView(texto(ctx, "+", 13f, k.tinta, Typeface.BOLD)); addView(icono(ctx, "chevron.right", k.tinta, 12)) }
            .apply { alApretar { inicio = min(96, inicio + 12); parar(piano); guardar(pr, inicio, mantener, conEscala); pintar() } }
        rango.addView(mas, lp(WRAP, ctx.dp(30)))
        top.addView(rango, lp(WRAP, ctx.dp(30)))
        // Cierre.
        val cerrar = fila(LinearLayout(ctx), 3).apply { setPadding(ctx.dp(4), 0, ctx.dp(4), 0)
            addView(icono(ctx, "xmark", k.tenue, 12)); addView(texto(ctx, "Close", 13f, k.tenue, Typeface.BOLD)) }.apply { alApretar { d.dismiss() } }
        top.addView(cerrar, lp(WRAP, ctx.dp(30)))
        col.addView(top, lp(MATCH, ctx.dp(30)))

        // Franja de escalas debajo de la fila de control, sólo con el modo
        // escala activo.
        if (conEscala) {
            val linea = LinearLayout(ctx).fila(6)
            linea.addView(
                franjaEscalas(ctx, marcadas, escogida) { nueva -> escogida = nueva; pintar() },
                lp(0, ctx.dp(30), 1f)
            )
            // Borrador si hay notas marcadas.
            if (marcadas.isNotEmpty()) {
                val borrar = fila(LinearLayout(ctx), 3).apply { addView(icono(ctx, "eraser", k.tenue, 14)); addView(texto(ctx, "Clear", 13f, k.tenue, Typeface.BOLD)) }
                    .apply { alApretar { marcadas.clear(); escogida = null; pintar() } }
                linea.addView(borrar, lp(WRAP, ctx.dp(28)))
            }
            col.addView(linea, lp(MATCH, ctx.dp(30)))
        }

        piano.inicio = inicio
        piano.marcadas = if (conEscala) marcadas.toSet() else emptySet()
        // La escala escogida se enciende entera en el teclado.
        piano.escala = escogida?.notas?.toSet() ?: emptySet()
        piano.raiz = escogida?.raiz
        // Piano de altura fija (130dp).
        col.addView(piano, lp(MATCH, ctx.dp(130)))
    }

    // Marking runs before the hold check. In hold mode, tapping the sounding key stops it and also
    // toggles its mark.
    piano.alTocar = { m ->
        if (conEscala) escogida = marcar(marcadas, m, escogida)
        // Modo mantener: volver a tocar la nota que suena la apaga.
        if (mantener && piano.sonando == m) {
            parar(piano)
        } else {
            piano.sonando = m
            Motor.tonoReferencia(Piano.hz(m))
        }
        pintar()
    }
    // Without hold, the tone stops only if the released key is still the sounding one. Releasing
    // an older key after pressing a new one keeps the new tone.
    piano.alSoltar = { m ->
        if (!mantener && piano.sonando == m) { parar(piano); pintar() }
    }

    pintar()

    col.setPadding(ctx.dp(10), ctx.dp(10), ctx.dp(10), ctx.dp(10))
    col.background = caja(k.panel, 16f, ctx, stroke = conAlfa(k.tinta, 0.12f))
    d.requestWindowFeature(Window.FEATURE_NO_TITLE)
    d.setContentView(col)
    // Every way of closing the dialog goes through parar, so no reference tone is left running.
    d.setOnDismissListener { parar(piano) }
    d.window?.apply {
        // Hoja inferior transparente que no oscurece ni bloquea lo de detrás.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setGravity(Gravity.BOTTOM)
        // The width is 96% of the screen, so 1080 px gives 1036. The -2 height wraps the content.
        setLayout((ctx.resources.displayMetrics.widthPixels * 0.96).toInt(), WRAP)
        addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Margen inferior: el sheet no queda pegado al borde.
        attributes = attributes.apply { y = ctx.dp(90) }
    }
    d.show()
}

private fun parar(piano: Teclado) {
    piano.sonando = null
    // Sends a reference tone of 0.0 along with clearing sonando.
    Motor.tonoReferencia(0.0)
    // Redraws the keyboard, because sonando changed outside a touch.
    piano.invalidate()
}

/**
 * All three settings are written together on every change. apply() saves in the background without
 * blocking the UI.
 */
private fun guardar(pr: SharedPreferences, inicio: Int, mantener: Boolean, conEscala: Boolean) =
    pr.edit().putInt("afinarOctava", inicio).putBoolean("afinarMantener", mantener)
        .putBoolean("afinarMarcar", conEscala).apply()

// Botón chip de la fila de control.
private fun chip(ctx: Context, k: Skin, t: String, on: Boolean, f: () -> Unit): TextView {
    return texto(ctx, t, 12f, if (on) Color.BLACK else k.tinta, Typeface.BOLD).apply {
        gravity = Gravity.CENTER; setPadding(ctx.dp(9), 0, ctx.dp(9), 0)
        background = caja(if (on) k.acento else conAlfa(k.tinta, 0.08f), 0f, ctx, tocable = true)
        alApretar(f)
    }
}
