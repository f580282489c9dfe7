package com.lorvilix.ump

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

class AreaSample(context: Context, private val skin: Skin, private val sampler: Sampler) : LinearLayout(context) {

    companion object {
        /**
         * This lives in the companion object, so the setting is shared by every AreaSample and
         * kept while the process lives.
         */
        var oirAlSoltar = true
    }

    /** Qué tope se edita: 0 = inicio, 1 = fin, 2 = la marca activa (2+marcaActiva). */
    private var editando = 0
    /**
     * This is in seconds. 0.02 matches the first option, "20 ms".
     */
    private var ventanaFina = 0.02
    private var onda: OndaZoom? = null
    private var fina: OndaFina? = null

    // Panel de edición de una muestra: onda, marcas, topes, fundidos y recorte.
    private fun fijo(m: Muestra): LinearLayout {
        val ctx = context
        val col = columna(LinearLayout(ctx), 8)
        val pad = sampler.pad(i)
        // Fractions become sample indices. For example, 0.25 × 88200 = 22050.
        val ini = (pad.inicio * m.largo).toInt()
        val fin = (pad.fin * m.largo).toInt()
        val marcas: List<Double> = sampler.marcas[i] ?: emptyList()
        val marcaActiva = marcaActiva

        val zoom = OndaZoom(col.context, m, i).apply {
            foco = {
                // Fracción en la que se centra el zoom: la marca activa o el tope que se edita.
                val p = sampler.pad(i)
                if (marcaActiva != null) marcas[marcaActiva] else if (editando == 0) p.inicio else p.fin
            }
            activaMarca = { this@AreaSample.marcaActiva }
            // Dragging only updates the pad without saving. The save happens once, in alSoltar,
            // when the finger lifts.
            alMoverTope = { esInicio, fr ->
                editando = if (esInicio) 0 else 1
                cambiar(guardar = false) {
                    // Keeps at least 0.0005 of the sample between start and end, so they can never
                    // cross or meet. With 88200 samples that is 44 samples.
                    if (esInicio) it.inicio = fr.coerceIn(0.0, it.fin - 0.0005)
                    else it.fin = fr.coerceIn(it.inicio + 0.0005, 1.0)
                }
            }
            alSoltar = {
                sampler.guardar()
                if (oirAlSoltar) oir()
                pintar()
            }
            alMoverMarca = { q, fr ->
                editando = 2 + q
                sampler.moverMarca(i, q, fr)
                invalidate()
            }
            alTocarMarca = { q ->
                editando = 2 + q
                pintar()
            }
        }
        onda = zoom
        col.addView(zoom, lp(MATCH, dp(col, 150)))
        col.addView(zoom.barra(), lp(MATCH, dp(col, 30)))

        col.addView(barraMarcas(marcas.size), lp(MATCH, dp(col, 38)))

        val selFija = fila(LinearLayout(col.context), 6)
        val partes = mutableListOf("Start", "End").also { l ->
            if (marcaActiva != null) l.add("Mark ${marcaActiva + 2}")
        }
        val seghl = segmentado(
            selFija.context, partes,
            seleccion = if (marcaActiva != null) 2 else minOf(editando, 1)
        ) { s ->
            editando = if (s == 2) editando else s
            pintar()
        }
        // The selector is wider when the third "Mark" option is present.
        selFija.addView(seghl, lp(dp(selFija, if (marcaActiva != null) 230 else 150), dp(selFija, 32)))
        selFija.addView(View(selFija.context), lp(0, 1, 1f))
        val ventanas = listOf(0.02, 0.10, 0.50)
        selFija.addView(
            segmentado(
                selFija.context, listOf("20 ms", "100", "500"),
                ventanas.indexOfFirst { abs(it - ventanaFina) < 0.0005 }
            ) { i2 ->
                ventanaFina = ventanas[i2]
                fina?.ventana = ventanaFina
                fina?.invalidate()
                pintar()
            },
            lp(dp(selFija, 170), dp(selFija, 32))
        )
        col.addView(selFija, lp(MATCH, dp(col, 32)))

        val fino = OndaFina(
            col.context, m, i,
            // Centra en la muestra que se está editando.
            { marcaActual(m) },
            ventanaFina
        ).apply {
            alMover = { moverMarca(it, m) }
            alSoltar = {
                sampler.guardar()
                if (oirAlSoltar && this@AreaSample.marcaActiva == null) oir()
                pintar()
            }
            // This only stores the width. The hint text and the next OndaFina pick it up when the
            // panel is built again.
            alPellizcar = { v -> ventanaFina = v }
        }
        fina = fino
        col.addView(fino, lp(MATCH, dp(col, 130)))

        // Empuja la marca o el tope que se edita unos milisegundos.
        fun empujar(t: String, ms: Int): TextView = chip(t) {
            // Milliseconds become samples: at 44100 Hz, +1 moves 44 samples and −10 moves 441.
            moverMarca(marcaActual(m) + (ms * m.sr / 1000).toInt(), m)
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
        if (marcaActiva != null) {
            val q = marcaActiva
            chip("") {
                sampler.quitarMarca(i, q)
                // Once the mark is removed its index is gone, so editing falls back to the start.
                editando = 0
                pintar()
            }.apply {
                text = ""
                background = caja(skin.panel, 0f, context, redondo = true)
            }
            // 🗑  eliminar marca
            pasos.addView(FrameLayout(pasos.context).apply {
                background = caja(skin.panel, 0f, context, redondo = true)
                addView(icono(context, "trash", skin.boton, 14), FrameLayout.LayoutParams(dp(this, 14), dp(this, 14), Gravity.CENTER))
                alApretar(this) {
                    sampler.quitarMarca(i, q)
                    editando = 0
                    pintar()
                }
            }, lp(dp(pasos, 36), dp(pasos, 32)))
            // 🎯 ajustar al golpe: lo busca entre esta marca y la siguiente
            pasos.addView(boton("Hit", "scope", primario = true) {
                // The hit is searched from this mark up to the next mark. For the last mark, the
                // search runs up to the end stop.
                val hasta = if (q + 1 < marcas.size) (marcas[q + 1] * m.largo).toInt() else fin
                val golpe = Picador.ataque(m, marcaActual(m), hasta)
                // A null result means no clear attack was found in that range, so the mark stays
                // where it is.
                if (golpe != null) {
                    sampler.moverMarca(i, q, golpe.toDouble() / m.largo)
                    pintar()
                } else aviso(pasos.context, "Couldn't find a clear hit near this mark.")
            }, lp(WRAP, dp(pasos, 32)))
        } else if (editando == 0) {
            // Lleva el inicio al golpe.
            pasos.addView(
                boton("To the hit", "scope", primario = true) {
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

        fun alternar(ic: String, on: Boolean, f: () -> Unit): FrameLayout =
            FrameLayout(acciones.context).apply {
                background = caja(if (on) skin.acento else skin.panel, 12f, context)
                addView(
                    icono(context, ic, if (on) skin.tintaAcento else skin.boton, 18),
                    FrameLayout.LayoutParams(dp(acciones, 18), dp(acciones, 18), Gravity.CENTER)
                )
                alApretar(this, f)
            }

        acciones.addView(FrameLayout(acciones.context).apply {
            background = caja(skin.acento, 12f, context)
            val en = fila(LinearLayout(context), 6)
            en.gravity = Gravity.CENTER
            en.addView(icono(en.context, "play.fill", skin.tintaAcento, 16))
            en.addView(texto(en.context, "Listen", 16f, skin.tintaAcento, peso = Typeface.BOLD))
            addView(en, FrameLayout.LayoutParams(MATCH, MATCH))
            // Returning true keeps the gesture, so UP or CANCEL always arrives and stops the pad.
            // CANCEL also stops it, so a stolen touch does not leave it sounding.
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
        acciones.addView(alternar("arrow.left.arrow.right", pad.reverse) {
            cambiar { it.reverse = !it.reverse }
        }, lp(dp(acciones, 54), dp(acciones, 50)))
        acciones.addView(alternar("ear", oirAlSoltar) {
            oirAlSoltar = !oirAlSoltar
            pintar()
        }, lp(dp(acciones, 54), dp(acciones, 50)))
        col.addView(acciones, lp(MATCH, dp(col, 50)))

        // Fundidos.
        val fades = fila(LinearLayout(col.context), 10)
        // This is the selection length in seconds and the upper bound for both fades. For example,
        // 22050 samples at 44100 Hz gives 0.5 s.
        val maxS = (fin - ini)
            .toDouble() / m.sr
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
        trim.addView(
            boton("Trim to the selection", "scissors", activo = pad.inicio > 1e-4 || pad.fin < 0.9999) {
                sampler.recortar(i); pintar()
            },
            lp(0, dp(trim, 40), 1f)
        )
        // Undo is offered only when the last trim was made on this pad.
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
                // n marks split the selection into n+1 pieces.
                texto(
                    col.context,
                    "${marcas.size + 1} pieces · tap Marks for another, hold for more options · drag the numbers to fine-tune.",
                    11f,
                    skin.acento,
                    peso = Typeface.BOLD
                ).apply { isSingleLine = false }
            } else {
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
}
