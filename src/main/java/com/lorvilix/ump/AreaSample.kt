package com.lorvilix.ump

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class AreaSample(ctx: Context, private val importar: (View) -> Unit) : LinearLayout(ctx) {

    private var deteccion: Double? = null
    private var editando = 0
    private var fina: OndaFina? = null
    private var onda: OndaZoom? = null
    private val skin = Tema.actual
    private val sampler = Sampler
    private var ventanaFina = 0.10
    private var detectadoPara = ""
    private var grupoVista = 1
    private var bancoGrupos = -1

    init {
        columna(this, 10)
        pintar()
    }

    // Colores de grupo
    private val coloresGrupo = listOf(
        0xFFFF9500.toInt(), 0xFF007AFF.toInt(), 0xFF34C759.toInt(),
        0xFFAF52DE.toInt(), 0xFFFF2D55.toInt(), 0xFF30B0C7.toInt(),
        0xFFFFCC00.toInt(), 0xFFFF3B30.toInt()
    )

    // Efectos (FX): por ahora sólo avisa
    private var abrirFX: (View, Int) -> Unit = { v, _ -> aviso(v.context, "Effects are coming in this update.") }

    // Pad seleccionado en el sampler
    private val indice: Int
        get() = sampler.seleccionado

    private fun nombre(x: Int): String = Proyecto.nombrePad(x)

    // Aplica f a una copia del pad actual; guarda y repinta, o sólo redibuja las ondas
    private fun cambiar(guardar: Boolean = true, f: (Pad) -> Unit) {
        // f edits what copia() returns, and that pad only takes effect once it is passed to
        // actualizarPad.
        val p = sampler.pad(indice).copia()
        f(p)
        sampler.actualizarPad(p)
        // Use guardar = false for frequent edits: nothing is saved and the layout isn't rebuilt;
        // only the two waveforms are redrawn.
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
        sampler.tocarPad(indice, 0.85, false)
    }

    fun pintar() {
        removeAllViews()
        // Clears the old waveform references so that cambiar(false) only redraws waveforms built
        // by this pass, not views just removed.
        onda = null
        fina = null

        val cabecera = LinearLayout(context).fila(8)
        // Picking a tab writes the shared companion value and rebuilds the whole area.
        val selectorTab = segmentado(cabecera.context, listOf("Sample", "Pad", "Groups"), tab) {
            tab = it
            pintar()
        }
        cabecera.addView(selectorTab, lp(0, dp(cabecera, 34), 1f))
        addView(cabecera, lp(-1, dp(this, 34)))

        // The Groups tab shows no pad selector or sample view, so it returns early.
        if (tab == 2) {
            addView(grupos(), lp(-1, -2))
            return
        }

        addView(selectorPad(), lp(-1, dp(this, 36)))

        val m = sampler.muestra(indice)
        val pd = sampler.pad(indice)
        // A loaded sample wins: tab 0 shows fijo and tab 1 shows abajo. The instrument notice or
        // the empty-pad view only appears when there is no sample, whichever of these tabs is
        // chosen.
        if (m != null && tab == 0) {
            addView(fijo(m), lp(-1, -2))
        } else if (m != null) {
            addView(abajo(m), lp(-1, -2))
        } else if (pd.instrumento != null) {
            columna(LinearLayout(context), 12).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(this, 16), dp(this, 30), dp(this, 16), 0)
                addView(icono(context, "pianokeys", skin.acento, 34))
                addView(texto(context, pd.instrumento?.optString("nombre") ?: "Instrument", 16f, skin.tinta, Typeface.BOLD))
                addView(texto(context, "This pad plays an iPhone instrument (AUv3 or SoundFont). Android can't play those, so it stays silent here; it keeps working when you open the beat on the iPhone.", 13f, skin.tenue).apply { gravity = Gravity.CENTER; setSingleLine(false) })
            }.also { addView(it, lp(-1, -2)) }
        } else {
            columna(LinearLayout(context), 12).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, dp(this, 30), 0, 0)
                addView(texto(context, "This pad has no sound.", 14f, skin.tenue))
                val acciones = LinearLayout(context).fila(8).apply {
                    addView(botonGrande("Import", "square.and.arrow.down") { importar(it) }, lp(0, dp(this, 56), 1f))
                }
                addView(acciones, lp(-1, dp(this, 56)))
            }.also { addView(it, lp(-1, -2)) }
        }
    }

    // Botón grande de 2 renglones
    private fun botonGrande(t: String, ic: String, f: (View) -> Unit): LinearLayout {
        return columna(LinearLayout(context), 4).apply {
            gravity = Gravity.CENTER
            background = conRelieve(caja(if (skin.goma) skin.panel else conAlfa(skin.tinta, 0.06f), 10f, context), context, 10f)
            addView(icono(context, ic, skin.boton, 22))
            addView(texto(context, t, 12f, skin.boton, Typeface.BOLD), lp(-2, -2))
            // f gets the whole button as its view, so importar receives this button.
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
            // Inactive buttons are dimmed and never get a press handler, so f can't run.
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
            for (v in vs) addView(v, lp(-1, -2))
        }
    }

    // Nota en texto tenue, en varias líneas
    private fun nota(t: String): TextView {
        return texto(context, t, 12f, skin.tenue).apply { setSingleLine(false) }
    }

    companion object {
        // Estado compartido por todos los pads.
        var tab = 0           // 0 Sample, 1 Pad, 2 Groups
        var oirAlSoltar = true
    }
}
