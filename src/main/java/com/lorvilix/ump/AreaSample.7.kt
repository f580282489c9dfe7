package com.lorvilix.ump

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import kotlin.math.pow
import kotlin.math.round

/**
 * Área de trabajo del sample seleccionado.
 */
class AreaSample(
    context: Context,
    private val skin: Skin,
    private val sampler: Sampler,
) : LinearLayout(context) {

    /**
     * Kept in the companion so the setting survives rebuilding this view and is shared by every
     * instance.
     */
    companion object {
        /** Replicar el sample al mover el tono/cents/juntos (por defecto). */
        private var oirAlSoltar = true
    }

    /** Detección de tono de la muestra actual (Double?), cacheada por pad+recorte. */
    private var deteccion: Double? = null
    /**
     * Null until the first build, so the first call always runs detection.
     */
    private var detectadoPara: String? = null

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
            boton("", "stop.fill") { sampler.pararOir(i) },
            lp(btns.dp(54), btns.dp(44)),
        )
        col.addView(btns, lp(-1, col.dp(44)))
        // Si está activo, cada cambio de tono vuelve a reproducir el sample
        // para oír el resultado al instante.
        col.addView(
            interruptor("Play it again when the pitch changes", null, oirAlSoltar) {
                oirAlSoltar = it
            },
        )
        // Vínculo pitch↔tiempo.
        val juntos = p.juntos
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
            }, lp(0, -2, 1f))
            alApretar {
                cambiar { it.ponerJuntos(!juntos) }
                // Volver a oírlo al instante (si el auto-replicado está activo).
                if (oirAlSoltar) sampler.oirDeNuevo(i)
            }
        }, lp(-1, -2))
        // Tono.
        col.addView(fila(LinearLayout(col.context), 8).apply {
            addView(texto(context, "Semitones ", 14f, skin.tenue))
            addView(texto(context, if (p.semitonos > 0) "+${p.semitonos}" else "${p.semitonos}",
                15f, skin.tinta, Typeface.BOLD, true), lp(0, -2, 1f))
            // Pitch stays within ±24 semitones; at the limit the button does nothing.
            addView(chip("−") { if (p.semitonos > -24) {
                cambiar { it.ponerTono(it.semitonos - 1, it.cents) }
                if (oirAlSoltar) sampler.oirDeNuevo(i) } }, lp(dp(44), dp(32)))
            addView(chip("+") { if (p.semitonos < 24) {
                cambiar { it.ponerTono(it.semitonos + 1, it.cents) }
                if (oirAlSoltar) sampler.oirDeNuevo(i) } }, lp(dp(44), dp(32)))
        }, lp(-1, col.dp(32)))
        // Cents con deslizador.
        val lblC = texto(col.context, if (p.cents > 0) "+${p.cents}" else "${p.cents}",
            13f, skin.tinta, mono = true)
        col.addView(fila(LinearLayout(col.context), 8).apply {
            addView(texto(context, "Cents", 14f, skin.tenue), lp(dp(50), -2))
            addView(deslizador(context, p.cents.toDouble(), -50.0, 50.0, {
                // Al soltar: guarda, replica el sample y redibuja.
                sampler.guardar(); if (oirAlSoltar) sampler.oirDeNuevo(i); pintar()
            }) { v ->
                // Arrastrar: cambia el tono sin guardar y actualiza la etiqueta.
                val c = round(v).toInt()
                // The label is set by hand because the redraw only happens on release.
                cambiar(false) { it.ponerTono(it.semitonos, c) }
                lblC.text = if (c > 0) "+$c" else "$c"
            }, lp(0, -2, 1f))
            addView(lblC, lp(dp(38), -2))
        })
        col.addView(tiempo(m))
        // Detección automática del tono del sample, cacheada por
        // pad+recorte+archivo; sugiere los cents que lo acercan a la nota
        // más cercana.
        val clave = "$i-${p.inicio}-${p.fin}-${p.archivo}"
        // Detection runs again only when the pad, trim or file changes; pitch and cents are
        // applied later through the rate, so changing them never re-runs it.
        if (clave != detectadoPara) {
            detectadoPara = clave
            // Start and end are fractions of the sample length. For example, a start of 0.25 on
            // 48000 samples gives index 12000.
            deteccion = Afinador.detectar(m, (p.inicio * m.largo).toInt(),
                (p.fin * m.largo).toInt())
        }
        deteccion?.let { hz ->
            val rate = 2.0.pow((p.semitonos + p.cents / 100.0) / 12)
            val (nombre, desv) = Afinador.nota(hz * rate)
            col.addView(fila(LinearLayout(col.context), 8).apply {
                setPadding(dp(10), dp(10), dp(10), dp(10))
                background = caja(skin.panel, 10f, context)
                addView(icono(context, "tuningfork", skin.tinta, 16))
                addView(texto(context,
                    "Sounds like " + nombre + if (desv == 0) " · in tune"
                    else " · " + "%+d cents".format(desv),
                    14f, skin.tinta), lp(0, -2, 1f))
                if (desv != 0) addView(chip("Tune") {
                    // Moves the cents against the measured deviation, clamped to the slider's
                    // range. For example, 10 cents with a deviation of +30 gives -20.
                    cambiar { it.cents = (p.cents - desv).coerceIn(-50, 50) }
                }, lp(dp(60), dp(32)))
            }, lp(-1, -2))
        } ?: col.addView(nota(
            "I can't find a clear note in this piece (drums or noise). Tune by ear with the piano (tuning fork button at the top)."))
        return col
    }

}
