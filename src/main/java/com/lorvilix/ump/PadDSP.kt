/*
 * Mutable holder of one pad's playback parameters for the DSP, with sample bounds and mode stored
 * as integers.
 */
package com.lorvilix.ump

/** Parámetros de un pad para el DSP. */
class PadDSP {
    var m: Muestra? = null
    var inicio = 0
    var fin = 0
    var modo = 0
    var reverse = false
    var tono = 1.0
    var volumen = 1.0f
    var grupo = 0
    var fadeIn = 0.0
    var fadeOut = 0.0
    var tiempo = 1.0
    var juntos = true
    var poli = false
    var fxGrupo = 0
    var dispara = intArrayOf()
    var bus = 0
}
