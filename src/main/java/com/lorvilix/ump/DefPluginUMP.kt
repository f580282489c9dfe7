package com.lorvilix.ump

/**
 * Definición de una variante de plugin: datos para la UI y la fábrica de su DSP.
 */
class DefPluginUMP(
    val subtipo: String,          // clave de la variante
    val nombre: String,           // nombre visible
    val tipo: String,             // tipo de plugin
    val resumen: String,          // resumen de una línea
    val params: List<ParamUMP>,
    /** Pares (título, índices de params). */
    val secciones: List<Pair<String, List<Int>>>,
    val medidor: String? = null,  // nombre del medidor que se muestra, si hay
    val crear: () -> DSPUMP)
