/*
 * Builds the settings screen as a vertical layout: a two-segment tab strip on top and, only when
 * the Sampler tab is active, a scrollable list of sections beneath it. The ump flag chooses which
 * tab is drawn as active, and tapping the other segment passes the new choice to alCambiar.
 * Sections are built by a local seccion lambda that stacks an optional title, a body view and an
 * optional footnote, then appends them to the list in call order. Skin cards report the picked id
 * through escogerSkin, and the Space row reads the downloaded size from the open Sampler once,
 * when the view is built.
 */
package com.lorvilix.ump

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

//  AJUSTES
//
//  Arriba, pestañas Sampler / Account & notebook. En modo Sampler, debajo va
//  la lista de secciones: instrucciones, MIDI, latencia, skins y espacio.
// ═══════════════════════════════════════════════════════════════════════════
internal class VistaAjustes(
    ctx: Context,
    ump: Boolean,
    alCambiar: (ump: Boolean) -> Unit,
    escogerSkin: (id: String) -> Unit,
) : LinearLayout(ctx) {
    /**
     * Read once at construction, so every colour below comes from the skin that was current then;
     * later changes to Tema.actual don't repaint this view.
     */
    private val skin = Tema.actual

    /**
     * Tappable row: icon, then a label that takes the spare width (weight 1), then an optional
     * detail at the right end; color tints both icon and label, and f runs on tap.
     */
    private fun filaBoton(ctx: Context, t: String, ic: String, detalle: String? = null, color: Int = skin.acento, f: () -> Unit) = fila(LinearLayout(ctx), 12).apply {
        setBackground(caja(skin.panel, 10f, ctx))
        setPadding(dp(16), 0, dp(16), 0)                     // sin vertical: la altura la manda la de abajo
        addView(icono(ctx, ic, color, 20))
        addView(texto(ctx, t, 16f, color), lp(0, WRAP, 1f))
        if (detalle != null) addView(texto(ctx, detalle, 12f, skin.tenue))
        alApretar(f)
        // alto mínimo de toque (mínimo, no exacto)
        minimumHeight = dp(48)
    }

    // pinta en lat la latencia de salida y, si ya hubo un toque, la del último toque.
    private fun pintarLat(lat: TextView) {
        // Output latency is the base; when a tap has been recorded it is added on top, e.g.
        // ultimoToqueMs 12 and base 25 show "≈ 37 ms".
        val base = Motor.latenciaSalidaMs()
        lat.text = "Fast audio path: ${if (Motor.rapido) "yes" else "no"} · block %.1f ms\nBuffer to speaker ≈ %.0f ms".format(Motor.bloqueMs, base) +
            if (Motor.ultimoToqueMs > 0) "\nLast tap to speaker ≈ %.0f ms".format(Motor.ultimoToqueMs + base)
            else "\nTap a pad, then come back here to see the full delay."
    }


    init {
        columna(this)

        // ── pestañas Sampler / Cuenta ──
        FrameLayout(ctx).apply {
            setBackgroundColor(skin.fondo)
            val seg = fila(LinearLayout(ctx)).apply {
                setBackground(caja(conAlfa(skin.tinta, 0.10f), 9f, ctx))
                setPadding(dp(2), dp(2), dp(2), dp(2))
            }
            listOf("Sampler", "Account & notebook").forEachIndexed { idx, t ->
                val activo = (idx == 1) == ump
                seg.addView(texto(ctx, t, 13f, skin.tinta, if (activo) Typeface.BOLD else Typeface.NORMAL).apply {
                    gravity = Gravity.CENTER
                    background = if (activo) caja(if (skin.claro) Color.WHITE else conAlfa(skin.tinta, .22f), 7f, ctx) else null
                    alApretar {
                        // Only the inactive segment triggers alCambiar; tapping the tab already
                        // shown does nothing.
                        if ((idx == 1) != ump) alCambiar(idx == 1)
                    }
                }, lp(0, MATCH, 1f))
            }
            // The 32dp segment control sits vertically centred in the 54dp strip, with 16dp side
            // margins.
            addView(seg, FrameLayout.LayoutParams(MATCH, dp(32), Gravity.CENTER_VERTICAL).apply {
                leftMargin = dp(16); rightMargin = dp(16)
            })
        }.also { addView(it, lp(MATCH, dp(54))) }

        // ── Sampler ──
        if (!ump) {
            setBackgroundColor(skin.fondo)
            // ── cuerpo único scrolleable ──
            val lista = columna(LinearLayout(ctx), 22).apply {
                setPadding(dp(16), dp(8), dp(16), dp(24))
            }
            // Height 0 with weight 1 lets the scroll area fill everything under the tab strip.
            ScrollView(ctx).also { sc ->
                sc.addView(lista); addView(sc, lp(MATCH, 0, 1f))
            }
            // A null title or footnote skips that text; each section is a 6dp-spaced column added
            // to lista, so the calls below set the on-screen order.
            val seccion: (String?, String?, View) -> Unit = { t, pie, v ->
                columna(LinearLayout(ctx), 6).apply {
                    if (t != null) addView(texto(ctx, t.uppercase(), 12f, skin.tenue).apply { setPadding(dp(16), 0, 0, 0) })
                    addView(v, lp(MATCH, WRAP))
                    if (pie != null) addView(texto(ctx, pie, 12f, skin.tenue).apply {
                        isSingleLine = false; setPadding(dp(16), 0, dp(16), 0)
                    })
                    lista.addView(this)
                }
            }
            // "Instrucciones" va primero.
            seccion(null, null, filaBoton(ctx, "Instructions: how everything works", "doc.text") { abrirGuia(ctx) })
            // The detail shows the first device in EntradaMIDI.aparatos, or "Nothing connected"
            // when the list is empty.
            seccion("Controller",
                null,
                filaBoton(ctx, "MIDI and Bluetooth", "pianokeys", EntradaMIDI.aparatos.firstOrNull() ?: "Nothing connected") { abrirMIDI(ctx) }
            )
            seccion("Audio latency",
                "What this phone takes from your tap to the sound. Under ~20 ms feels instant. Tap the box to measure again.",
                texto(ctx, "", 14f, skin.tinta).apply {
                isSingleLine = false
                background = caja(skin.panel, 10f, ctx)
                setPadding(dp(16), dp(12), dp(16), dp(12))
                pintarLat(this)
                // Tapping re-reads the Motor values, so a tap made elsewhere since the screen
                // opened shows up.
                setOnClickListener { pintarLat(this) }
            })
            seccion("Skin", "It's the same skin as the notebook: change it here or there and it changes in both.", GridLayout(ctx).apply {
                columnCount = 3
                // Screen width minus 32dp of list padding and 20dp of gaps, split three ways; at
                // 1080px and density 3: (1080 − 96 − 60) / 3 = 308px per card.
                val ancho = (resources.displayMetrics.widthPixels - dp(32) - dp(20)) / 3
                Skins.todos.forEach { s ->
                    val puesto = s.id == skin.id
                    val card = columna(LinearLayout(ctx), 8).apply {
                        // The skin in use gets a 2.5-wide accent border; the others get a faint
                        // 1-wide outline.
                        background = caja(s.fondo, 12f, ctx, if (puesto) skin.acento else conAlfa(skin.tinta, .15f), if (puesto) 2.5f else 1f)
                        setPadding(dp(10), dp(10), dp(10), dp(10))
                        addView(texto(ctx, s.nombre, 15f, s.tinta, Typeface.BOLD))
                        addView(fila(LinearLayout(ctx), 4).apply {
                            addView(View(ctx).apply { background = caja(s.acento, 0f, ctx, embebido = true) }, lp(0, dp(8), 1f))
                            repeat(3) {
                                // Uses pads[1] to pads[3], so every skin needs at least four pad
                                // colours.
                                addView(View(ctx).apply { background = caja(s.pads[it + 1], 0f, ctx, embebido = true) }, lp(dp(14), dp(8)))
                            }
                        }, lp(MATCH, dp(8)))
                        alApretar { escogerSkin(s.id) }
                    }
                    addView(card, GridLayout.LayoutParams().apply {
                        width = ancho; setMargins(0, 0, dp(10), dp(10))
                    })
                }
            })
            // Sizes are only read from an open Sampler; otherwise bajado stays 0 and the row shows
            // "Nothing to clear".
            val smp: Sampler? = Sampler.takeIf { Sampler.abierto }
            val sm = smp?.sonidos
            // Measured once while building; both the row's text and the tap guard use this
            // snapshot.
            val bajado = if (sm != null) sm.tamanoBajado() else 0L
            seccion("Space", "Deletes the Dwella sounds you downloaded to listen (Sounds › Dwella). Your beats aren't touched: each beat keeps its own copy of what it uses inside its folder. Whatever you delete downloads again when you pick it.",
                filaBoton(ctx,
                    "Clear downloaded sounds", "folder",
                    if (bajado == 0L) "Nothing to clear"
                    else android.text.format.Formatter.formatShortFileSize(ctx, bajado),
                    Color.rgb(255, 69, 58)) {
                    // With nothing downloaded at build time, the tap is ignored.
                    if (bajado == 0L) return@filaBoton
                    // Returns the bytes freed, which the toast formats for display.
                    val liberado = Sampler.sonidos.limpiarBajado()
                    Toast.makeText(ctx, "Done: ${android.text.format.Formatter
                        .formatShortFileSize(ctx, liberado)} freed. Your beats are the same.", Toast.LENGTH_LONG).show()
                    // Reports the Sampler tab again, just as picking that tab would.
                    alCambiar(false)
                })
            // Closing note added straight to lista, after every section and with no card behind
            // it.
            lista.addView(texto(ctx, "Each beat lives in its own folder inside the app (beat.json and its samples). To take them out, use Export or Send to Notebook from the beat's menu.", 12f, skin.tenue).apply {
                isSingleLine = false; setPadding(dp(16), 0, dp(16), 0)
            })
        }
    }

}
