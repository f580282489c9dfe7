package com.lorvilix.ump

import kotlin.math.floor
import kotlin.math.pow

/**
 * Base de todo DSP del UMP: preparar() fija el sample rate y procesar() trabaja en sitio.
 */
abstract class DSPUMP {
    /** Valor del medidor que publica el DSP. */
    @Volatile var medidor = 0f
    /** Fijado en preparar(); sample rate de trabajo. */
    var sr = 48000f

    /** Cola del DSP (0 por defecto; se puede sobrescribir). */
    open val cola: Double get() = 0.0

    /** Fija el sample rate; las subclases limpian aquí su estado. */
    open fun preparar(sr: Double) { this.sr = sr.toFloat() }

    /** In-place: procesa n muestras de l y r con los valores v. */
    abstract fun procesar(l: FloatArray, r: FloatArray, n: Int, v: FloatArray)
}

private const val PIf = Math.PI.toFloat()

/** Elige a, b, c, d o e según el índice; índices negativos dan a. */
private fun elegir(i: Int, a: Float, b: Float, c: Float, d: Float, e: Float = 0f): Float =
    when {
        // Indices at or below 0 give a, and 4 or above give e.
        i <= 0 -> a
        i == 1 -> b
        i == 2 -> c
        i == 3 -> d
        else -> e
    }

/** dB -> ganancia (10^(dB/20)); redondeo a entero (tablas). */
private fun dbAGanancia(db: Float) = 10f.pow(db / 20f)
/**
 * Half away from zero: 0.5 gives 1 and -0.5 gives -1.
 */
private fun redondear(x: Float) = (if (x >= 0f) floor(x + 0.5f) else -floor(-x + 0.5f))
private fun entero(x: Float) = redondear(x).toInt()
