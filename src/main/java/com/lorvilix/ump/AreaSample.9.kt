package com.lorvilix.ump

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import kotlin.math.round

class AreaSample(ctx: Context, private val skin: Skin, private val sampler: Sampler) : LinearLayout(ctx) {

    /** Abre la cadena de efectos; un grupo llega como [coordenada] negativa. */
    lateinit var abrirFX: (vista: View, coordenada: Int) -> Unit

    private var grupoVista = 1         // grupo que se ve en la pestaña Grupos
    /**
     * -1 means no bank chosen yet. It is replaced on the first build of this tab.
     */
    private var bancoGrupos = -1        // banco de pads que se ve en la pestaña Grupos

    /**
     * Pestaña Grupos: 8 grupos con mute/solo rápido, los pads del grupo elegido,
     * su tono, volumen, efectos y cómo se disparan.
     */
    private fun grupos(): LinearLayout {
        val root = LinearLayout(context).columna(16)
        // A negative bank means none has been picked yet, so the first build takes the sampler's
        // current bank. Later rebuilds keep the bank chosen with the segmented control.
        if (bancoGrupos < 0) {
            bancoGrupos = sampler.banco
            if (sampler.pad(i).grupo > 0) grupoVista = sampler.pad(i).grupo
        }
        val g = grupoVista

        // Grupos: 2 filas × 4.
        for (f in 0..1) {
            val row = LinearLayout(context).fila(8)
            for (c in 0..3) {
                // Groups are numbered 1 to 8 and stored from index 0. Row 1, column 2 is group 7
                // at grupos[6].
                val numero = f * 4 + c + 1
                val gr = sampler.proyecto.grupos[numero - 1]
                val card = LinearLayout(context).columna(6)
                val cell = LinearLayout(context).columna(1)
                cell.gravity = Gravity.CENTER
                val color = colorGrupo(numero)
                // The selected group is drawn in full color with black text, and the others at 22
                // % alpha.
                cell.background = caja(if (g == numero) color else color.conAlfa(0.22f), 9f, context)
                val tinta = if (g == numero) Color.BLACK else skin.tinta
                cell.addView(texto(context, gr.nombre, 13f, tinta, 1))
                cell.addView(texto(context, "${sampler.padsDelGrupo(numero).size} pads",
                    10f, tinta.conAlfa(0.75f)))
                cell.alApretar {
                    grupoVista = numero
                    pintar()
                }
                card.addView(cell, lp(MATCH_PARENT, dp(44)))

                // Mute y solo rápidos.
                val fila = LinearLayout(context).fila(4)
                val mute = texto(context, "M", 12f, if (gr.mute) Color.BLACK else skin.tinta, 1)
                mute.gravity = Gravity.CENTER
                mute.background = caja(if (gr.mute) Color.RED else skin.panel, 7f, context)
                mute.alApretar { sampler.cambiarGrupo(numero) { it.mute = !it.mute }; pintar() }
                fila.addView(mute, lp(0, dp(30), 1f))
                val solo = texto(context, "S", 12f, if (gr.solo) Color.BLACK else skin.tinta, 1)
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
        val gr = sampler.proyecto.grupos[g - 1]
        val cHead = LinearLayout(context).fila(10)
        val punto = View(context)
        punto.background = caja(colorGrupo(gElegido), 0f, context, null, 0f, true)
        cHead.addView(punto, lp(dp(14), dp(14)))
        cHead.addView(texto(context, gr.nombre, 19f, skin.tinta, 1))
        val lapiz = icono(context, "pencil", skin.acento, 16)
        lapiz.alApretar {
            pedirTexto(context, "Group name", gr.nombre, "Change") { nuevo ->
                val n = nuevo.trim().take(14)
                if (n.isNotEmpty()) { sampler.cambiarGrupo(gElegido) { it.nombre = n }; pintar() }
            }
        }
        cHead.addView(lapiz, lp(dp(24), dp(24)))
        cHead.addView(View(context), lp(0, 1, 1f))
        cHead.addView(texto(context, "${sampler.padsDelGrupo(gElegido).size} pads",
            14f, skin.tenue))
        root.addView(cHead)

        // Pads del grupo: se ve el banco elegido; un toque pone o quita el pad.
        root.addView(seccion("Pads in the group · tap to add or remove",
            segmentado(context, (0 until 4).map { "Bank ${Proyecto.LETRAS[it]}" }, bancoGrupos) {
                bancoGrupos = it
                pintar()
            },
            LinearLayout(context).columna(6).also { cuadricula ->
                for (f in listOf(12, 8, 4, 0)) {
                    val filaPads = LinearLayout(context).fila(6)
                    for (c in 0..3) {
                        // Pad index is bank × 16 plus row offset plus column. Rows run 12, 8, 4,
                        // 0, so the highest-numbered pads sit on top. Bank 2, row 12, column 3
                        // gives 2 × 16 + 12 + 3 = 47.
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
                        celda.addView(texto(context, nombre(q), 11f, t, 1))
                        val etiqueta = texto(context,
                            if (p.suena) p.nombre.ifEmpty { "·" } else "empty",
                            9f, t.conAlfa(if (p.suena) 0.9f else 0.4f))
                        etiqueta.ellipsize = TextUtils.TruncateAt.END
                        celda.addView(etiqueta)
                        celda.alApretar {
                            // Tapping a pad already in this group passes 0 to take it out. Any
                            // other pad, including one bordered with another group's color, is
                            // passed this group's number.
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
            15f, skin.tinta, 1, true)
        root.addView(seccion("Group pitch",
            LinearLayout(context).fila(8).apply {
                addView(texto(context, "Semitones ", 14f, skin.tenue))
                addView(tonoNum, lp(0, WRAP_CONTENT, 1f))
                addView(chip("−") {
                    // Pitch is kept within -24 to +24 semitones, checked against the value shown
                    // when the tab was built. Each step repaints, so the next tap sees the new
                    // value.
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
        val volNum = texto(context, "${round(gr.volumen * 100).toInt()} %", 12f, skin.tinta, 0, true)
        root.addView(seccion("Group volume",
            LinearLayout(context).fila(8).apply {
                // Volume ranges from 0.0 to 1.5 and is labelled as a percent, so 1.5 reads "150
                // %". Only the label is updated here, with no repaint, so the slider is not
                // rebuilt while it is being dragged.
                addView(deslizador(context, gr.volumen, 0.0, 1.5) {
                    sampler.volumenGrupo(gElegido, it)
                    volNum.text = "${round(it * 100).toInt()} %"
                }, lp(0, WRAP_CONTENT, 1f))
                addView(volNum, lp(dp(46), WRAP_CONTENT))
            }))

        // Efectos compartidos del grupo: una cadena para todos sus pads.
        root.addView(seccion("Group effects",
            boton("Group effects", "slider.vertical.3") {
                // The group number goes out negated, as [abrirFX] expects for groups. Group 3 is
                // sent as -3.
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
            texto(context, "Mode of all the group's pads", 12f, skin.tenue, 1),
            LinearLayout(context).fila(6).apply {
                val ps = sampler.padsDelGrupo(gElegido)
                for (m in ModoPad.entries) {
                    // A mode is highlighted only when every pad in the group uses it. An empty
                    // group highlights none, dims the buttons and ignores taps.
                    val todos = ps.isNotEmpty() && ps.all { it.modo == m }
                    val b = texto(context, m.nombre, 14f,
                        if (todos) skin.tintaAcento else skin.tinta, 1)
                    b.gravity = Gravity.CENTER
                    b.background = caja(if (todos) skin.acento else skin.panel, 9f, context)
                    b.alpha = if (ps.isEmpty()) 0.45f else 1f
                    if (ps.isNotEmpty()) b.alApretar {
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
         * These live in the companion object, so they are shared by every AreaSample and outlive
         * any single one.
         */
        var tab = 0
        var oirAlSoltar = true
    }
}
