package com.lorvilix.ump

import android.content.Context
import android.widget.LinearLayout
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.round

class AreaSample(
    context: Context,
    private val skin: Skin,
    private val sampler: Sampler,
    private val coloresGrupo: MutableList<Int>
) : LinearLayout(context) {

    // ---------- tempo: el deslizador es log2, 0 = centro ----------
    private fun tiempo(m: Muestra): LinearLayout {
        val e = LinearLayout(context).columna(6)
        val pd = sampler.pad(i)
        // This is the length of the selected region, so 8 s × (0.75 − 0.25) = 4 s.
        val seg = m.segundos * (pd.fin - pd.inicio)
        // The speed is floored at 0.01 so the division never hits zero.
        val dura = seg / pd.tiempo.coerceAtLeast(0.01)
        val negra = 60.0 / sampler.proyecto.bpm.coerceAtLeast(1.0)
        fun log2(x: Double) = ln(x) / ln(2.0)
        // Cantidad redonda de tiempos (1 a 64) más cercana en log2 a la duración de la muestra.
        val tiempos = listOf(1.0, 2.0, 4.0, 8.0, 16.0, 32.0, 64.0)
            .minBy { kotlin.math.abs(log2(seg / (it * negra))) }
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
                sampler.ponerSigueTempo(i, it)
                if (oirAlSoltar) sampler.oirDeNuevo(i)
                pintar()
            }
        )

        if (sigue != null) {
            // Modo conectado: la cantidad de beats es EL control. Bajo él
            // el resultado real. Nada más — velocidad y duración se derivan.
            e.addView(LinearLayout(e.context).fila(8).apply {
                addView(texto(context, "Lasts ${textoTiempos(sigue)}", 14f, skin.tinta, 1),
                    lp(0, -2, 1f))
                addView(chip("÷2") {
                    // Halving stops at a quarter beat and doubling stops at 64 beats. At either
                    // limit the button does nothing.
                    if (sigue > 0.25) {
                        cambiar { it.tiemposTempo = (sigue / 2).coerceAtLeast(0.25) }
                        if (oirAlSoltar) sampler.oirDeNuevo(i)
                    }
                }, lp(dp(48), dp(32)))
                addView(chip("×2") {
                    if (sigue < 64) {
                        cambiar { it.tiemposTempo = (sigue * 2).coerceAtMost(64.0) }
                        if (oirAlSoltar) sampler.oirDeNuevo(i)
                    }
                }, lp(dp(48), dp(32)))
            })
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
            addView(texto(context, "Time", 14f, skin.tenue), lp(dp(50), -2))
            // The slider works in log2 of the speed, so -1..1 covers 50 % to 200 %, and v = 0.5
            // gives about 141 %. Dragging skips saving; the release callback saves and redraws
            // once.
            addView(deslizador(e.context, log2(pd.tiempo), -1.0, 1.0, { sampler.guardar(); if (oirAlSoltar) sampler.oirDeNuevo(i); pintar() }) { v ->
                cambiar(guardar = false) { it.ponerTiempo(2.0.pow(v)) }
                lblT.text = "${round(2.0.pow(v) * 100).toInt()} %"
            }, lp(0, -2, 1f))
            addView(lblT, lp(dp(52), -2))
        })
        e.addView(LinearLayout(e.context).fila(8).apply {
            addView(texto(context, "Lasts %.2f s".format(dura), 12f, skin.tenue, italic = true), lp(0, -2, 1f))
            addView(chip("100 %") {
                cambiar { it.ponerTiempo(1.0) }
                if (oirAlSoltar) sampler.oirDeNuevo(i)
            }.apply { alpha = if (kotlin.math.abs(pd.tiempo - 1) < 0.001) 0.45f else 1f },
                lp(dp(64), dp(32)))
            // The snap button only appears when the region is longer than three quarters of a
            // beat.
            if (seg > 0.75 * negra) {
                addView(boton("To tempo · ${tiempos.toInt()} b", null, true) {
                    // Sets the speed so the region lasts a round number of beats. For example, 1.8
                    // s at 120 BPM snaps to 4 beats, so the speed becomes 1.8 / (4 × 0.5) = 0.9.
                    cambiar { it.ponerTiempo(alTempo) }
                    if (oirAlSoltar) sampler.oirDeNuevo(i)
                }, lp(-2, dp(32)))
            }
        })
        return e
    }

    // "4 bars", "2 beats", "1 beat", "½ beat", "¼ beat".
    private fun textoTiempos(t: Double): String = when {
        t >= 4 && t % 4 == 0.0 -> "${(t / 4).toInt()} bar${if (t / 4 > 1) "s" else ""}"
        // Below one beat, any value other than 0.5 is labelled "¼ beat".
        t < 1 -> if (t == 0.5) "½ beat" else "¼ beat"
        else -> "${t.toInt()} beat${if (t > 1) "s" else ""}"
    }

    // ---------- util ----------

    private fun colorGrupo(g: Int) = coloresGrupo[(g - 1).coerceIn(0, coloresGrupo.size - 1)]

    companion object {
        /**
         * This setting is shared by every AreaSample instance.
         */
        private var oirAlSoltar = true
    }
}
