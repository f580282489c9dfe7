package com.lorvilix.ump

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
