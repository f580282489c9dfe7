package com.lorvilix.ump

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch

class AreaSample(context: Context,
                 private val sampler: Sampler, private val skin: Skin,
                 private val importar: (View) -> Unit) : LinearLayout(context) {
    private var editando = 0

    /** Arma las piezas en los pads a partir del actual, avisa si salió más de una y repinta. */
    private fun hacer(delLoop: Boolean, tiempos: Double?) {
        // armar returns how many pieces it placed, starting at pad i. For example, q = 3 with i =
        // 4 fills pads 4 through 6.
        val q = sampler.armar(i, delLoop, tiempos)
        if (q > 1) {
            aviso(context, "Built: $q pieces on ${nombre(i)}\u2013${nombre(i + q - 1)} and in \u00ab${sampler.patron.nombre}\u00bb, each where it goes. Press play.")
        }
        // Editing state is reset after every build, including a single-piece build that shows no
        // notice.
        editando = 0
        pintar()
    }

    private fun abajo(m: Muestra): LinearLayout {
        val c = columna(LinearLayout(context), 18)
        val pd = sampler.pad(i)

        // --- Nombre ---
        val nombre = EditText(c.context).apply {
            setText(pd.nombre)
            setTextColor(skin.tinta); setSingleLine(true)
            typeface = Typeface.DEFAULT_BOLD
            background = caja(skin.panel, 10f, context); setPadding(dp(10), dp(10), dp(10), dp(10))
            setOnEditorActionListener { v, _, _ ->
                cambiar { it.nombre = v.text.toString().trim().take(24) }; false
            }
            setOnFocusChangeListener { v, f ->
                if (!f) {
                    // Losing focus saves the name too, trimmed and capped at 24 characters. The
                    // comparison skips cambiar when the editor action already stored the same
                    // text.
                    val t = (v as EditText).text.toString().trim().take(24)
                    if (t != sampler.pad(i).nombre) cambiar { it.nombre = t }
                }
            }
        }
        c.addView(seccion("Name", nombre))

        // --- Modo + polifonía ---
        c.addView(seccion("How it plays",
            segmentado(c.context, ModoPad.entries.map { it.nombre }, pd.modo.ordinal) {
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
        c.addView(seccion("Volume", fila(LinearLayout(c.context), 8).apply {
            // The range goes up to 1.5, so the label can read up to 150 %. The first callback
            // calls sampler.guardar, while each slider change goes through cambiar(false).
            addView(deslizador(c.context, pd.volumen, 0.0, 1.5, {
                sampler.guardar()
            }) { v ->
                cambiar(false) { x -> x.volumen = v }
                // The label truncates the value, so v = 1.257 shows "125 %".
                lblVol.text = "${(100 * v).toInt()} %"
            }, lp(0, -2, w = 1f))
            addView(lblVol, lp(dp(46), -2))
        }))

        // --- Grupo ---
        val btGrupo = etiqueta(c.context,
            if (pd.grupo == 0) "None" else sampler.proyecto.grupos[pd.grupo - 1].nombre,
            "chevron.up.chevron.down") { v ->
            menu(v, listOf("None" to { cambiar { x -> x.grupo = 0 } }) +
                (1..8).map { g -> sampler.proyecto.grupos[g - 1].nombre to {
                    // Group 0 means "None", and group g reads grupos[g - 1]. This means grupos
                    // needs at least 8 entries.
                    cambiar { x -> x.grupo = g }
                } })
        }
        btGrupo.layoutParams = lp(-2, c.dp(32))
        c.addView(seccion("Group", btGrupo,
            nota("Pads in a group are controlled together: pitch, volume, mute, solo and whether they cut each other (hi-hat). That's set in the Groups tab.")))

        // --- Cadena de acciones ---
        c.addView(seccion("Triggers other pads", disparaOtros()))

        // --- Color ---
        c.addView(seccion("Color", fila(LinearLayout(c.context), 10).apply {
            for (k in skin.pads.indices) {
                addView(View(context).apply {
                    // The currently selected color is outlined in skin.tinta, while the others
                    // have no stroke.
                    background = caja(skin.pads[k], 0f, context,
                        if (pd.color == k) skin.tinta else null, 3f, true)
                    alApretar(this) { cambiar { x -> x.color = k } }
                }, lp(dp(30), dp(30)))
            }
        }))

        // --- Reemplazar / quitar ---
        c.addView(fila(LinearLayout(c.context), 8).apply {
            addView(boton("Change sound", "square.and.arrow.down") { importar(this@apply) },
                lp(0, dp(44), 1f))
            addView(boton("Remove", "trash") {
                confirmar(context, "Remove the sample? This pad's audio is deleted from the beat (if another pad uses the same audio, that one stays).",
                    "Remove") {
                    // The pad's pattern steps are cleared first, then its sample is removed, and
                    // the view repaints.
                    sampler.borrarPadDelPatron(i)
                    sampler.quitarSample(i); pintar()
                }
            }, lp(0, dp(44), 1f))
        }, lp(-1, c.dp(44)))

        c.addView(View(c.context), lp(-1, c.dp(20)))
        return c
    }

    /** Un interruptor con título, nota y el control. */
    private fun interruptor(titulo: String, ayuda: String?, on: Boolean,
                            onCambia: (Boolean) -> Unit): LinearLayout {
        val f = fila(LinearLayout(context), 10)
        val cols = columna(LinearLayout(f.context), 2).apply {
            addView(texto(context, titulo, 14f, skin.tinta, 1))
            if (ayuda != null) addView(nota(ayuda))
        }
        f.addView(cols, lp(0, -2, w = 1f))
        f.addView(Switch(f.context).apply {
            isChecked = on; setOnCheckedChangeListener { _, v -> onCambia(v) }
        })
        return f
    }
}
