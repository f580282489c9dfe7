package com.lorvilix.ump

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sqrt

class AreaSample(context: Context, private val skin: Skin, private val sampler: Sampler) : LinearLayout(context) {

    /**
     * Any nonzero value with no active mark edits the pad's end, so 1 acts as the end.
     */
    private var editando = 0        // 0 = inicio · n + 2 = marca n

    // posición que se está editando: la marca activa, o el inicio / fin del pad
    private fun fijoPosicion(activa: Int?, marcas: List<Double>): Double =
        activa?.let { marcas[it] } ?: if (editando == 0) sampler.pad(i).inicio else sampler.pad(i).fin

    private fun fijoEmpujar(m: Muestra, t: String, ms: Int): TextView = chip(t) {
        // Milliseconds become samples at the sample rate: 10 ms at sr 44100 moves the mark 441
        // samples, and the result is truncated toward zero.
        moverMarca(marcaActual(m) + (ms * m.sr / 1000).toInt(), m)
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

    private fun perillaFade(t: String, valor: Double, maximo: Double, f: (Double) -> Unit): LinearLayout =
        LinearLayout(context).columna().apply {
            fun txt(v: Double): String =
                if (v <= 0.0) "No"
                else if (v < 1.0) "%.0f ms".format(1000 * v)
                else "%.2f s".format(v)

            // Floored at 0.01 so valor / tope never divides by zero when maximo is 0 or negative.
            val tope = max(0.01, maximo)
            setPadding(dp(10), dp(6), dp(10), dp(6))
            background = caja(skin.panel, 10f, context)
            val lbl = texto(context, txt(valor), 12f, if (valor > 0.0) skin.acento else skin.tenue, negrita = true)
            addView(LinearLayout(context).fila().apply {
                addView(texto(context, t, 12f, skin.tinta, 1), lp(0, -2, 1f))
                addView(lbl)
            })
            // el deslizador va de 0 a 1 con curva cuadrática: más precisión en fundidos cortos
            addView(deslizador(context, sqrt(min(1.0, valor / tope)), 0.0, 1.0, {
                sampler.guardar()
                if (oirAlSoltar) oir()
            }) { x ->
                val v = if (x < 0.01) 0.0 else x * x * tope
                f(v)
                lbl.text = txt(v)
                lbl.setTextColor(if (v > 0.0) skin.acento else skin.tenue)
            })
        }

    private fun barraMarcas(nMarcas: Int): LinearLayout = LinearLayout(context).fila(6).apply {
        // The count only shows when the caller reports marks; with nMarcas 0 the button reads
        // plain "Marks" and Chop/Build stay inactive.
        val n = if (nMarcas > 0) sampler.cortes(i).size else 0
        val marcas = boton(if (n > 1) "Marks · $n" else "Marks", "flag") {
            // The new mark's index is offset by 2 to select it for editing.
            sampler.anadirMarca(i)?.let { editando = it + 2 }
            pintar()
        }
        marcas.setOnLongClickListener { v ->
            val ops = mutableListOf<Pair<String, (() -> Unit)?>>("Mark in equal parts" to null)
            for (q in listOf(2, 4, 8, 16)) {
                ops.add("$q pieces" to { marcar(q) })
            }
            ops.add("Mark on the hits" to { marcar(null) })
            ops.add("Add a mark" to {
                sampler.anadirMarca(i, marcaActiva?.let { it + 1 })?.let { editando = it + 2 }
                pintar()
            })
            if (n > 1) {
                ops.add("Remove the marks" to {
                    sampler.marcas.remove(i)
                    editando = 0
                    pintar()
                })
            }
            menu(v, ops)
            true
        }
        addView(marcas, lp(0, dp(38), 1f))
        addView(boton("Chop", "square.split.2x1", activo = n >= 2) { preparar(false) }, lp(0, dp(38), 1f))
        addView(boton("Build", "dot.squareshape.split.2x2", true, n >= 2) { preparar(true) }, lp(0, dp(38), 1f))
    }

    private fun marcar(n: Int?) {
        val q = sampler.ponerMarcas(i, n)
        editando = 0
        // Fewer than two pieces leaves nothing to chop; the message depends on whether hits or
        // equal parts were asked for.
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
     * Whole tempos print without decimals: 120.0 gives "120", 98.5 gives "98.5".
     */
    private fun bpmTexto(b: Double): String =
        if (b == round(b)) b.toInt().toString() else "%.1f".format(b)

    /**
     * t is in beats, four to a bar: 8 gives "2 bars", 4 gives "1 bar", 2 gives "2 beats".
     */
    private fun compasTexto(t: Double): String =
        if (t >= 4.0) "${(t / 4).toInt()} bar${if (t > 4.0) "s" else ""}"
        else "${t.toInt()} beat${if (t > 1.0) "s" else ""}"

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
        val med = sampler.medidasLoop(i).firstOrNull()
        // Only Build needs the loop measured; Chop goes ahead without it.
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
        t = "$t ${nombre(i)} stays as piece 1."
        // The source pad is left out, since it becomes piece 1.
        val usados = destino.count { it != i && sampler.pad(it).tieneSample }
        if (usados > 0) t = "$t $usados of those pads already have a sound and get replaced."

        val ops = mutableListOf<Pair<String, (() -> Unit)?>>()
        if (!armar) {
            ops.add("Chop" to {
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
            // Tempos within 0.5 BPM count as the same, so no choice is offered.
            if (abs(m.second - sampler.proyecto.bpm) < 0.5) {
                ops.add("Build" to { hacer(false, null) })
            } else {
                ops.add("Project to ${bpmTexto(m.second)} BPM (the loop's)" to { hacer(true, m.first) })
                // otra medida del loop: el doble o la mitad de compases
                sampler.medidasLoop(i).drop(1)
                    .firstOrNull { it.first == m.first * 2 || it.first == m.first / 2 }
                    ?.let { o ->
                        ops.add("Project to ${bpmTexto(o.second)} BPM (${compasTexto(o.first)})" to { hacer(true, o.first) })
                    }
                ops.add("Keep ${bpmTexto(sampler.proyecto.bpm)} BPM and stretch the pieces" to { hacer(false, m.first) })
            }
        }

        val lista = LinearLayout(context).columna(8)
        // The button callbacks capture d before hoja creates it; it is set before any tap can run
        // them.
        lateinit var d: Dialog
        lista.addView(nota(t))
        for ((txt, f) in ops) {
            lista.addView(boton(txt, null, ops.size == 1) {
                // The sheet closes before the action runs.
                d.dismiss()
                f?.invoke()
            }, lp(-1, dp(42)))
        }
        d = hoja(context, if (armar) "Build" else "Chop", lista, null) {}
    }

    companion object {
        /**
         * Lives in the companion, so every AreaSample shares one setting.
         */
        private var oirAlSoltar = true
    }
}
