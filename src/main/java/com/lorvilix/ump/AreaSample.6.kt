package com.lorvilix.ump

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

class AreaSample(context: Context, private val skin: Skin, private val sampler: Sampler) : LinearLayout(context) {

    // Panel con los otros pads que dispara este pad, con los controles para agregarlos o quitarlos.
    // Cada uno con su color; tocar uno lo quita.
    private fun disparaOtros(): LinearLayout {
        val col = columna(LinearLayout(context), 8)
        val pad = sampler.pad(i)
        val lista = pad.dispara

        // With an empty list no chip row is added, so only the add control and the note remain.
        if (lista.isNotEmpty()) {
            val scroll = HorizontalScrollView(col.context).apply { isHorizontalScrollBarEnabled = false }
            val fil = LinearLayout(scroll.context).fila(8)
            lista.forEach { id ->
                val o = sampler.pad(id)
                val chip = LinearLayout(fil.context).fila(6).apply { setPadding(dp(10), 0, dp(10), 0); background = caja(skin.panel, 0f, this@apply.context, redondo = true) }
                chip.addView(View(chip.context).apply { background = caja(skin.pad(o.color), 0f, this@apply.context, redondo = true) }, lp(chip.dp(10), chip.dp(10)))
                chip.addView(texto(chip.context, if (o.nombre.isEmpty()) nombre(id) else "${nombre(id)} ${o.nombre}", 12f, skin.tinta, 1))
                chip.addView(icono(chip.context, "xmark", conAlfa(skin.tinta, 0.6f), 9))
                // Tapping a chip removes that id from this pad's list through cambiar.
                chip.alApretar { cambiar { p -> p.dispara.remove(id) } }
                fil.addView(chip, lp(ViewGroup.LayoutParams.WRAP_CONTENT, fil.dp(32)))
            }
            scroll.addView(fil); col.addView(scroll)
        }

        // Agregar otro: sólo pads que suenen, que no sean este y que no estén ya en la lista. Máx. 4.
        val candidatos = sampler.proyecto.pads.filter { it.id != i && it.suena && it.id !in lista }
        // The limit of 4 is kept only here: with four entries the add control is not shown at all.
        if (lista.size < 4) col.addView(etiqueta(col.context, if (lista.isEmpty()) "Pick a pad" else "Add another", "plus", candidatos.isNotEmpty()) { v ->
            val ops = mutableListOf<Pair<String, (() -> Unit)?>>()
            // Only banks 0 to 3 are listed, and banks with no candidates get no header.
            for (b in 0 until 4) {
                val delBanco = candidatos.filter { it.banco == b }
                if (delBanco.isEmpty()) continue
                // A null action marks a header row in the menu.
                ops += "Bank ${Proyecto.LETRAS[b]}" to null                              // encabezado
                delBanco.forEach { o -> ops += (if (o.nombre.isEmpty()) nombre(o.id) else "${nombre(o.id)} · ${o.nombre}") to { cambiar { it.dispara.add(o.id) } } }
            }
            menu(v, ops)
        }, lp(ViewGroup.LayoutParams.WRAP_CONTENT, col.dp(32)))

        col.addView(nota("Every time this pad plays (tapped, by MIDI or in the sequence) these play too, with the same force. No need to put them in the sequence. Up to 4; tap one to remove it."))
        return col
    }

}
