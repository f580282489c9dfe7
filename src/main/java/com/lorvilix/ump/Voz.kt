package com.lorvilix.ump

/** Estado de una voz de reproducción. */
class Voz {
    /**
     * Holds state only; it has no logic, so every change comes from outside.
     */
    var activa = false
    var pad = -1
    var paso = 1.0
    var pos = 0.0
    var edad = 0L
    var env = 0f
    var gan = 1f
    var soltando = false
    var estira = false
    var gr: Granos? = null
    var nota = 0
    var tecla = false
}
