/*
 * Builds the keyboard screen for the selected pad, with a pad picker, a base-note control, guide
 * root and scale menus, a poly/mono toggle, an octave range stepper, a label for the last played
 * note and an on-screen piano. pintar clears and rebuilds every row from sampler.proyecto.teclas
 * and sampler.seleccionado. Menu and button actions only call sampler methods such as
 * cambiarTeclas, ponerNotaBase and escoger; they never touch the views directly. The piano and the
 * last-note label are created once and reattached on each rebuild. Piano presses go straight to
 * the sampler and refresh only the last-note label.
 */
package com.lorvilix.ump

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

/** Area "Teclas": cada tecla toca su nota real. */
class AreaTeclas(ctx: Context) : LinearLayout(ctx) {

    /**
     * The theme is read once at construction, so every rebuild uses this same skin.
     */
    private val skin = Tema.actual
    private val sampler = Sampler
    private val piano = Teclado(ctx)
    /**
     * This label outlives rebuilds because it is reused, so pintar must detach it from its old row
     * before adding it again.
     */
    private val ultima = texto(ctx, "", 15f, skin.tinta, Typeface.BOLD, true).apply { gravity = Gravity.END }

    init {
        columna(10)
        // A press plays the note, clears piano.sonando and updates only the last-note label,
        // without a full pintar.
        piano.alTocar = { n -> sampler.tocarNota(n); piano.sonando = null; pintarUltima() }
        piano.alSoltar = { n -> sampler.soltarNota(n) }
        sampler.alCambiarPadTeclas()
        pintar()
    }

    /**
     * The offset is measured from the base note. With base 60, note 62 gives "+2 st", note 57
     * gives "-3 st" and note 60 gives "as is". With no last note the label is empty.
     */
    private fun pintarUltima() {
        ultima.text = sampler.ultimaNota?.let { n ->
            val off = n - sampler.proyecto.teclas.base
            "${Piano.nombre(n)}\n${if (off == 0) "as is" else "%+d st".format(off)}"
        } ?: ""
    }

    fun pintar() {
        // removeAllViews only detaches direct children. That frees the piano, but not ultima,
        // which sits inside a row.
        removeAllViews()
        (ultima.parent as? ViewGroup)?.removeView(ultima)   // la vista se reutiliza: hay que soltarla de su padre anterior
        val t = sampler.proyecto.teclas
        val i = sampler.seleccionado
        val pad = sampler.pad(i)

        // --- Pad ------------------------------------------------------------
        addView(LinearLayout(context).fila(8).apply {
            addView(LinearLayout(context).fila(6).apply {
                setPadding(dp(12), 0, dp(12), 0)
                background = caja(skin.panel, 9f, context)
                addView(View(context).apply { background = caja(skin.pad(pad.color), 0f, context, redondo = true) },
                    lp(dp(10), dp(10)))
                addView(texto(context, Proyecto.nombrePad(i), 16f, skin.tinta, Typeface.BOLD, true))
                addView(texto(context, if (pad.suena) pad.nombre else "Empty", 14f, skin.tenue).apply {
                    ellipsize = TextUtils.TruncateAt.END
                }, lp(0, WRAP_CONTENT, 1f))
                addView(icono(context, "chevron.up.chevron.down", skin.tinta.conAlfa(0.5f), 10))
                // Only pads with a sound are offered. If there are none, the menu shows a single
                // entry whose action is null.
                alApretar {
                    val llenos = sampler.proyecto.pads.filter { it.suena }
                    menu(if (llenos.isEmpty()) listOf("No pad has a sound yet" to null)
                    else llenos.map { pd ->
                        "${Proyecto.nombrePad(pd.id)}  ${pd.nombre}" to { sampler.escoger(pd.id) }
                    })
                }
            }, lp(0, dp(40), 1f))

            // Base note: el control central del panel.
            addView(LinearLayout(context).columna().apply {
                gravity = Gravity.CENTER
                background = caja(skin.panel, 9f, context)
                addView(texto(context,
                    if (sampler.notaDetectada) "Plays at ✓" else "Plays at", 9f,
                    skin.tinta.conAlfa(0.55f), Typeface.BOLD))
                addView(texto(context, Piano.nombre(t.base), 15f, skin.tinta, Typeface.BOLD))
                alApretar { menuSuenaEn(this) }
            }, lp(dp(84), dp(40)))
        }, lp(MATCH_PARENT, dp(40)))

        // --- Guía, notas y poli ---------------------------------------------
        addView(LinearLayout(context).fila(8).apply {
            // The first entry has a null action and works as a header. The other 12 set raiz to
            // their index, 0 to 11.
            addView(etiqueta(context, Piano.nombres[t.raiz], "music.note") { v ->
                v.menu(listOf("Guide: marks this scale's notes on the piano" to null) +
                    (0..11).map { n -> Piano.nombres[n] to { sampler.cambiarTeclas { it.raiz = n } } })
            }, lp(WRAP_CONTENT, dp(30)))
            addView(etiqueta(context, t.escala.nombre, "list.bullet") { v ->
                v.menu(Escala.entries.map { e -> e.nombre to { sampler.cambiarTeclas { it.escala = e } } })
            }, lp(WRAP_CONTENT, dp(30)))

            // This weighted empty view takes the spare width and pushes the controls after it to
            // the right.
            addView(View(context), lp(0, 1, 1f))
            addView(etiqueta(context, "Notes", "pianokeys", pad.suena) {
                abrirEditorNotas(context, i) }, lp(WRAP_CONTENT, dp(30)))
            addView(texto(context, if (t.poli) "Poly" else "Mono", 12f, skin.tinta, Typeface.BOLD).apply {
                gravity = Gravity.CENTER
                background = caja(skin.panel, 0f, context, redondo = true)
                alApretar { sampler.cambiarTeclas { it.poli = !it.poli } }
            }, lp(dp(52), dp(30)))
        }, lp(MATCH_PARENT, dp(30)))

        // --- Octavas + transposición + última ------------------------------
        addView(LinearLayout(context).fila(8).apply {
            addView(LinearLayout(context).fila().apply {
                background = caja(skin.panel, 0f, context, redondo = true)
                addView(LinearLayout(context).fila(3).apply { setPadding(dp(10), 0, dp(4), 0)
                    addView(icono(context, "chevron.left", skin.tinta, 14)); addView(texto(context, "−", 14f, skin.tinta, Typeface.BOLD))
                    // The start steps down by 12 and never goes below 12. From 24 it goes to 12,
                    // and at 12 it stays there.
                    alApretar { sampler.cambiarTeclas { it.inicio = max(12, it.inicio - 12) } }
                }, lp(WRAP_CONTENT, dp(30)))
                // The range label runs from inicio to inicio + octavas*12. For example, inicio 48
                // with 2 octaves shows the names of 48 and 72.
                addView(texto(context, "${Piano.nombre(t.inicio)} – " +
                    Piano.nombre(t.inicio + t.octavas * 12), 12f, skin.tinta, Typeface.BOLD).apply {
                    gravity = Gravity.CENTER
                }, lp(dp(84), WRAP_CONTENT))
                addView(LinearLayout(context).fila(3).apply { setPadding(dp(4), 0, dp(10), 0)
                    addView(texto(context, "+", 14f, skin.tinta, Typeface.BOLD)); addView(icono(context, "chevron.right", skin.tinta, 14))
                    // The start steps up by 12 and is capped at 96. From 84 it goes to 96, and at
                    // 96 it stays there.
                    alApretar { sampler.cambiarTeclas { it.inicio = min(96, it.inicio + 12) } }
                }, lp(WRAP_CONTENT, dp(30)))
            }, lp(WRAP_CONTENT, dp(30)))

            // The selected segment index is octavas - 1, and a tapped index maps back by adding 1.
            addView(segmentado(context, listOf("1 oct", "2 oct", "3 oct"), t.octavas - 1, 30) {
                sampler.cambiarTeclas { a -> a.octavas = it + 1 }
            }, lp(0, dp(30), 1f))

            ultima.isSingleLine = false
            ultima.textSize = 13f
            addView(ultima, lp(dp(56), WRAP_CONTENT))
        }, lp(MATCH_PARENT, WRAP_CONTENT))
        // This runs after ultima is back in the layout, so the label shows the current last note.
        pintarUltima()

        // The piano is configured and added only when the pad has a sound. Otherwise a hint takes
        // its place.
        if (pad.suena) {
            piano.inicio = t.inicio; piano.octavas = t.octavas
            piano.color = skin.pad(pad.color); piano.base = t.base; piano.raiz = t.raiz
            // The scale becomes a set of pitch classes. With raiz 10 and intervals 0, 2 and 4, the
            // set is {10, 0, 2}, because 12 and 14 wrap by %12.
            piano.escala = t.escala.intervalos.map { (t.raiz + it) % 12 }.toSet()
            // The height is 30% of the screen, clamped to 170–270 dp. At density 3 with 2000 px,
            // 600 px falls inside 510–810 px and is kept.
            val altoTeclas = (resources.displayMetrics.heightPixels * 0.3).toInt().coerceIn(dp(170), dp(270))
            addView(piano, lp(MATCH_PARENT, altoTeclas))
            addView(texto(context, ayuda(t), 11f, skin.tenue).apply { isSingleLine = false },
                lp(MATCH_PARENT, WRAP_CONTENT))
        } else {
            addView(texto(context, "Pick a pad above that has a sound.", 14f, skin.tenue).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(30), 0, 0)
            }, lp(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    private fun ayuda(t: AjustesTeclas): String {
        val fin = t.inicio + t.octavas * 12
        // The range check is inclusive at both ends. With inicio 48 and 2 octaves, fin is 72, so a
        // base of 40 adds the "off to the left" note.
        val dentro = t.base in t.inicio..fin
        return buildString {
            append("Each key plays its real note. The white border is where the sample plays as is (")
            append("${Piano.nombre(t.base)}); the dots are the guide's scale.")
            if (!dentro) append(" Right now that key is " +
                (if (t.base < t.inicio) "off to the left ◀" else "off to the right ▶") + ".")
            append(" Record with ● just like in Pads.")
        }
    }

    /**
     * The four shifts are relative to the base read when the menu opens, and none of them is
     * bounded here.
     */
    private fun menuSuenaEn(v: View) {
        val base = sampler.proyecto.teclas.base
        v.menu(listOf(
            "What note does the sample play as is?" to null,
            "Up a semitone" to { sampler.ponerNotaBase(base + 1) },
            "Down a semitone" to { sampler.ponerNotaBase(base - 1) },
            "Up an octave" to { sampler.ponerNotaBase(base + 12) },
            "Down an octave" to { sampler.ponerNotaBase(base - 12) },
            "Pick the note…" to {
                v.menu((6 downTo 2).map { o ->
                    "Octave $o" to {
                        // Each note number is (o+1)*12+n. For example, "Octave 4" with n = 0 gives
                        // 60.
                        v.menu((0..11).map { n -> Piano.nombre((o + 1) * 12 + n) to
                            { sampler.ponerNotaBase((o + 1) * 12 + n) } })
                    }
                })
            }
        ))
    }
}
