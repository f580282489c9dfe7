/*
 * Builds the editing panel for the sampler's selected pad and rebuilds every child view from
 * scratch each time pintar() runs. A header segmented control switches between three tabs whose
 * index lives in the companion's `tab`. Tab 0 (fijo) is a sample editor with zoomed and fine
 * waveforms, start, end and mark handles, fades, trim, chop and build. Tab 1 (abajo) holds pad
 * settings: name, play mode, pitch, tempo, volume, group, triggered pads and color. Tab 2 (grupos)
 * is an eight-group grid. Pad edits go through cambiar, which changes a copy, hands it to the
 * Sampler, and then either saves and repaints or, during drags, only invalidates the waveform
 * views. The field `editando` chooses which handle the waveform callbacks, nudge chips and fine
 * view act on, and it is reset to 0 whenever the selected pad or its marks change.
 */
package com.lorvilix.ump

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sqrt

/**
 * Área de trabajo del sample seleccionado.
 */
class AreaSample(ctx: Context, private val importar: (View) -> Unit) : LinearLayout(ctx) {

    /** Detección de tono de la muestra actual (Double?), cacheada por pad+recorte. */
    private var deteccion: Double? = null
    /** Qué tope se edita: 0 = inicio, 1 = fin, 2 = la marca activa (2+marcaActiva). */
    // 0 = inicio, 1 = fin, 2 en adelante = indice de marca + 2.
    // Any nonzero value with no active mark edits the pad's end, so 1 acts as the end.
    private var editando = 0        // 0 = inicio · n + 2 = marca n
    /**
     * Fine waveform built by the last fijo() call. It is null on the other tabs, so cambiar(false)
     * skips it there.
     */
    private var fina: OndaFina? = null
    /**
     * Zoomed waveform from the last fijo() call. pintar() clears it before rebuilding, so a
     * detached view is never invalidated.
     */
    private var onda: OndaZoom? = null
    private val skin = Tema.actual
    private val sampler = Sampler
    /**
     * Width in seconds of the fine waveform. The segmented control sets it to 0.02, 0.10 or 0.50,
     * but a pinch can store any other value.
     */
    private var ventanaFina = 0.02
    /**
     * Key (pad, start, end, file) of the last pitch detection. While the key stays equal,
     * `deteccion` is reused and the detector does not run again.
     */
    private var detectadoPara: String? = null
    /**
     * Group shown in the Groups tab, numbered 1 to 8, so it is used as index `grupoVista - 1`.
     */
    private var grupoVista = 1         // grupo que se ve en la pestaña Grupos
    /**
     * -1 means the Groups tab has not been opened yet. The first grupos() call seeds this and
     * grupoVista from the sampler.
     */
    private var bancoGrupos = -1        // banco de pads que se ve en la pestaña Grupos

    // Colores de grupo
    private val coloresGrupo = listOf(
        0xFFFF9500.toInt(), 0xFF007AFF.toInt(), 0xFF34C759.toInt(),
        0xFFAF52DE.toInt(), 0xFFFF2D55.toInt(), 0xFF30B0C7.toInt(),
        0xFFFFCC00.toInt(), 0xFFFF3B30.toInt()
    )

    /** Abre la cadena de efectos; un grupo llega como [coordenada] negativa. */
    var abrirFX: (vista: View, coordenada: Int) -> Unit =
        { v, c -> abrirEfectos(v.context, if (c < 0) DestinoFX.Grupo(-c) else DestinoFX.Pad(c)) }

    // Pad seleccionado en el sampler
    private val i: Int
        get() = sampler.seleccionado

    // Va después de todas las propiedades: pintar() ya las lee.
    init {
        // Makes this view a vertical column with 10 of spacing before pintar() adds the first
        // children.
        columna(this, 10)
        pintar()
    }

    /**
     * Display label of pad x, such as the names used in menus and in the chop and build messages.
     */
    private fun nombre(x: Int): String = Proyecto.nombrePad(x)

    // Aplica f a una copia del pad actual; guarda y repinta, o sólo redibuja las ondas
    private fun cambiar(guardar: Boolean = true, f: (Pad) -> Unit) {
        // The edit runs on a copy, and the Sampler only sees the change through actualizarPad once
        // f has finished.
        val p = sampler.pad(i).copia()
        f(p)
        sampler.actualizarPad(p)
        // Drags pass guardar = false. Rebuilding every view in the middle of a gesture would
        // replace the view under the finger, so only the two waveforms redraw, and the caller
        // saves on release.
        if (guardar) {
            sampler.guardar()
            pintar()
        } else {
            onda?.invalidate()
            fina?.invalidate()
        }
    }

    // Reproduce el pad seleccionado
    private fun oir() {
        // Triggers the selected pad at velocity 0.85 through the sampler. Release is handled
        // separately by soltarPad in the hold-to-listen button.
        sampler.tocarPad(i, 0.85, false)
    }

    /**
     * Clears and rebuilds the whole panel from the sampler's current state. Every callback below
     * that changes persistent state ends by calling pintar() again, which is how labels and
     * selections refresh.
     */
    fun pintar() {
        removeAllViews()
        // Clears these references first, so that cambiar(false) issued from the Pad or Groups tab
        // does not invalidate views from an earlier build.
        onda = null
        fina = null

        val cabecera = LinearLayout(context).fila(8)
        // The tab index is written to the companion, so it outlives this build and is shared by
        // every AreaSample instance.
        val selectorTab = segmentado(cabecera.context, listOf("Sample", "Pad", "Groups"), tab) {
            tab = it
            pintar()
        }
        cabecera.addView(selectorTab, lp(0, dp(cabecera, 34), 1f))
        addView(cabecera, lp(MATCH, dp(this, 34)))

        // The Groups tab does not depend on the selected pad, so it skips the pad selector and
        // returns early.
        if (tab == 2) {
            addView(grupos(), lp(MATCH, WRAP))
            return
        }

        addView(selectorPad(), lp(MATCH, dp(this, 36)))

        // A null sample means the pad has no audio. The pad may then be an instrument pad or fully
        // empty, and each case gets its own message.
        val m = sampler.muestra(i)
        val pd = sampler.pad(i)
        // Tab 0 with audio opens the waveform editor. Any other tab index with audio (here only 1)
        // opens the settings.
        if (m != null && tab == 0) {
            addView(fijo(m), lp(MATCH, WRAP))
        } else if (m != null) {
            addView(abajo(m), lp(MATCH, WRAP))
        } else if (pd.instrumento != null) {
            columna(LinearLayout(context), 12).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(this, 16), dp(this, 30), dp(this, 16), 0)
                addView(icono(context, "pianokeys", skin.acento, 34))
                addView(texto(context, pd.instrumento?.optString("nombre") ?: "Instrument", 16f, skin.tinta, Typeface.BOLD))
                addView(texto(context, "This pad plays an iPhone instrument (AUv3 or SoundFont). Android can't play those, so it stays silent here; it keeps working when you open the beat on the iPhone.", 13f, skin.tenue).apply { gravity = Gravity.CENTER; setSingleLine(false) })
            }.also { addView(it, lp(MATCH, WRAP)) }
        } else {
            columna(LinearLayout(context), 12).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, dp(this, 30), 0, 0)
                addView(texto(context, "This pad has no sound.", 14f, skin.tenue))
                val acciones = LinearLayout(context).fila(8).apply {
                    // The import callback receives the pressed button, so the caller can anchor
                    // whatever it shows to that view.
                    addView(botonGrande("Import", "square.and.arrow.down") { importar(it) }, lp(0, dp(this, 56), 1f))
                }
                addView(acciones, lp(MATCH, dp(this, 56)))
            }.also { addView(it, lp(MATCH, WRAP)) }
        }
    }

    // Botón grande de 2 renglones
    private fun botonGrande(t: String, ic: String, f: (View) -> Unit): LinearLayout {
        return columna(LinearLayout(context), 4).apply {
            gravity = Gravity.CENTER
            // Themes with `goma` use the panel color. The others use the ink color at 6% alpha as
            // a faint fill.
            background = conRelieve(caja(if (skin.goma) skin.panel else conAlfa(skin.tinta, 0.06f), 10f, context), context, 10f)
            addView(icono(context, ic, skin.boton, 22))
            addView(texto(context, t, 12f, skin.boton, Typeface.BOLD), lp(WRAP, WRAP))
            // The callback receives the whole button column as its view argument.
            alApretar(this) { f(this) }
        }
    }

    // Botón (ícono y texto opcionales)
    private fun boton(t: String, ic: String?, lleno: Boolean = false, activo: Boolean = true, f: () -> Unit): LinearLayout {
        return LinearLayout(context).fila(6).apply {
            gravity = Gravity.CENTER
            setPadding(dp(this, 10), 0, dp(this, 10), 0)
            val c = if (lleno) skin.tintaAcento else skin.boton
            background = if (lleno) caja(skin.acento, 10f, context)
                         else conRelieve(caja(skin.panel, 10f, context), context, 10f)
            if (ic != null) addView(icono(context, ic, c, 15))
            if (t.isNotEmpty()) addView(texto(context, t, 13f, c, Typeface.BOLD))
            // A disabled button is drawn at 45% opacity and gets no press handler at all, so
            // pressing it does nothing.
            alpha = if (activo) 1f else 0.45f
            if (activo) alApretar(this) { f() }
        }
    }

    // Chip
    private fun chip(t: String, f: () -> Unit): TextView {
        return texto(context, t, 12f, skin.boton, Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            background = caja(skin.panel, 0f, context, relleno = true)
            alApretar(this) { f() }
        }
    }

    // Sección etiquetada
    private fun seccion(t: String, vararg vs: View): LinearLayout {
        return columna(LinearLayout(context), 6).apply {
            addView(texto(context, t, 12f, skin.tenue, Typeface.BOLD))
            for (v in vs) addView(v, lp(MATCH, WRAP))
        }
    }

    // Nota en texto tenue, en varias líneas
    private fun nota(t: String): TextView {
        return texto(context, t, 12f, skin.tenue).apply { setSingleLine(false) }
    }

    /**
     * Builds the row with Prev, the current pad (color dot, number and sound name, which opens a
     * menu) and Next.
     */
    private fun selectorPad(): LinearLayout {
        val fila = LinearLayout(context).fila(8)
        val prev = LinearLayout(context).fila(4).apply {
            background = caja(skin.panel, 9f, context)
            addView(icono(context, "chevron.left", skin.tinta, 14), FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER))
            addView(texto(context, "Prev", 12f, skin.tinta, Typeface.BOLD)); setPadding(dp(10), 0, dp(10), 0)
            // Steps back one pad, wrapping from the first pad to the last.
            alApretar { moverPad(-1) }
        }
        fila.addView(prev, lp(WRAP, dp(36)))

        // El pad en edicion: color, numero y nombre del sonido.
        val pd = sampler.pad(i)
        val cuerpo = LinearLayout(context).fila(6).apply {
            setPadding(dp(12), 0, dp(12), 0)
            background = caja(skin.panel, 9f, context)
        }
        cuerpo.addView(View(context).apply {
            // Pads without a sound show a grey dot instead of their palette color.
            background = caja(if (pd.suena) skin.pad(pd.color) else Color.GRAY, 0f, context, redondo = true)
        }, lp(dp(10), dp(10)))
        cuerpo.addView(texto(context, nombre(i), 16f, skin.tinta, Typeface.BOLD, true))
        cuerpo.addView(texto(context, if (pd.suena) pd.nombre.ifEmpty { "Untitled" } else "Empty", 14f, skin.tenue).apply {
            ellipsize = TextUtils.TruncateAt.END
        }, lp(0, WRAP, 1f))
        cuerpo.addView(icono(context, "chevron.up.chevron.down", skin.tinta.conAlfa(0.5f), 10))
        cuerpo.alApretar {
            // Only pads that have a sound are offered. With none, the menu shows a single entry
            // whose action is null.
            val con = sampler.proyecto.pads.filter { it.suena }
            menu(cuerpo, if (con.isEmpty()) {
                listOf("No pad has a sound yet" to null)
            } else {
                // Resets editando to 0 on selection, so a mark index chosen on the old pad does
                // not carry over to the new pad's marks.
                con.map { "${nombre(it.id)}  ${it.nombre}" to { sampler.escoger(it.id); editando = 0 } }
            })
        }
        fila.addView(cuerpo, lp(0, dp(36), 1f))

        val next = LinearLayout(context).fila(4).apply {
            background = caja(skin.panel, 9f, context)
            addView(texto(context, "Next", 12f, skin.tinta, Typeface.BOLD)); setPadding(dp(10), 0, dp(10), 0)
            addView(icono(context, "chevron.right", skin.tinta, 14), FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER))
            alApretar { moverPad(1) }
        }
        fila.addView(next, lp(WRAP, dp(36)))
        return fila
    }

    // Avanza el pad seleccionado y da la vuelta al llegar a un extremo.
    private fun moverPad(d: Int) {
        // Adding TOTAL_PADS keeps the dividend non-negative, because Kotlin's % keeps the sign of
        // the dividend. From pad 0 with d = -1 this gives TOTAL_PADS - 1.
        sampler.escoger((i + d + Proyecto.TOTAL_PADS) % Proyecto.TOTAL_PADS)
        // The start handle becomes the edited handle, because the new pad's mark list may be
        // shorter.
        editando = 0
    }

    private fun ajustarMarca(x: Double, minimo: Double, p: Pad) {
        // Editing 0 moves the start, clamped to [0, fin - minimo]. Any other value moves the end,
        // clamped to [inicio + minimo, 1]. Both clamps keep at least `minimo` (a fraction of the
        // sample) between the two handles.
        if (editando == 0) p.inicio = x.coerceIn(0.0, p.fin - minimo)
        else p.fin = x.coerceIn(p.inicio + minimo, 1.0)
    }

    // La marca cuyo handle esta siendo editado, o null si es INICIO/FIN.
    private val marcaActiva: Int?
        get() {
            // Turns editando into a mark index only when it falls inside the pad's mark list. With
            // 2 marks, editando 3 gives index 1, while editando 1 (giving -1) or 5 (giving 3) give
            // null, and the end is edited instead.
            val ix = editando - 2
            return if (ix >= 0 && ix < (sampler.marcas[i]?.size ?: 0)) ix else null
        }

    // Mueve una marca a la posicion de un toque (en muestras) — inicio o fin
    // si no hay handle de marca seleccionado, la marca activa si hay uno.
    private fun moverMarca(muestra: Int, m: Muestra) {
        // A selected mark moves straight through the sampler without saving, and both waveforms
        // redraw. Saving happens in the caller's release handler.
        val ix = marcaActiva
        if (ix != null) { sampler.moverMarca(i, ix, muestra.toDouble() / m.largo); onda?.invalidate(); fina?.invalidate(); return }
        val x = muestra.toDouble() / m.largo
        // Minimum start-to-end gap of 64 samples, expressed as a fraction. For a 44100-sample
        // buffer this is about 0.00145.
        val minimo = 64.0 / m.largo
        // Start and end go through the no-save path of cambiar, so a drag only redraws the
        // waveforms.
        cambiar(false) { ajustarMarca(x, minimo, it) }
    }

    /**
     * Sample index of whatever is being edited. Fractions are truncated, so an end at 0.5 of 44101
     * samples gives 22050.
     */
    private fun marcaActual(m: Muestra): Int {
        val pd = sampler.pad(i)
        val ix = marcaActiva
        val x = when {
            // ix is non-null only when it indexes the current mark list, so this lookup reads an
            // existing element.
            ix != null -> sampler.marcas[i]!![ix]
            editando == 0 -> pd.inicio
            else -> pd.fin
        }
        return (x * m.largo).toInt()
    }

    // Panel de edición de una muestra: onda, marcas, topes, fundidos y recorte.
    private fun fijo(m: Muestra): LinearLayout {
        val ctx = context
        val col = columna(LinearLayout(ctx), 8)
        val pad = sampler.pad(i)
        // Selection bounds in samples, read once per build. The fade range, the Hit search for the
        // last mark and the length hint all use these.
        val ini = (pad.inicio * m.largo).toInt()
        val fin = (pad.fin * m.largo).toInt()
        val marcas: List<Double> = sampler.marcas[i] ?: emptyList()
        // Snapshot of the active mark taken at build time. The closures below use the snapshot,
        // except activaMarca, which reads the live property.
        val marcaActiva = marcaActiva

        val zoom = OndaZoom(col.context, m, i).apply {
            // Tells the zoom view which fraction to keep centered. It reads the pad live but reads
            // marks from this build's list.
            foco = {
                // Fracción en la que se centra el zoom: la marca activa o el tope que se edita.
                val p = sampler.pad(i)
                if (marcaActiva != null) marcas[marcaActiva] else if (editando == 0) p.inicio else p.fin
            }
            activaMarca = { this@AreaSample.marcaActiva }
            // Dragging a start or end handle on the zoom view also switches editando to that
            // handle. The gap kept here is 0.0005 of the sample rather than the 64 samples used by
            // moverMarca.
            alMoverTope = { esInicio, fr ->
                editando = if (esInicio) 0 else 1
                cambiar(guardar = false) {
                    if (esInicio) it.inicio = fr.coerceIn(0.0, it.fin - 0.0005)
                    else it.fin = fr.coerceIn(it.inicio + 0.0005, 1.0)
                }
            }
            // Runs when a drag ends. It saves the pad, auditions it if the Hear toggle is on, and
            // rebuilds so labels show the final position.
            alSoltar = {
                sampler.guardar()
                if (oirAlSoltar) oir()
                pintar()
            }
            // Dragging mark q selects it and moves it through the sampler. Only the zoom view is
            // redrawn during the drag.
            alMoverMarca = { q, fr ->
                editando = 2 + q
                sampler.moverMarca(i, q, fr)
                invalidate()
            }
            // Tapping a mark selects it and rebuilds, so the selector gains a third segment for
            // that mark.
            alTocarMarca = { q ->
                editando = 2 + q
                pintar()
            }
        }
        onda = zoom
        col.addView(zoom, lp(MATCH, dp(col, 150)))
        col.addView(zoom.barra(), lp(MATCH, dp(col, 30)))

        // Receives only the mark count. barraMarcas asks the sampler for the number of pieces
        // itself.
        col.addView(barraMarcas(marcas.size), lp(MATCH, dp(col, 38)))

        val selFija = fila(LinearLayout(col.context), 6)
        // The third label shows the mark index plus 2, so the first mark reads "Mark 2", in line
        // with the start being piece 1 and n marks giving n + 1 pieces.
        val partes = mutableListOf("Start", "End").also { l ->
            if (marcaActiva != null) l.add("Mark ${marcaActiva + 2}")
        }
        // With a mark active the third segment is selected. Otherwise any nonzero editando shows
        // as End.
        val selectorTope = segmentado(
            selFija.context, partes,
            sel = if (marcaActiva != null) 2 else minOf(editando, 1)
        ) { s ->
            editando = if (s == 2) editando else s
            pintar()
        }
        // The control is widened from 150 to 230 dp when it carries the third segment.
        selFija.addView(selectorTope, lp(dp(selFija, if (marcaActiva != null) 230 else 150), dp(selFija, 32)))
        selFija.addView(View(selFija.context), lp(0, 1, 1f))
        // Window widths in seconds, matching the labels 20 ms, 100 ms and 500 ms.
        val ventanas = listOf(0.02, 0.10, 0.50)
        // Picks the segment whose width is within 0.0005 s of the current one. A width set by
        // pinch that matches none gives -1, and no segment is highlighted.
        selFija.addView(
            segmentado(
                selFija.context, listOf("20 ms", "100", "500"),
                ventanas.indexOfFirst { abs(it - ventanaFina) < 0.0005 }
            ) { i2 ->
                ventanaFina = ventanas[i2]
                // Updates the live fine view at once. The pintar() that follows rebuilds it with
                // the new width anyway.
                fina?.ventana = ventanaFina
                fina?.invalidate()
                pintar()
            },
            lp(dp(selFija, 170), dp(selFija, 32))
        )
        col.addView(selFija, lp(MATCH, dp(col, 32)))

        // The fine view asks for its center through the lambda on each use, so it follows the
        // handle while the handle is dragged.
        val fino = OndaFina(
            col.context, m, i,
            // Centra en la muestra que se está editando.
            { marcaActual(m) },
            ventanaFina
        ).apply {
            // The fine view reports positions in samples. moverMarca converts them to fractions
            // and applies the 64-sample clamp.
            alMover = { moverMarca(it, m) }
            // The audition on release plays only when start or end was moved, not a mark.
            alSoltar = {
                sampler.guardar()
                if (oirAlSoltar && this@AreaSample.marcaActiva == null) oir()
                pintar()
            }
            // A pinch only stores the new width. It takes effect in the window label and segments
            // at the next rebuild.
            alPellizcar = { v -> ventanaFina = v }
        }
        fina = fino
        col.addView(fino, lp(MATCH, dp(col, 130)))

        // Empuja la marca o el tope que se edita unos milisegundos.
        fun empujar(t: String, ms: Int): TextView = chip(t) {
            // ms * sr / 1000 is integer arithmetic, so at 44100 Hz a -10 nudge moves 441 samples
            // back and a +1 nudge moves 44 samples. Unlike drags, each nudge is saved and rebuilt
            // at once.
            moverMarca(marcaActual(m) + ms * m.sr / 1000, m)
            sampler.guardar()
            pintar()
        }

        val pasos = fila(LinearLayout(col.context), 6)
        pasos.addView(
            empujar("−10", -10),
            lp(dp(pasos, 40), dp(pasos, 32))
        )
        pasos.addView(
            empujar("−1", -1),
            lp(dp(pasos, 36), dp(pasos, 32))
        )
        // Position of the edited handle in seconds. 22050 samples at 44100 Hz shows "0.500 s".
        pasos.addView(
            texto(pasos.context, String.format("%.3f s", marcaActual(m).toDouble() / m.sr), 12f, skin.tinta, centrado = true)
                .apply { gravity = Gravity.CENTER },
            lp(dp(pasos, 66), WRAP)
        )
        pasos.addView(
            empujar("+1", 1),
            lp(dp(pasos, 36), dp(pasos, 32))
        )
        pasos.addView(
            empujar("+10", 10),
            lp(dp(pasos, 40), dp(pasos, 32))
        )
        pasos.addView(View(pasos.context), lp(0, 1, 1f))
        // A selected mark gets Delete and Hit. A selected start gets "To the hit". A selected end
        // gets neither.
        if (marcaActiva != null) {
            val q = marcaActiva
            chip("") {
                sampler.quitarMarca(i, q)
                editando = 0
                pintar()
            }.apply {
                text = ""
                background = caja(skin.panel, 0f, context, redondo = true)
            }
            // 🗑  eliminar marca
            pasos.addView(LinearLayout(pasos.context).columna().apply {
                // Removes the selected mark. editando goes back to 0 because later mark indices
                // shift down by one.
                background = caja(skin.panel, 0f, context, redondo = true)
                addView(icono(context, "trash", skin.boton, 14), FrameLayout.LayoutParams(dp(this, 14), dp(this, 14), Gravity.CENTER))
                addView(texto(context, "Delete", 10f, skin.boton, Typeface.BOLD), lp(WRAP, WRAP)); gravity = Gravity.CENTER; setPadding(dp(this, 8), 0, dp(this, 8), 0)
                alApretar(this) {
                    sampler.quitarMarca(i, q)
                    editando = 0
                    pintar()
                }
            }, lp(WRAP, dp(pasos, 32)))
            // 🎯 ajustar al golpe: lo busca entre esta marca y la siguiente
            pasos.addView(boton("Hit", "scope", lleno = true) {
                // The search for a hit stops at the next mark, or at the selection end when this
                // is the last mark.
                val hasta = if (q + 1 < marcas.size) (marcas[q + 1] * m.largo).toInt() else fin
                // Picador.ataque searches from the mark's current sample up to `hasta`. A null
                // result leaves the mark where it is and shows a message.
                val golpe = Picador.ataque(m, marcaActual(m), hasta)
                if (golpe != null) {
                    // The hit's sample index is turned back into a fraction before it is stored on
                    // the mark.
                    sampler.moverMarca(i, q, golpe.toDouble() / m.largo)
                    pintar()
                } else aviso(pasos.context, "Couldn't find a clear hit near this mark.")
            }, lp(WRAP, dp(pasos, 32)))
        } else if (editando == 0) {
            // Lleva el inicio al golpe.
            pasos.addView(
                boton("To the hit", "scope", lleno = true) {
                    // Moves the pad's start to a hit through the sampler. It auditions like a drag
                    // release, then rebuilds.
                    sampler.ajustarAlGolpe(i)
                    if (oirAlSoltar) oir()
                    pintar()
                },
                lp(WRAP, dp(pasos, 32))
            )
        }
        col.addView(pasos, lp(MATCH, dp(col, 32)))

        // Botón de escucha (suena mientras se mantiene) y alternadores.
        val acciones = fila(LinearLayout(col.context), 8)

        // Local toggle tile with icon and caption. It is filled with the accent color when on and
        // runs f on press.
        fun alternar(ic: String, t: String, on: Boolean, f: () -> Unit): LinearLayout =
            LinearLayout(acciones.context).columna(3).apply {
                background = caja(if (on) skin.acento else skin.panel, 12f, context)
                gravity = Gravity.CENTER
                addView(
                    icono(context, ic, if (on) skin.tintaAcento else skin.boton, 18),
                    FrameLayout.LayoutParams(dp(acciones, 18), dp(acciones, 18), Gravity.CENTER)
                )
                addView(texto(context, t, 11f, if (on) skin.tintaAcento else skin.boton, Typeface.BOLD), lp(WRAP, WRAP))
                alApretar(this, f)
            }

        acciones.addView(FrameLayout(acciones.context).apply {
            background = caja(skin.acento, 12f, context)
            val en = fila(LinearLayout(context), 6)
            en.gravity = Gravity.CENTER
            en.addView(icono(en.context, "play.fill", skin.tintaAcento, 16))
            en.addView(texto(en.context, "Listen", 16f, skin.tintaAcento, peso = Typeface.BOLD))
            addView(en, FrameLayout.LayoutParams(MATCH, MATCH))
            // Hold to listen: press starts the pad, and release or cancel calls soltarPad.
            // Returning true claims the whole gesture, so UP and CANCEL reach this listener.
            setOnTouchListener { v, ev ->
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> { oir(); v.background = caja(skin.tinta, 12f, context) }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        sampler.soltarPad(i); v.background = caja(skin.acento, 12f, context)
                    }
                }
                true
            }
        }, lp(0, dp(acciones, 50), 1f))
        // Reverse is flipped on a copy, saved and rebuilt, so the tile color reflects the new
        // value.
        acciones.addView(alternar("arrow.left.arrow.right", "Reverse", pad.reverse) {
            cambiar { it.reverse = !it.reverse }
        }, lp(dp(acciones, 54), dp(acciones, 50)))
        acciones.addView(alternar("ear", "Hear", oirAlSoltar) {
            // oirAlSoltar lives in the companion. Turning it off here also affects the pitch panel
            // switch and every release audition.
            oirAlSoltar = !oirAlSoltar
            pintar()
        }, lp(dp(acciones, 54), dp(acciones, 50)))
        col.addView(acciones, lp(MATCH, dp(col, 50)))

        // Fundidos.
        val fades = fila(LinearLayout(col.context), 10)
        // Selection length in seconds, used as the top of both fade sliders. 22050 samples at
        // 44100 Hz gives 0.5 s.
        val maxS = (fin - ini)
            .toDouble() / m.sr
        // Fade drags use the no-save path. perillaFade's release handler saves them.
        fades.addView(
            perillaFade("Fade in", pad.fadeIn, maxS) { v -> cambiar(guardar = false) { it.fadeIn = v } },
            lp(0, WRAP, 1f)
        )
        fades.addView(
            perillaFade("Fade out", pad.fadeOut, maxS) { v -> cambiar(guardar = false) { it.fadeOut = v } },
            lp(0, WRAP, 1f)
        )
        col.addView(fades, lp(MATCH, WRAP))

        // Recorte: solo activo si la selección no cubre toda la muestra.
        val trim = fila(LinearLayout(col.context), 8)
        // Trim is enabled only when the start is past 1e-4 or the end is before 0.9999, that is,
        // when the selection does not already span the whole sample.
        trim.addView(
            boton("Trim to the selection", "scissors", activo = pad.inicio > 1e-4 || pad.fin < 0.9999) {
                sampler.recortar(i); pintar()
            },
            lp(0, dp(trim, 40), 1f)
        )
        // Undo appears only when the sampler's last trim belongs to this pad.
        sampler.ultimoRecorte?.let { recorte ->
            if (recorte.pad == i) trim.addView(
                boton("Undo", "arrow.uturn.backward") { sampler.deshacerRecorte(); pintar() },
                lp(WRAP, dp(trim, 40))
            )
        }
        col.addView(trim, lp(MATCH, dp(col, 40)))

        // Pista / estado: si hay marcas, explica el modo por marcas con sus números.
        col.addView(
            if (marcas.isNotEmpty()) {
                // With n marks the sample splits into n + 1 pieces, counting the piece that begins
                // at the start.
                texto(
                    col.context,
                    "${marcas.size + 1} pieces · tap Marks for another, hold for more options · drag the numbers to fine-tune.",
                    11f,
                    skin.acento,
                    peso = Typeface.BOLD
                ).apply { isSingleLine = false }
            } else {
                // Uses the same truncated sample bounds: 22050 samples at 44100 Hz with a 0.02
                // window reads "Length 0.500 s … 20 ms around the start".
                texto(
                    col.context,
                    "Length %.3f s · pinch the waves to zoom in · below you see %.0f ms around the %s".format(
                        (fin - ini).toDouble() / m.sr,
                        ventanaFina * 1000,
                        if (marcaActiva != null) "mark ${marcaActiva + 2}" else if (editando == 0) "start" else "end"
                    ),
                    11f,
                    skin.tenue
                ).apply { isSingleLine = false }
            }
        )
        col.addView(View(col.context), lp(MATCH, dp(col, 20)))
        return col
    }

    // posición que se está editando: la marca activa, o el inicio / fin del pad
    private fun fijoPosicion(activa: Int?, marcas: List<Double>): Double =
        activa?.let { marcas[it] } ?: if (editando == 0) sampler.pad(i).inicio else sampler.pad(i).fin

    private fun fijoEmpujar(m: Muestra, t: String, ms: Int): TextView = chip(t) {
        moverMarca(marcaActual(m) + ms * m.sr / 1000, m)
        sampler.guardar()
        pintar()
    }

    private fun fijoAlternar(fila: LinearLayout, ic: String, on: Boolean, f: () -> Unit): FrameLayout =
        FrameLayout(fila.context).apply {
            background = caja(if (on) skin.acento else skin.panel, 10f, context)
            addView(
                icono(context, ic, if (on) skin.tintaAcento else skin.boton, 18),
                FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER),
            )
            alApretar(this, f)
        }

    /**
     * Fade control with a label and a 0–1 slider that maps to seconds along a square curve. Short
     * fades get most of the slider travel.
     */
    private fun perillaFade(t: String, valor: Double, maximo: Double, f: (Double) -> Unit): LinearLayout =
        LinearLayout(context).columna().apply {
            // Label format: 0 or less shows "No", 0.25 shows "250 ms", and 1.5 shows "1.50 s".
            fun txt(v: Double): String =
                if (v <= 0.0) "No"
                else if (v < 1.0) "%.0f ms".format(1000 * v)
                else "%.2f s".format(v)

            // Top of at least 0.01 s, so an empty selection still gives a non-zero divisor and
            // range.
            val tope = max(0.01, maximo)
            setPadding(dp(10), dp(6), dp(10), dp(6))
            background = caja(skin.panel, 10f, context)
            val lbl = texto(context, txt(valor), 12f, if (valor > 0.0) skin.acento else skin.tenue, negrita = true)
            addView(LinearLayout(context).fila().apply {
                addView(texto(context, t, 12f, skin.tinta, Typeface.BOLD), lp(0, WRAP, 1f))
                addView(lbl)
            })
            // el deslizador va de 0 a 1 con curva cuadrática: más precisión en fundidos cortos
            addView(deslizador(context, sqrt(min(1.0, valor / tope)), 0.0, 1.0, {
                // Saving happens on release only, and playback follows it when the Hear toggle is
                // on.
                sampler.guardar()
                if (oirAlSoltar) oir()
            }) { x ->
                val v = if (x < 0.01) 0.0 else x * x * tope
                // Below 0.01 the slider snaps to no fade. Otherwise x² × top is used, so x = 0.5
                // with a 2 s top gives 0.5 s.
                f(v)
                lbl.text = txt(v)
                lbl.setTextColor(if (v > 0.0) skin.acento else skin.tenue)
            })
        }

    /**
     * n is the sampler's piece count, but only when marks exist. Chop and Build stay disabled
     * until there are at least two pieces.
     */
    private fun barraMarcas(nMarcas: Int): LinearLayout = LinearLayout(context).fila(6).apply {
        val n = if (nMarcas > 0) sampler.cortes(i).size else 0
        // A tap adds a mark. When the sampler returns its index, that mark becomes the edited
        // handle.
        val marcas = boton(if (n > 1) "Marks · $n" else "Marks", "flag") {
            sampler.anadirMarca(i)?.let { editando = it + 2 }
            pintar()
        }
        // A long press opens a menu: a header with no action, equal splits into 2, 4, 8 or 16,
        // split on hits, add a mark, and, when pieces exist, remove all marks.
        marcas.setOnLongClickListener { v ->
            val ops = mutableListOf<Pair<String, (() -> Unit)?>>("Mark in equal parts" to null)
            for (q in listOf(2, 4, 8, 16)) {
                ops.add("$q pieces" to { marcar(q) })
            }
            ops.add("Mark on the hits" to { marcar(null) })
            ops.add("Add a mark" to {
                // The new mark is requested right after the selected mark when one exists, or at
                // the sampler's own choice when none does.
                sampler.anadirMarca(i, marcaActiva?.let { it + 1 })?.let { editando = it + 2 }
                pintar()
            })
            if (n > 1) {
                ops.add("Remove the marks" to {
                    // Drops this pad's whole entry from the marks map, then selects the start
                    // again.
                    sampler.marcas.remove(i)
                    editando = 0
                    pintar()
                })
            }
            menu(v, ops)
            // Returning true consumes the long press, so the tap action does not also run.
            true
        }
        addView(marcas, lp(0, dp(38), 1f))
        addView(boton("Chop", "square.split.2x1", activo = n >= 2) { preparar(false) }, lp(0, dp(38), 1f))
        addView(boton("Build", "dot.squareshape.split.2x2", true, n >= 2) { preparar(true) }, lp(0, dp(38), 1f))
    }

    /**
     * Places marks either in n equal parts or on detected hits (null). The sampler returns the
     * resulting piece count.
     */
    private fun marcar(n: Int?) {
        val q = sampler.ponerMarcas(i, n)
        editando = 0
        // Fewer than 2 pieces means nothing usable was placed. The message depends on whether hits
        // or equal parts were requested.
        if (q < 2) {
            aviso(context, if (n == null) "No clear hits found. Try equal parts." else "The region is too short to chop.")
        } else if (sampler.destinoPicar(i, q).size < q) {
            aviso(
                context,
                "Heads up: from " + nombre(i) + " only " + sampler.destinoPicar(i, q).size +
                    " pieces fit in this bank. For 16, put the loop on pad 1.",
            )
        }
        pintar()
    }

    /**
     * Drops the decimal for whole tempos: 120.0 shows "120" and 92.5 shows "92.5".
     */
    private fun bpmTexto(b: Double): String =
        if (b == round(b)) b.toInt().toString() else "%.1f".format(b)

    /**
     * Counts 4 beats as a bar: 8 gives "2 bars", 4 gives "1 bar", 2 gives "2 beats" and 1 gives "1
     * beat".
     */
    private fun compasTexto(t: Double): String =
        if (t >= 4.0) "${(t / 4).toInt()} bar${if (t > 4.0) "s" else ""}"
        else "${t.toInt()} beat${if (t > 1.0) "s" else ""}"

    /**
     * Checks that Chop (armar = false) or Build can proceed, describes the result, and offers the
     * choices in a sheet. It returns early with a message when there are no marks, too few pads,
     * or no loop measurement for Build.
     */
    private fun preparar(armar: Boolean) {
        val n = sampler.cortes(i).size
        if (n <= 1) {
            aviso(context, "Add marks first.")
            return
        }
        val destino = sampler.destinoPicar(i, n)
        if (destino.size < n) {
            aviso(
                context,
                "Not enough pads: from " + nombre(i) + " " + destino.size + " fit and there are " + n +
                    " pieces. Move the loop to the bank's pad 1 or remove marks.",
            )
            return
        }
        // Only the first measurement (beats and BPM) is used for the text. Build cannot continue
        // without it.
        val med = sampler.medidasLoop(i).firstOrNull()
        if (armar && med == null) {
            aviso(context, "Couldn't measure this loop.")
            return
        }
        val rango = nombre(destino.first()) + "–" + nombre(destino.last())
        var t = if (!armar) {
            "Chop into ${destino.size} pieces: $rango."
        } else {
            "Build «${sampler.patron.nombre}» with ${destino.size} pieces on $rango" +
                ": each one lands where it was in the loop. It's " + compasTexto(med!!.first) +
                (if (abs(med.second - sampler.proyecto.bpm) < 0.5) " at ${bpmTexto(sampler.proyecto.bpm)} BPM."
                else ": the loop runs at ${bpmTexto(med.second)} BPM and the project at ${bpmTexto(sampler.proyecto.bpm)}.") +
                " The rest of the section stays (you can undo)."
        }
        // The selected pad keeps the first piece, so it is named in every summary.
        t = "$t ${nombre(i)} stays as piece 1."
        // Counts destination pads, other than this one, that already hold a sample and will be
        // overwritten.
        val usados = destino.count { it != i && sampler.pad(it).tieneSample }
        if (usados > 0) t = "$t $usados of those pads already have a sound and get replaced."

        // Chop gets one option. Build gets one option when the loop's BPM is within 0.5 of the
        // project's, and otherwise choices to adopt the loop tempo or stretch the pieces.
        val ops = mutableListOf<Pair<String, (() -> Unit)?>>()
        if (!armar) {
            ops.add("Chop" to {
                // picar returns the pads that received pieces. The confirmation is shown only when
                // more than one was filled.
                val d1 = sampler.picar(i)
                if (d1.size > 1) {
                    aviso(
                        context,
                        "Done: ${d1.size} pieces on " + nombre(d1.first()) + "–" + nombre(d1.last()) +
                            ". They're in Pads, each one one-shot.",
                    )
                }
                editando = 0
                pintar()
            })
        } else {
            val m = med!!
            if (abs(m.second - sampler.proyecto.bpm) < 0.5) {
                // Tempos already match, so nothing is switched and the beat count is left to the
                // sampler (null).
                ops.add("Build" to { hacer(false, null) })
            } else {
                // Switches the project to the loop's BPM using the primary beat count.
                ops.add("Project to ${bpmTexto(m.second)} BPM (the loop's)" to { hacer(true, m.first) })
                // otra medida del loop: el doble o la mitad de compases
                sampler.medidasLoop(i).drop(1)
                    .firstOrNull { it.first == m.first * 2 || it.first == m.first / 2 }
                    ?.let { o ->
                        ops.add("Project to ${bpmTexto(o.second)} BPM (${compasTexto(o.first)})" to { hacer(true, o.first) })
                    }
                // Keeps the project tempo and passes the loop's beat count, so the pieces are
                // stretched to fit.
                ops.add("Keep ${bpmTexto(sampler.proyecto.bpm)} BPM and stretch the pieces" to { hacer(false, m.first) })
            }
        }

        // The sheet shows the summary, then one button per option. Each button closes the sheet
        // before running its action.
        val lista = LinearLayout(context).columna(8)
        // Assigned only after the buttons are created. The buttons can only be pressed once the
        // sheet is on screen, so they find it set.
        lateinit var d: Dialog
        lista.addView(nota(t))
        for ((txt, f) in ops) {
            // A lone option is drawn filled to show it is the action to take.
            lista.addView(boton(txt, null, ops.size == 1) {
                d.dismiss()
                f?.invoke()
            }, lp(MATCH, dp(42)))
        }
        d = hoja(context, if (armar) "Build" else "Chop", lista, null) {}
    }

    /** Arma las piezas en los pads a partir del actual, avisa si salió más de una y repinta. */
    private fun hacer(delLoop: Boolean, tiempos: Double?) {
        // armar returns how many pieces it placed. The message names the pads from this one to
        // this plus q - 1.
        val q = sampler.armar(i, delLoop, tiempos)
        if (q > 1) {
            aviso(context, "Built: $q pieces on ${nombre(i)}\u2013${nombre(i + q - 1)} and in \u00ab${sampler.patron.nombre}\u00bb, each where it goes. Press play.")
        }
        editando = 0
        pintar()
    }

    /**
     * Builds the Pad tab. Most controls save and rebuild through cambiar, while the volume slider
     * saves on release.
     */
    private fun abajo(m: Muestra): LinearLayout {
        val c = columna(LinearLayout(context), 18)
        val pd = sampler.pad(i)

        // --- Nombre ---
        val nombre = EditText(c.context).apply {
            setText(pd.nombre)
            setTextColor(skin.tinta); setSingleLine(true)
            typeface = Typeface.DEFAULT_BOLD
            background = caja(skin.panel, 10f, context); setPadding(dp(10), dp(10), dp(10), dp(10))
            // Pressing the keyboard action commits the trimmed name, cut to 24 characters.
            // Returning false lets the default action proceed.
            setOnEditorActionListener { v, _, _ ->
                cambiar { it.nombre = v.text.toString().trim().take(24) }; false
            }
            // Losing focus also commits, but only when the text differs from the stored name, so
            // an unchanged field causes no save or rebuild.
            setOnFocusChangeListener { v, f ->
                if (!f) {
                    val t = (v as EditText).text.toString().trim().take(24)
                    if (t != sampler.pad(i).nombre) cambiar { it.nombre = t }
                }
            }
        }
        c.addView(seccion("Name", nombre))

        // --- Modo + polifonía ---
        c.addView(seccion("How it plays",
            segmentado(c.context, ModoPad.entries.map { it.nombre }, pd.modo.ordinal) {
                // The segment index maps straight to a ModoPad entry by its ordinal.
                cambiar { x -> x.modo = ModoPad.entries[it] }
            },
            nota(pd.modo.ayuda),
            interruptor("Polyphonic", "If you play it again it stacks on top of the one already playing, and no other pad cuts it.",
                pd.poli) { v -> cambiar { it.poli = v } }
        ))

        // --- Afinación ---
        c.addView(afinacion(m))

        // --- Volumen del pad ---
        val lblVol = texto(c.context, "${(pd.volumen * 100).toInt()} %", 12f, skin.tinta,
            bold = true)
        // Volume runs from 0 to 1.5, so 150% boosts the pad. Drags skip saving and the label
        // updates in place, so 1.25 reads "125 %".
        c.addView(seccion("Volume", fila(LinearLayout(c.context), 8).apply {
            addView(deslizador(c.context, pd.volumen, 0.0, 1.5, {
                // Saving happens on release only.
                sampler.guardar()
            }) { v ->
                cambiar(false) { x -> x.volumen = v }
                lblVol.text = "${(100 * v).toInt()} %"
            }, lp(0, WRAP, peso = 1f))
            addView(lblVol, lp(dp(46), WRAP))
        }))

        // --- Grupo ---
        val btGrupo = etiqueta(c.context,
            if (pd.grupo == 0) "None" else sampler.proyecto.grupos[pd.grupo - 1].nombre,
            "chevron.up.chevron.down") { v ->
            menu(v, listOf("None" to { cambiar { x -> x.grupo = 0 } }) +
                (1..Proyecto.N_GRUPOS).map { g -> sampler.proyecto.grupos[g - 1].nombre to {
                    // Group 0 means no group. Groups 1 to N_GRUPOS index the project's group list
                    // at g - 1.
                    cambiar { x -> x.grupo = g }
                } })
        }
        // The group button is sized here because seccion adds its children as MATCH by WRAP, and
        // this sets the height.
        btGrupo.layoutParams = lp(WRAP, c.dp(32))
        c.addView(seccion("Group", btGrupo,
            nota("Pads in a group are controlled together: pitch, volume, mute, solo and whether they cut each other (hi-hat). That's set in the Groups tab.")))

        // --- Cadena de acciones ---
        c.addView(seccion("Triggers other pads", disparaOtros()))

        // --- Color ---
        c.addView(seccion("Color", fila(LinearLayout(c.context), 10).apply {
            // One swatch per theme pad color. The current one gets a 3-wide ink border.
            for (k in skin.pads.indices) {
                addView(View(context).apply {
                    background = caja(skin.pads[k], 0f, context,
                        if (pd.color == k) skin.tinta else null, 3f, true)
                    alApretar(this) { cambiar { x -> x.color = k } }
                }, lp(dp(30), dp(30)))
            }
        }))

        // --- Reemplazar / quitar ---
        c.addView(fila(LinearLayout(c.context), 8).apply {
            // The import callback receives this action row as the anchor view.
            addView(boton("Change sound", "square.and.arrow.down") { importar(this@apply) },
                lp(0, dp(44), 1f))
            addView(boton("Remove", "trash") {
                confirmar(context, "Remove the sample? This pad's audio is deleted from the beat (if another pad uses the same audio, that one stays).",
                    "Remove") {
                    // The pad is cleared from the pattern before its sample is removed, and the
                    // panel is rebuilt after both.
                    sampler.borrarPadDelPatron(i)
                    sampler.quitarSample(i); pintar()
                }
            }, lp(0, dp(44), 1f))
        }, lp(MATCH, c.dp(44)))

        c.addView(View(c.context), lp(MATCH, c.dp(20)))
        return c
    }

    /** Un interruptor con título, nota y el control. */
    private fun interruptor(titulo: String, ayuda: String?, on: Boolean,
                            onCambia: (Boolean) -> Unit): LinearLayout {
        // Shared row with title, optional note and a Switch. The listener is attached after
        // isChecked is set, so the starting state does not fire onCambia.
        val f = fila(LinearLayout(context), 10)
        val cols = columna(LinearLayout(f.context), 2).apply {
            addView(texto(context, titulo, 14f, skin.tinta, Typeface.BOLD))
            if (ayuda != null) addView(nota(ayuda))
        }
        f.addView(cols, lp(0, WRAP, peso = 1f))
        f.addView(Switch(f.context).apply {
            isChecked = on; setOnCheckedChangeListener { _, v -> onCambia(v) }
        })
        return f
    }

    // Panel con los otros pads que dispara este pad, con los controles para agregarlos o quitarlos.
    // Cada uno con su color; tocar uno lo quita.
    private fun disparaOtros(): LinearLayout {
        val col = columna(LinearLayout(context), 8)
        val pad = sampler.pad(i)
        val lista = pad.dispara

        // One removable chip per triggered pad, in a horizontal scroll row, shown only when the
        // list is not empty.
        if (lista.isNotEmpty()) {
            val scroll = HorizontalScrollView(col.context).apply { isHorizontalScrollBarEnabled = false }
            val fil = LinearLayout(scroll.context).fila(8)
            lista.forEach { id ->
                val o = sampler.pad(id)
                val chip = LinearLayout(fil.context).fila(6).apply { setPadding(dp(10), 0, dp(10), 0); background = caja(skin.panel, 0f, context, redondo = true) }
                chip.addView(View(chip.context).apply { background = caja(skin.pad(o.color), 0f, context, redondo = true) }, lp(chip.dp(10), chip.dp(10)))
                chip.addView(texto(chip.context, if (o.nombre.isEmpty()) nombre(id) else "${nombre(id)} ${o.nombre}", 12f, skin.tinta, Typeface.BOLD))
                chip.addView(icono(chip.context, "xmark", conAlfa(skin.tinta, 0.6f), 9))
                // Tapping a chip removes that pad id from the list on a copy, then saves and
                // rebuilds.
                chip.alApretar { cambiar { p -> p.dispara.remove(id) } }
                fil.addView(chip, lp(WRAP_CONTENT, fil.dp(32)))
            }
            scroll.addView(fil); col.addView(scroll)
        }

        // Agregar otro: sólo pads que suenen, que no sean este y que no estén ya en la lista. Máx. 4.
        val candidatos = sampler.proyecto.pads.filter { it.id != i && it.suena && it.id !in lista }
        // The add button is hidden once 4 pads are linked, and disabled when no pad qualifies.
        if (lista.size < 4) col.addView(etiqueta(col.context, if (lista.isEmpty()) "Pick a pad" else "Add another", "plus", candidatos.isNotEmpty()) { v ->
            val ops = mutableListOf<Pair<String, (() -> Unit)?>>()
            // The menu is grouped by bank. Each bank with candidates gets a header entry with no
            // action, and banks with none are skipped.
            for (b in 0 until Proyecto.BANCOS) {
                val delBanco = candidatos.filter { it.banco == b }
                if (delBanco.isEmpty()) continue
                ops += "Bank ${Proyecto.LETRAS[b]}" to null                              // encabezado
                delBanco.forEach { o -> ops += (if (o.nombre.isEmpty()) nombre(o.id) else "${nombre(o.id)} · ${o.nombre}") to { cambiar { it.dispara.add(o.id) } } }
            }
            menu(v, ops)
        }, lp(WRAP_CONTENT, col.dp(32)))

        // Help text for the trigger list, shown under it whether or not the list is empty.
        col.addView(nota("Every time this pad plays (tapped, by MIDI or in the sequence) these play too, with the same force. No need to put them in the sequence. Up to 4; tap one to remove it."))
        return col
    }

    /**
     * Builds the pitch panel: listen and stop, the auto-replay switch, the pitch and time lock,
     * semitones, cents, the tempo section, and a detected-note readout.
     */
    private fun afinacion(m: Muestra): LinearLayout {
        val col = columna(LinearLayout(context), 8)
        val p = sampler.pad(i)
        col.addView(texto(col.context, "Pitch and time", 12f, skin.tenue, Typeface.BOLD))
        // Botones para oír el sample desde el inicio y para pararlo.
        val btns = fila(LinearLayout(col.context), 8)
        btns.addView(
            boton("Listen from the start", "play.fill", true) { sampler.oirDeNuevo(i) },
            lp(0, btns.dp(44), 1f),
        )
        // Parar la escucha.
        btns.addView(
            boton("Stop", "stop.fill") { sampler.pararOir(i) },
            lp(WRAP, btns.dp(44)),
        )
        col.addView(btns, lp(MATCH, col.dp(44)))
        // Si está activo, cada cambio de tono vuelve a reproducir el sample
        // para oír el resultado al instante.
        col.addView(
            interruptor("Play it again when the pitch changes", null, oirAlSoltar) {
                // This writes the same companion flag as the Hear tile in the Sample tab.
                oirAlSoltar = it
            },
        )
        // Vínculo pitch↔tiempo.
        val juntos = p.juntos
        // The whole lock row acts as a toggle. Tapping it flips `juntos` through ponerJuntos on a
        // copy, then saves and rebuilds.
        col.addView(fila(LinearLayout(col.context), 10).apply {
            setPadding(dp(10), dp(10), dp(10), dp(10))
            background = caja(if (juntos) conAlfa(skin.acento, 0.22f) else skin.panel,
                10f, context, if (juntos) skin.acento else null, 1.5f)
            addView(icono(context, if (juntos) "lock.fill" else "lock.open",
                skin.tinta, 20), lp(dp(26), dp(22)))
            addView(columna(LinearLayout(context), 1).apply {
                addView(texto(context,
                    if (juntos) "Pitch and time together" else "Pitch and time separate",
                    14f, skin.tinta, Typeface.BOLD))
                addView(nota(
                    if (juntos) "Like tape: raising the pitch speeds it up."
                    else "Change the pitch without changing the time, and the other way around."))
            }, lp(0, WRAP, 1f))
            alApretar {
                // The sample is replayed only when auto-replay is on.
                cambiar { it.ponerJuntos(!juntos) }
                // Volver a oírlo al instante (si el auto-replicado está activo).
                if (oirAlSoltar) sampler.oirDeNuevo(i)
            }
        }, lp(MATCH, WRAP))
        // Tono.
        col.addView(fila(LinearLayout(col.context), 8).apply {
            addView(texto(context, "Semitones ", 14f, skin.tenue))
            addView(texto(context, if (p.semitonos > 0) "+${p.semitonos}" else "${p.semitonos}",
                15f, skin.tinta, Typeface.BOLD, true), lp(0, WRAP, 1f))
            // Semitones step by 1 and stay within ±24. `p` is re-read at every rebuild, so the
            // check sees the latest value.
            addView(chip("−") { if (p.semitonos > -24) {
                cambiar { it.ponerTono(it.semitonos - 1, it.cents) }
                if (oirAlSoltar) sampler.oirDeNuevo(i) } }, lp(dp(44), dp(32)))
            addView(chip("+") { if (p.semitonos < 24) {
                cambiar { it.ponerTono(it.semitonos + 1, it.cents) }
                if (oirAlSoltar) sampler.oirDeNuevo(i) } }, lp(dp(44), dp(32)))
        }, lp(MATCH, col.dp(32)))
        // Cents con deslizador.
        val lblC = texto(col.context, if (p.cents > 0) "+${p.cents}" else "${p.cents}",
            13f, skin.tinta, mono = true)
        col.addView(fila(LinearLayout(col.context), 8).apply {
            addView(texto(context, "Cents", 14f, skin.tenue), lp(dp(50), WRAP))
            // Cents slider from -50 to 50. Drags round to an integer (12.6 becomes 13) and apply
            // without saving, and release saves, replays and rebuilds.
            addView(deslizador(context, p.cents.toDouble(), -50.0, 50.0, {
                // Al soltar: guarda, replica el sample y redibuja.
                sampler.guardar(); if (oirAlSoltar) sampler.oirDeNuevo(i); pintar()
            }) { v ->
                // Arrastrar: cambia el tono sin guardar y actualiza la etiqueta.
                val c = round(v).toInt()
                cambiar(false) { it.ponerTono(it.semitonos, c) }
                lblC.text = if (c > 0) "+$c" else "$c"
            }, lp(0, WRAP, 1f))
            addView(lblC, lp(dp(38), WRAP))
        })
        col.addView(tiempo(m))
        // Detección automática del tono del sample, cacheada por
        // pad+recorte+archivo; sugiere los cents que lo acercan a la nota
        // más cercana.
        val clave = "$i-${p.inicio}-${p.fin}-${p.archivo}"
        // Detection runs only when the pad, the trim points or the file change. Moving the start
        // by any amount triggers it again.
        if (clave != detectadoPara) {
            detectadoPara = clave
            // Only the selected region, converted from fractions to sample indices, is analysed.
            deteccion = Afinador.detectar(m, (p.inicio * m.largo).toInt(),
                (p.fin * m.largo).toInt())
        }
        // The detected frequency is scaled by the pad's pitch, 2^((semitones + cents/100)/12),
        // before naming the note. At +12 semitones a 220 Hz sample reads as 440 Hz.
        deteccion?.let { hz ->
            val rate = 2.0.pow((p.semitonos + p.cents / 100.0) / 12)
            // Afinador.nota returns the nearest note name and the offset in cents. An offset of 0
            // counts as in tune.
            val (nombre, desv) = Afinador.nota(hz * rate)
            col.addView(fila(LinearLayout(col.context), 8).apply {
                setPadding(dp(10), dp(10), dp(10), dp(10))
                background = caja(skin.panel, 10f, context)
                addView(icono(context, "tuningfork", skin.tinta, 16))
                addView(texto(context,
                    "Sounds like " + nombre + if (desv == 0) " · in tune"
                    else " · " + "%+d cents".format(desv),
                    14f, skin.tinta), lp(0, WRAP, 1f))
                if (desv != 0) addView(chip("Tune") {
                    // Tune subtracts the offset from the current cents, clamped to ±50. Cents 10
                    // with an offset of +15 becomes -5.
                    cambiar { it.cents = (p.cents - desv).coerceIn(-50, 50) }
                }, lp(dp(60), dp(32)))
            }, lp(MATCH, WRAP))
        } ?: col.addView(nota(
            "I can't find a clear note in this piece (drums or noise). Tune by ear with the piano (tuning fork button at the top)."))
        return col
    }

    // ---------- tempo: el deslizador es log2, 0 = centro ----------
    private fun tiempo(m: Muestra): LinearLayout {
        // Builds the tempo section. It has two layouts, chosen by whether the pad follows the
        // project tempo.
        val e = LinearLayout(context).columna(6)
        val pd = sampler.pad(i)
        // Selected length in seconds: a 4 s sample trimmed to half gives 2 s.
        val seg = m.segundos * (pd.fin - pd.inicio)
        // Played duration at the current speed. Speed is floored at 0.01, so a zero speed cannot
        // divide by zero.
        val dura = seg / pd.tiempo.coerceAtLeast(0.01)
        // Seconds per beat, with the BPM floored at 1. At 120 BPM this is 0.5 s.
        val negra = 60.0 / sampler.proyecto.bpm.coerceAtLeast(1.0)
        // Example: a 2.2 s selection at 120 BPM is 4.4 beats. 4 is nearest in log2, so alTempo =
        // 2.2 / (4 × 0.5) = 1.1.
        fun log2(x: Double) = ln(x) / ln(2.0)
        // Cantidad redonda de tiempos (1 a 64) más cercana en log2 a la duración de la muestra.
        val tiempos = listOf(1.0, 2.0, 4.0, 8.0, 16.0, 32.0, 64.0)
            .minBy { abs(log2(seg / (it * negra))) }
        // Velocidad que deja la muestra justo en `tiempos` tiempos al BPM actual.
        val alTempo = seg / (tiempos * negra)
        // Cantidad de beats de la muestra tocando al BPM actual.
        val sigue = pd.tiemposTempo

        // ¿Sigue el proyecto? determina qué controles mostrar debajo.
        e.addView(
            interruptor(
                "Follows the project tempo",
                if (sigue != null) "Stretches itself to last its beats at ${round(sampler.proyecto.bpm).toInt()} BPM, also if you change the BPM."
                else "Off: runs at its own speed, even if you change the BPM.",
                sigue != null
            ) {
                // The sampler decides the beat count when following is switched on. The panel then
                // rebuilds into the matching layout.
                sampler.ponerSigueTempo(i, it)
                if (oirAlSoltar) sampler.oirDeNuevo(i)
                pintar()
            }
        )

        // In follow mode the beat count is the only control. Speed and duration appear only as a
        // read-out.
        if (sigue != null) {
            // Modo conectado: la cantidad de beats es EL control. Bajo él
            // el resultado real. Nada más — velocidad y duración se derivan.
            e.addView(LinearLayout(e.context).fila(8).apply {
                addView(texto(context, "Lasts ${textoTiempos(sigue)}", 14f, skin.tinta, Typeface.BOLD),
                    lp(0, WRAP, 1f))
                addView(chip("÷2") {
                    // Halving stops at ¼ beat: 0.5 becomes 0.25, and at 0.25 the button does
                    // nothing.
                    if (sigue > 0.25) {
                        cambiar { it.tiemposTempo = (sigue / 2).coerceAtLeast(0.25) }
                        if (oirAlSoltar) sampler.oirDeNuevo(i)
                    }
                }, lp(dp(48), dp(32)))
                addView(chip("×2") {
                    // Doubling stops at 64 beats.
                    if (sigue < 64) {
                        cambiar { it.tiemposTempo = (sigue * 2).coerceAtMost(64.0) }
                        if (oirAlSoltar) sampler.oirDeNuevo(i)
                    }
                }, lp(dp(48), dp(32)))
            })
            // Read-out of the derived speed and length. A speed of 1.1 with 2.0 s shows "Speed 110
            // % · lasts 2.00 s".
            e.addView(texto(
                context,
                "Speed %d %% · lasts %.2f s".format(round(pd.tiempo * 100).toInt(), dura),
                12f, skin.tenue, italic = true
            ))
            return e
        }

        // Tempo: speed + duración + saltos al tempo.
        val lblT = texto(context, "${round(pd.tiempo * 100).toInt()} %", 13f, skin.tinta, italic = true)
        e.addView(LinearLayout(e.context).fila(8).apply {
            addView(texto(context, "Time", 14f, skin.tenue), lp(dp(50), WRAP))
            // The slider works in log2 of the speed, from -1 to 1, covering 50% to 200% with 0 at
            // 100%. v = 0.5 gives 2^0.5, shown as "141 %".
            addView(deslizador(e.context, log2(pd.tiempo), -1.0, 1.0, { sampler.guardar(); if (oirAlSoltar) sampler.oirDeNuevo(i); pintar() }) { v ->
                cambiar(guardar = false) { it.ponerTiempo(2.0.pow(v)) }
                lblT.text = "${round(2.0.pow(v) * 100).toInt()} %"
            }, lp(0, WRAP, 1f))
            addView(lblT, lp(dp(52), WRAP))
        })
        e.addView(LinearLayout(e.context).fila(8).apply {
            addView(texto(context, "Lasts %.2f s".format(dura), 12f, skin.tenue, italic = true), lp(0, WRAP, 1f))
            // Resets the speed to 100%. It is dimmed when already within 0.001 of it, but it stays
            // pressable.
            addView(chip("100 %") {
                cambiar { it.ponerTiempo(1.0) }
                if (oirAlSoltar) sampler.oirDeNuevo(i)
            }.apply { alpha = if (abs(pd.tiempo - 1) < 0.001) 0.45f else 1f },
                lp(dp(64), dp(32)))
            // "To tempo" is offered only when the selection is longer than ¾ of a beat. It applies
            // the speed that fits the nearest whole beat count.
            if (seg > 0.75 * negra) {
                addView(boton("To tempo · ${tiempos.toInt()} b", null, true) {
                    cambiar { it.ponerTiempo(alTempo) }
                    if (oirAlSoltar) sampler.oirDeNuevo(i)
                }, lp(WRAP, dp(32)))
            }
        })
        return e
    }

    // "4 bars", "2 beats", "1 beat", "½ beat", "¼ beat".
    private fun textoTiempos(t: Double): String = when {
        // Multiples of 4 become bars: 8 shows "2 bars" and 4 shows "1 bar". 0.5 shows "½ beat" and
        // any other value below 1 shows "¼ beat". 2 shows "2 beats" and 6 shows "6 beats".
        t >= 4 && t % 4 == 0.0 -> "${(t / 4).toInt()} bar${if (t / 4 > 1) "s" else ""}"
        t < 1 -> if (t == 0.5) "½ beat" else "¼ beat"
        else -> "${t.toInt()} beat${if (t > 1) "s" else ""}"
    }

    // ---------- util ----------

    private fun colorGrupo(g: Int) = coloresGrupo[(g - 1).coerceIn(0, coloresGrupo.size - 1)]

    /**
     * Pestaña Grupos: 8 grupos con mute/solo rápido, los pads del grupo elegido,
     * su tono, volumen, efectos y cómo se disparan.
     */
    private fun grupos(): LinearLayout {
        // Builds the Groups tab: group cards with mute and solo, then settings for the chosen
        // group.
        val root = LinearLayout(context).columna(16)
        // Seeds the view on first use: the sampler's current bank, and the selected pad's group
        // when it has one. Later rebuilds keep what the user picked.
        if (bancoGrupos < 0) {
            bancoGrupos = sampler.banco
            if (sampler.pad(i).grupo > 0) grupoVista = sampler.pad(i).grupo
        }
        val g = grupoVista

        // Grupos: 2 filas × 4.
        for (f in 0..1) {
            val row = LinearLayout(context).fila(8)
            for (c in 0..3) {
                // Card numbers run 1 to 8 across two rows of four: row 1, column 2 is group 7.
                val numero = f * 4 + c + 1
                val gr = sampler.proyecto.grupos[numero - 1]
                val card = LinearLayout(context).columna(6)
                val cell = LinearLayout(context).columna(1)
                cell.gravity = Gravity.CENTER
                val color = colorGrupo(numero)
                // The chosen group's card is fully colored, and the others use the same color at
                // 22%.
                cell.background = caja(if (g == numero) color else color.conAlfa(0.22f), 9f, context)
                val tinta = if (g == numero) Color.BLACK else skin.tinta
                cell.addView(texto(context, gr.nombre, 13f, tinta, Typeface.BOLD))
                cell.addView(texto(context, "${sampler.padsDelGrupo(numero).size} pads",
                    10f, tinta.conAlfa(0.75f)))
                cell.alApretar {
                    grupoVista = numero
                    pintar()
                }
                card.addView(cell, lp(MATCH_PARENT, dp(44)))

                // Mute y solo rápidos.
                val fila = LinearLayout(context).fila(4)
                val mute = texto(context, "M", 12f, if (gr.mute) Color.BLACK else skin.tinta, Typeface.BOLD)
                mute.gravity = Gravity.CENTER
                mute.background = caja(if (gr.mute) Color.RED else skin.panel, 7f, context)
                // Mute and solo change the group through the sampler and rebuild, so the card
                // colors follow.
                mute.alApretar { sampler.cambiarGrupo(numero) { it.mute = !it.mute }; pintar() }
                fila.addView(mute, lp(0, dp(30), 1f))
                val solo = texto(context, "S", 12f, if (gr.solo) Color.BLACK else skin.tinta, Typeface.BOLD)
                solo.gravity = Gravity.CENTER
                solo.background = caja(if (gr.solo) Color.YELLOW else skin.panel, 7f, context)
                solo.alApretar { sampler.cambiarGrupo(numero) { it.solo = !it.solo }; pintar() }
                fila.addView(solo, lp(0, dp(30), 1f))
                card.addView(fila, lp(MATCH_PARENT, dp(30)))

                row.addView(card, lp(0, WRAP_CONTENT, 1f))
            }
            root.addView(row, lp(MATCH_PARENT, WRAP_CONTENT))
        }

        // Configuración del grupo elegido.
        val gElegido = g
        // grupoVista is 1-based, so the group record is read at g - 1.
        val gr = sampler.proyecto.grupos[g - 1]
        val cHead = LinearLayout(context).fila(10)
        val punto = View(context)
        punto.background = caja(colorGrupo(gElegido), 0f, context, null, 0f, true)
        cHead.addView(punto, lp(dp(14), dp(14)))
        cHead.addView(texto(context, gr.nombre, 19f, skin.tinta, Typeface.BOLD))
        val lapiz = icono(context, "pencil", skin.acento, 16)
        val renombrar = LinearLayout(context).fila(4).apply { addView(lapiz); addView(texto(context, "Rename", 13f, skin.acento, Typeface.BOLD)) }
        renombrar.alApretar {
            // The new name is trimmed and cut to 14 characters. A blank result is ignored.
            pedirTexto(context, "Group name", gr.nombre, "Change") { nuevo ->
                val n = nuevo.trim().take(14)
                if (n.isNotEmpty()) { sampler.cambiarGrupo(gElegido) { it.nombre = n }; pintar() }
            }
        }
        cHead.addView(renombrar, lp(WRAP, dp(24)))
        cHead.addView(View(context), lp(0, 1, 1f))
        cHead.addView(texto(context, "${sampler.padsDelGrupo(gElegido).size} pads",
            14f, skin.tenue))
        root.addView(cHead)

        // Pads del grupo: se ve el banco elegido; un toque pone o quita el pad.
        root.addView(seccion("Pads in the group · tap to add or remove",
            segmentado(context, (0 until Proyecto.BANCOS).map { "Bank ${Proyecto.LETRAS[it]}" }, bancoGrupos) {
                bancoGrupos = it
                pintar()
            },
            LinearLayout(context).columna(6).also { cuadricula ->
                for (f in listOf(12, 8, 4, 0)) {
                    val filaPads = LinearLayout(context).fila(6)
                    for (c in 0..3) {
                        // Pad index within the chosen bank. Rows are listed 12, 8, 4, 0, so the
                        // highest pads sit on top. Bank 1, row 12, column 3 is pad 31.
                        val q = bancoGrupos * 16 + f + c
                        val p = sampler.pad(q)
                        val dentro = p.grupo == gElegido
                        // Pad que ya está en otro grupo: se marca con el borde de ese grupo.
                        val otro = p.grupo > 0 && !dentro
                        val celda = LinearLayout(context).columna(2)
                        celda.gravity = Gravity.CENTER
                        celda.background = caja(
                            if (dentro) colorGrupo(gElegido) else skin.tinta.conAlfa(0.07f),
                            8f, context, if (otro) colorGrupo(p.grupo) else null, 2f)
                        val t = if (dentro) Color.BLACK else skin.tinta
                        celda.addView(texto(context, nombre(q), 11f, t, Typeface.BOLD))
                        val etiqueta = texto(context,
                            if (p.suena) p.nombre.ifEmpty { "·" } else "empty",
                            9f, t.conAlfa(if (p.suena) 0.9f else 0.4f))
                        etiqueta.ellipsize = TextUtils.TruncateAt.END
                        celda.addView(etiqueta)
                        celda.alApretar {
                            // Tapping a pad in this group removes it (group 0). Tapping any other
                            // pad moves it here, even out of another group.
                            sampler.ponerEnGrupo(q, if (dentro) 0 else gElegido)
                            pintar()
                        }
                        filaPads.addView(celda, lp(0, dp(46), 1f))
                    }
                    cuadricula.addView(filaPads, lp(MATCH_PARENT, dp(46)))
                }
            }))

        // Afinación del grupo (suma a la de cada pad).
        val tonoNum = texto(context, (if (gr.semitonos > 0) "+" else "") + gr.semitonos,
            15f, skin.tinta, Typeface.BOLD, true)
        root.addView(seccion("Group pitch",
            LinearLayout(context).fila(8).apply {
                addView(texto(context, "Semitones ", 14f, skin.tenue))
                addView(tonoNum, lp(0, WRAP_CONTENT, 1f))
                addView(chip("−") {
                    // Group pitch steps by 1 within ±24, on top of each pad's own tuning.
                    if (gr.semitonos > -24) {
                        sampler.cambiarGrupo(gElegido) { it.semitonos-- }
                        pintar()
                    }
                }, lp(dp(44), dp(32)))
                addView(chip("+") {
                    if (gr.semitonos < 24) {
                        sampler.cambiarGrupo(gElegido) { it.semitonos++ }
                        pintar()
                    }
                }, lp(dp(44), dp(32)))
            },
            nota("Added to the tuning of every pad in the group (moves it all up or down together).")))

        // Volumen del grupo.
        val volNum = texto(context, "${round(gr.volumen * 100).toInt()} %", 12f, skin.tinta, Typeface.NORMAL, true)
        root.addView(seccion("Group volume",
            LinearLayout(context).fila(8).apply {
                // The group volume applies at once through the sampler and updates only its label,
                // with no rebuild.
                addView(deslizador(context, gr.volumen, 0.0, 1.5) {
                    sampler.volumenGrupo(gElegido, it)
                    volNum.text = "${round(it * 100).toInt()} %"
                }, lp(0, WRAP_CONTENT, 1f))
                addView(volNum, lp(dp(46), WRAP_CONTENT))
            }))

        // Efectos compartidos del grupo: una cadena para todos sus pads.
        root.addView(seccion("Group effects",
            boton("Group effects", "slider.vertical.3") {
                // A negative coordinate tells abrirFX to open the group's effect chain instead of
                // a pad's.
                abrirFX(root, -gElegido)
            }.also { it.layoutParams = lp(MATCH_PARENT, dp(38)) },
            nota("All the group's pads go through this chain together (reverb on the vocals group, compressor on the drums…). A pad with its own effects uses its own.")))

        // Cómo se disparan.
        root.addView(seccion("How they trigger",
            interruptor("They cut each other",
                "A pad in the group silences the one that was playing (open and " +
                        "closed hi-hat, or phrases that shouldn't overlap).", gr.corta) { v ->
                sampler.cambiarGrupo(gElegido) { it.corta = v }
            },
            texto(context, "Mode of all the group's pads", 12f, skin.tenue, Typeface.BOLD),
            LinearLayout(context).fila(6).apply {
                // A mode is highlighted only when every pad in the group shares it. With an empty
                // group the buttons are dimmed and get no handler.
                val ps = sampler.padsDelGrupo(gElegido)
                for (m in ModoPad.entries) {
                    val todos = ps.isNotEmpty() && ps.all { it.modo == m }
                    val b = texto(context, m.nombre, 14f,
                        if (todos) skin.tintaAcento else skin.tinta, Typeface.BOLD)
                    b.gravity = Gravity.CENTER
                    b.background = caja(if (todos) skin.acento else skin.panel, 9f, context)
                    b.alpha = if (ps.isEmpty()) 0.45f else 1f
                    if (ps.isNotEmpty()) b.alApretar {
                        // Sets every pad in the group to this mode, then rebuilds so the highlight
                        // follows.
                        sampler.modoDelGrupo(gElegido, m); pintar()
                    }
                    addView(b, lp(0, dp(36), 1f))
                }
            }))

        root.addView(View(context), lp(MATCH_PARENT, dp(20)))
        return root
    }

    companion object {
        /**
         * Kept in the companion so the chosen tab survives rebuilds and new panels.
         */
        var tab = 0           // 0 Sample, 1 Pad, 2 Groups
        /** Replicar el sample al mover el tono/cents/juntos (por defecto). */
        var oirAlSoltar = true
    }
}
