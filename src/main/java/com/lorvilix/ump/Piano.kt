package com.lorvilix.ump

import kotlin.math.pow

/** Nombres y frecuencias de las notas MIDI: 60 = C4, A4 (69) = 440 Hz. */
object Piano {
    /** Las 12 clases de nota, C = 0. */
    val nombres = Coincidencia.TONO

    /** Nombre con octava: 60 da "C4", 48 da "C3". */
    fun nombre(midi: Int) = nombres[Math.floorMod(midi, 12)] + (Math.floorDiv(midi, 12) - 1)

    fun hz(midi: Int) = 440.0 * 2.0.pow((midi - 69) / 12.0)

    /** Tecla negra: clases 1, 3, 6, 8 y 10. */
    fun negra(midi: Int) = Math.floorMod(midi, 12) in setOf(1, 3, 6, 8, 10)
}
