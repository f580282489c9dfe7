package com.lorvilix.ump

/**
 * A 1–5000 ms range is log since the ratio exceeds 20; min is floored at 1e-4 to avoid dividing by
 * zero.
 */
class ParamUMP(
    val nombre: String,
    val min: Float,
    val max: Float,
    val def: Float,
    val unidad: UnidadUMP,
    val opciones: List<String> = emptyList()
) {
    // Frecuencia escala log; tiempo también cuando el rango es amplio.
    val log: Boolean get() = unidad == UnidadUMP.HZ || ((unidad == UnidadUMP.MS || unidad == UnidadUMP.S) && max / kotlin.math.max(min, 1e-4f) > 20f)
}
