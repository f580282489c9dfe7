/*
 * Builds the full-screen mixer and the preset data for the performance effects. abrirMixer sets up
 * a fixed header and a scrolling column, then pintarMixer fills that column with master, group and
 * pad rows read from Sampler.proyecto. pintarMixer runs again each time Sampler calls its
 * listeners, and a 33 ms ticker redraws the level meters in between. Before each filaMixer call,
 * the caller writes the row's effects destination into the shared destinoFila cell, and filaMixer
 * clears it after use. The header toggles a VentanaPerf overlay, and the PerfFX extensions give
 * preset strengths and icon names, with per-effect strengths stored as JSON in shared preferences.
 */
package com.lorvilix.ump

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.roundToInt

/** Una celda mutable para capturas de lambda. */
private class Celda<T>(var valor: T)

private const val ROJO = 0xFFFF3B30.toInt()
private const val AMARILLO = 0xFFFFCC00.toInt()
/**
 * Palette indexed by colorGrupo, one entry per group number starting at 1. The last two entries
 * reuse AMARILLO and ROJO.
 */
private val COLORES_GRUPO = intArrayOf(
    0xFFFF9500.toInt(), 0xFF007AFF.toInt(), 0xFF34C759.toInt(), 0xFFAF52DE.toInt(),
    0xFFFF2D55.toInt(), 0xFF30B0C7.toInt(), AMARILLO, ROJO,
)

// ═════════════════════════════ MEZCLADOR ═════════════════════════════

/** Pantalla completa con el mezclador: master y grupos → pads → FX de cada fila → performance. */
fun abrirMixer(ctx: Context) {
    val s = Sampler
    val k = Tema.actual
    val vista = Celda(s.banco)           // vista elegida en el segmentado (el banco o "All")
    /**
     * True while a fader is being dragged. filaMixer sets it, and pintarMixer reads it so the row
     * under the finger is not rebuilt.
     */
    val arrastrando = Celda(false)
    val medidores = mutableListOf<View>()
    val d = Celda<Dialog?>(null)
    /**
     * Side channel to filaMixer. The caller sets it right before each row is built, and filaMixer
     * reads it and resets it to null.
     */
    val destinoFila = Celda<DestinoFX?>(null)
    val ventana = Celda<VentanaPerf?>(null)

    // Barra fija arriba (título, botón del performance y Done); debajo, el contenido con scroll.
    val raiz = FrameLayout(ctx)
    /**
     * Holds all the rebuilt content. pintarMixer empties it and refills it on every repaint.
     */
    val col = LinearLayout(ctx).columna(10).apply {
        setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 20))
    }
    val scroll = ScrollView(ctx).apply { isVerticalScrollBarEnabled = false; addView(col, FrameLayout.LayoutParams(MATCH, WRAP)) }
    // La barra de arriba queda fuera del scroll.
    val arriba = LinearLayout(ctx).fila(8).apply {
        setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), 0)
    }
    raiz.addView(
        LinearLayout(ctx).columna().apply {
            addView(arriba, lp(MATCH, WRAP))
            // Height 0 with weight 1 makes the scroll area take all the height left under the
            // header.
            addView(scroll, lp(MATCH, 0, 1f))
        },
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
    )

    // Abre o cierra la ventana del performance encima del mezclador.
    val alternarPerf = Celda<() -> Unit>({})
    /**
     * Stored in a Celda so the lambda can pass itself to pintarCabeceraMixer, whose button calls
     * it back.
     */
    alternarPerf.valor = {
        if (ventana.valor == null) {
            // The close callback given to VentanaPerf releases the window's held state, detaches
            // it and repaints the header so the button turns off.
            val v = VentanaPerf(ctx) {
                ventana.valor?.let {
                    it.soltarTodo()
                    raiz.removeView(it)
                }
                ventana.valor = null
                pintarCabeceraMixer(arriba, ctx, k, ventana, alternarPerf, d)
            }
            ventana.valor = v
            // Ancho limitado a 520 dp y bajada un 18 % del alto de la pantalla.
            val ancho = minOf(ctx.resources.displayMetrics.widthPixels - dp(ctx, 20), dp(ctx, 520))
            raiz.addView(v, FrameLayout.LayoutParams(ancho, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            v.translationY = ctx.resources.displayMetrics.heightPixels * 0.18f
        } else {
            // Closing by the header button does the same cleanup as the window's own close
            // callback.
            ventana.valor?.soltarTodo()
            ventana.valor?.let { raiz.removeView(it) }
            ventana.valor = null
        }
        pintarCabeceraMixer(arriba, ctx, k, ventana, alternarPerf, d)
    }

    // Refresco de medidores mientras el mezclador está abierto.
    val tic = object : Runnable {
        // Reposts itself every 33 ms until removeCallbacks in the cleanup. Only views still listed
        // in medidores are invalidated.
        override fun run() { medidores.forEach { it.invalidate() }; raiz.postDelayed(this, 33) }
    }

    /**
     * Repaints the whole content whenever Sampler notifies its listeners. The same instance is
     * removed in the cleanup, so it must stay in this val.
     */
    val oyente: () -> Unit = { pintarMixer(arrastrando, medidores, col, s, vista, ctx, k, destinoFila) }
    s.oyentes.add(oyente)

    pintarCabeceraMixer(arriba, ctx, k, ventana, alternarPerf, d)
    pintarMixer(arrastrando, medidores, col, s, vista, ctx, k, destinoFila)
    /**
     * The lambda passed to pantalla stops the ticker, unregisters the listener and releases any
     * open performance window.
     */
    d.valor = pantalla(ctx, raiz) {
        raiz.removeCallbacks(tic)
        s.oyentes.remove(oyente)
        ventana.valor?.soltarTodo()
    }
    raiz.post(tic)
}

/** Cabecera fija del mezclador: título, botón del performance y Done. */
private fun pintarCabeceraMixer(
    arriba: LinearLayout, ctx: Context, k: Skin,
    ventana: Celda<VentanaPerf?>, alternarPerf: Celda<() -> Unit>, d: Celda<Dialog?>,
) {
    // The header is rebuilt from scratch so the Performance button reflects whether ventana
    // currently holds a window.
    arriba.removeAllViews()
    arriba.addView(texto(ctx, "Mixer", 17f, k.tinta, Typeface.BOLD), lp(0, WRAP, 1f))

    val on = ventana.valor != null
    val boton = LinearLayout(ctx).fila(5).apply {
        background = caja(if (on) k.acento else conAlfa(k.tinta, 0.08f), 0f, ctx, pildora = true)
        setPadding(dp(ctx, 12), 0, dp(ctx, 12), 0)
        addView(texto(ctx, "Performance", 12f, if (on) Color.BLACK else k.tinta, Typeface.BOLD))
        alApretar { alternarPerf.valor() }
    }
    arriba.addView(boton, lp(WRAP, dp(ctx, 32)))

    val done = texto(ctx, "Done", 16f, k.acento, Typeface.BOLD).apply {
        setPadding(dp(ctx, 8), 0, 0, 0)
        // Dismisses the dialog that abrirMixer stores in d once pantalla has returned.
        alApretar {
            (d.valor ?: throw UninitializedPropertyAccessException("lateinit property d has not been initialized")).dismiss()
        }
    }
    arriba.addView(done)
}

/** Rellena el contenido del mezclador: master, grupos y pads. No repinta mientras se arrastra un fader. */
private fun pintarMixer(
    arrastrando: Celda<Boolean>, medidores: MutableList<View>, col: LinearLayout,
    s: Sampler, vista: Celda<Int>, ctx: Context, k: Skin, destinoFila: Celda<DestinoFX?>,
) {
    // Skipping the rebuild while dragging keeps the fader being dragged in place. The release
    // callback clears the flag.
    if (arrastrando.valor) return
    // Old meter views are dropped with the rows. Otherwise the ticker would keep invalidating
    // detached views.
    medidores.clear()
    col.removeAllViews()
    val p = s.proyecto

    // MASTER
    val master = panelMixer(ctx, k, null)
    // Must be set just before filaMixer, which turns it into the row's FX button and then clears
    // it.
    destinoFila.valor = DestinoFX.Salida
    master.addView(
        filaMixer(ctx, k, medidores, destinoFila, arrastrando, s, "Master", null, k.acento, p.master, null, null,
            alCambiar = { s.ponerMaster(it) }, nivel = { Motor.nivel[0] }),
        lp(MATCH, WRAP),
    )
    col.addView(master, lp(MATCH, WRAP))

    // GRUPOS: nombre, número de pads, volumen, mute y solo.
    val gr = panelMixer(ctx, k, "Groups")
    // Group numbers run from 1, while p.grupos is indexed from 0, hence g - 1.
    for (g in 1..Proyecto.N_GRUPOS) {
        val infoG = p.grupos[g - 1]
        val miembros = s.padsDelGrupo(g).size
        destinoFila.valor = DestinoFX.Grupo(g)
        // The detail text comes from the pad count: 0 gives "no pads", 1 gives "1 pad" and 3 gives
        // "3 pads".
        val fila = filaMixer(
            ctx, k, medidores, destinoFila, arrastrando, s,
            nombre = infoG.nombre,
            detalle = if (miembros == 0) "no pads" else "$miembros pad${if (miembros == 1) "" else "s"}",
            color = colorGrupo(g),
            valor = infoG.volumen,
            mute = infoG.mute,
            solo = infoG.solo,
            alCambiar = { s.volumenGrupo(g, it) },
            nivel = { nivelGrupo(g) },
            alMute = { s.cambiarGrupo(g) { it.mute = !it.mute } },
            alSolo = { s.cambiarGrupo(g) { it.solo = !it.solo } },
        )
        // Groups without pads stay editable but are dimmed.
        fila.alpha = if (miembros == 0) 0.55f else 1f
        gr.addView(fila, lp(MATCH, WRAP))
    }
    col.addView(gr, lp(MATCH, WRAP))

    // PADS: banco elegido o "All". Vacíos, fuera. Tocar el nombre lo selecciona y lo hace sonar.
    val bancoPads = if (vista.valor < Proyecto.BANCOS) (0 until 16).map { vista.valor * 16 + it } else (0 until Proyecto.TOTAL_PADS).toList()
    // Pads that do not sound are left out of both the list and the count shown in the panel title.
    val visibles = bancoPads.filter { p.pads[it].suena }
    val pd = panelMixer(ctx, k, "Pads", visibles.size.toString())
    pd.addView(
        segmentado(ctx, Proyecto.LETRAS + listOf("All"), vista.valor) { vista.valor = it
            pintarMixer(arrastrando, medidores, col, s, vista, ctx, k, destinoFila) },
        lp(MATCH, dp(ctx, 32)),
    )
    if (visibles.isEmpty()) {
        pd.addView(texto(ctx, if (vista.valor < Proyecto.BANCOS) "Bank ${Proyecto.LETRAS[vista.valor]} has no sounds." else "No sounds yet.", 12f, k.tenue).apply {
            setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
        })
    }
    for (pad in visibles) {
        val pdatos = p.pads[pad]
        val codigo = Proyecto.nombrePad(pad)
        // A group suffix is added only for group numbers inside 1..p.grupos.size. 0 or an
        // out-of-range number adds nothing.
        val grupo = if (pdatos.grupo in 1..p.grupos.size) " · ${p.grupos[pdatos.grupo - 1].nombre}" else ""
        // Pads with an instrumento get no FX button, because null skips it in filaMixer.
        destinoFila.valor = if (pdatos.instrumento == null) DestinoFX.Pad(pad) else null
        val fila = filaMixer(
            ctx, k, medidores, destinoFila, arrastrando, s,
            nombre = pdatos.nombre.ifEmpty { codigo },
            detalle = codigo + grupo,
            color = k.pad(pdatos.color),
            valor = pdatos.volumen,
            mute = pdatos.mute,
            solo = pdatos.solo,
            alCambiar = { s.volumen(pad, it) },
            nivel = { Motor.nivelDePad(pad) },
            alMute = { s.alternarMutePad(pad) },
            alSolo = { s.alternarSoloPad(pad) },
            alTocar = {
                s.setSeleccionado(pad)
                if (pdatos.modo != ModoPad.LOOP) { s.tocarPad(pad); s.main.postDelayed({ s.soltarPad(pad) }, 300) }
            },
        )
        pd.addView(fila, lp(MATCH, WRAP))
    }
    col.addView(pd, lp(MATCH, WRAP))
}

/**
 * Clamps out-of-range groups: g = 1 uses index 0, and g = 20 uses the last entry.
 */
private fun colorGrupo(g: Int): Int = COLORES_GRUPO[(g - 1).coerceIn(0, COLORES_GRUPO.size - 1)]

/** Pico del grupo = el mayor pico de sus pads. */
private fun nivelGrupo(g: Int): Float {
    var m = 0f
    // Scans every pad of the project. A group with no pads reports 0.
    for (p in Sampler.proyecto.pads) if (p.grupo == g) m = maxOf(m, Motor.nivelDePad(p.id))
    return m
}

// ────────────────────────────────── Panel y fila ──────────────────────────────────

private fun panelMixer(ctx: Context, k: Skin, titulo: String?, extra: String? = null): LinearLayout =
    LinearLayout(ctx).columna(6).apply {
        background = caja(k.panel, 14f, ctx)
        setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
        if (titulo != null) addView(LinearLayout(ctx).fila(6).apply {
            addView(texto(ctx, titulo, 16f, k.tinta, Typeface.BOLD))
            if (extra != null) addView(texto(ctx, extra, 12f, k.tenue, Typeface.BOLD))
        })
    }

/** Una fila del mezclador: color + nombre (se recorta con elipsis) + fader + número
 *  + FX + mute/solo opcionales + medidor fino. */
private fun filaMixer(
    ctx: Context, k: Skin, medidores: MutableList<View>, destinoFila: Celda<DestinoFX?>, arrastrando: Celda<Boolean>,
    s: Sampler, nombre: String, detalle: String?, color: Int, valor: Double,
    mute: Boolean?, solo: Boolean?, alCambiar: (Double) -> Unit, nivel: () -> Float,
    alMute: () -> Unit = {}, alSolo: () -> Unit = {}, alTocar: (() -> Unit)? = null,
): LinearLayout {
    val fila = LinearLayout(ctx).fila(8).apply { minimumHeight = dp(ctx, 44) }

    // Identidad: color, nombre y detalle; tocarla llama a alTocar.
    val ident = LinearLayout(ctx).columna(1)
    ident.addView(LinearLayout(ctx).fila(5).apply {
        addView(View(ctx).apply { background = caja(color, 2f, ctx) }, lp(dp(ctx, 4), dp(ctx, 14)))
        addView(texto(ctx, nombre, 13f, k.tinta, Typeface.BOLD).apply {
            ellipsize = android.text.TextUtils.TruncateAt.END
        })
    })
    if (detalle != null) {
        ident.addView(texto(ctx, detalle, 10f, k.tenue, Typeface.BOLD).apply {
            ellipsize = android.text.TextUtils.TruncateAt.END
            setPadding(dp(ctx, 9), 0, 0, 0)
        })
    }
    // Only rows given alTocar respond to taps on the name area. Here those are the pad rows.
    if (alTocar != null) ident.alApretar { alTocar() }
    fila.addView(ident, lp(dp(ctx, 92), WRAP))

    // Número del nivel en porcentaje, a la derecha del fader. Un doble toque lo repone al 100.
    val num = texto(ctx, (valor * 100).roundToInt().toString(), 12f, k.tinta, Typeface.BOLD,
        mono = true).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    // Fader de 0 a 1,5; mientras se arrastra no se repinta el mezclador.
    val bar = deslizador(ctx, valor, 0.0, 1.5, { arrastrando.valor = false; s.guardar() }) {
        arrastrando.valor = true
        // Rounds to 1 % steps, so 0.734 becomes 0.73 and the number shows 73.
        val v = (it * 100).roundToInt() / 100.0   // redondeo a pasos de 1 %
        alCambiar(v); num.text = (100 * v).roundToInt().toString()
    }
    // A muted row shows a grey fader and thumb. A row with mute == null keeps its own color.
    bar.progressTintList = ColorStateList.valueOf(if (mute == true) 0xFF888888.toInt() else color)
    bar.thumbTintList = bar.progressTintList
    bar.setPadding(dp(ctx, 8), 0, dp(ctx, 8), 0)

    // Medidor fino apilado bajo el fader.
    val med = Medidor(ctx, nivel)
    // Registering the meter lets the ticker in abrirMixer redraw it.
    medidores.add(med)
    val cajaAud = LinearLayout(ctx).columna(2).apply {
        addView(bar, lp(MATCH, dp(ctx, 30)))
        addView(med, lp(MATCH, dp(ctx, 3)).apply { setMargins(dp(ctx, 8), 0, dp(ctx, 8), 0) })
    }
    fila.addView(cajaAud, lp(0, WRAP, 1f))

    var ultimo = 0L
    num.setOnClickListener {
        val ahora = System.currentTimeMillis()
        // Two taps within 350 ms reset the level to 1.0. The fader is moved directly to 667, which
        // is 1.0/1.5 of 1000. Zeroing ultimo makes a third tap start a new pair.
        if (ahora - ultimo < 350) {
            alCambiar(1.0); s.guardar(); num.text = "100"; bar.progress = (1.0 / 1.5 * 1000).roundToInt(); ultimo = 0
        } else ultimo = ahora
    }
    fila.addView(num, lp(dp(ctx, 32), WRAP))

    // FX: abre los efectos de este destino; el número es cuántos lleva activos.
    destinoFila.valor?.let { destino ->
        val nfx = Efectos.activos(destino)
        val fx = texto(ctx, if (nfx > 0) "FX$nfx" else "FX", 11f,
            if (nfx > 0) Color.BLACK else k.tinta, Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            background = caja(if (nfx > 0) k.acento else conAlfa(k.tinta, 0.08f), 7f, ctx)
            alApretar { abrirEfectos(ctx, destino) }
        }
        fila.addView(fx, lp(dp(ctx, 36), dp(ctx, 30)))
    }
    // Cleared so the next row does not inherit this destination if its caller sets none.
    destinoFila.valor = null

    // Mute y Solo con color (rojo y amarillo) cuando están activos.
    if (mute != null && solo != null) {
        fila.addView(botonFilaMixer(ctx, k, "M", mute, ROJO, alMute), lp(dp(ctx, 30), dp(ctx, 30)))
        fila.addView(botonFilaMixer(ctx, k, "S", solo, AMARILLO, alSolo), lp(dp(ctx, 30), dp(ctx, 30)))
    }
    return fila
}

private fun botonFilaMixer(ctx: Context, k: Skin, t: String, on: Boolean, c: Int, f: () -> Unit): TextView =
    texto(ctx, t, 12f, if (on) Color.BLACK else k.tinta, Typeface.BOLD).apply {
        gravity = Gravity.CENTER
        // The background switches to the given color when active, otherwise a faint tint of the
        // text color. Text turns black when active.
        background = caja(if (on) c else conAlfa(k.tinta, 0.08f), 7f, ctx)
        alApretar(f)
    }

// ═════════════════════════════ PAD FX (el performance) ═════════════════════════════

/** Valores prefijados de cada efecto: sus franjas propias (repartidas en cuartos) o una lista fija. */
val PerfFX.fijos: List<Pair<String, Double>> get() = when {
    // Bands are placed at quarter centres: indexes 0 to 3 give 0.125, 0.375, 0.625 and 0.875.
    // Bands take priority over the fixed lists below.
    franjas.isNotEmpty() -> franjas.mapIndexed { i, t -> t to (i + 0.5) / 4 }
    this == PerfFX.TAPESTOP -> listOf("Slow" to 0.1, "Medium" to 0.5, "Fast" to 0.9)
    this == PerfFX.FILTRO -> listOf(
        "Lows only, strong" to 0.08, "Lows only, soft" to 0.3,
        "Highs only, soft" to 0.7, "Highs only, strong" to 0.92,
    )
    // With no bands, REVERSA has no presets, so nombreFijo returns null for it.
    this == PerfFX.REVERSA -> emptyList()
    else -> listOf("A little" to 0.2, "Medium" to 0.5, "A lot" to 0.85)
}

/** Nombre del prefijado más cercano a esa fuerza, o null si el efecto no tiene. */
fun PerfFX.nombreFijo(v: Double): String? =
    fijos.minByOrNull { abs(it.second - v) }?.first

/**
 * The when has no else branch, so a new PerfFX entry needs a case here.
 */
val PerfFX.icono: String get() = when (this) {
    PerfFX.TAPESTOP -> "stop.fill"
    PerfFX.FILTRO -> "slider.vertical.3"
    PerfFX.REVERSA -> "arrow.uturn.backward"
    PerfFX.STUTTER -> "repeat"
    PerfFX.CUTTER -> "scissors"
    PerfFX.ECO -> "speaker.wave.2"
    PerfFX.LOFI -> "waveform"
    PerfFX.BOMBEO -> "metronome"
}

/** La fuerza de cada efecto entre sesiones (`"perfFijos"`). */
fun cargarFijos(ctx: Context): HashMap<Int, Double> {
    val out = HashMap<Int, Double>()
    // A parse failure is swallowed. Entries read before the failure are kept, and keys that are
    // not integers are skipped.
    runCatching {
        val obj = org.json.JSONObject(ctx.getSharedPreferences("ump", Context.MODE_PRIVATE).getString("perfFijos", "{}")!!)
        obj.keys().forEach { k -> k.toIntOrNull()?.let { out[it] = obj.getDouble(k) } }
    }
    return out
}

fun guardarFijos(ctx: Context, f: Map<Int, Double>) {
    val obj = org.json.JSONObject()
    // Keys are written as strings to match toIntOrNull in cargarFijos. The whole stored object is
    // replaced each time, and apply() writes it asynchronously.
    f.forEach { (k, v) -> obj.put(k.toString(), v) }
    ctx.getSharedPreferences("ump", Context.MODE_PRIVATE).edit().putString("perfFijos", obj.toString()).apply()
}
