package com.lorvilix.ump

/** Recuerda n parámetros de un DSP, para recalcular solo cuando alguno cambia. */
class Memoria(n: Int) {
    private val antes = FloatArray(n) { Float.NaN }

    /** ¿Cambió algún v[desde until desde + n] desde la última vez? Guarda los nuevos. */
    fun cambio(v: FloatArray, desde: Int = 0): Boolean {
        var hubo = false
        for (i in antes.indices) if (v[desde + i] != antes[i]) { antes[i] = v[desde + i]; hubo = true }
        return hubo
    }

    /** El próximo [cambio] da true (NaN no es igual a nada). */
    fun olvidar() = antes.fill(Float.NaN)
}
