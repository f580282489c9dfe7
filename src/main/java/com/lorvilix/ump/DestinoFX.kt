package com.lorvilix.ump

/** Dónde corre el plugin: un grupo, un pad puntual o la salida. */
sealed class DestinoFX {
    /**
     * As data classes, two destinations with the same index compare equal.
     */
    data class Grupo(val g: Int) : DestinoFX()
    data class Pad(val i: Int) : DestinoFX()
    /** La salida maestra. */
    object Salida : DestinoFX()
}
