package com.lorvilix.ump

/** Contenido de una guía de tema. */
internal class TemaGuia(
    val titulo: String,
    val icono: String,          // glifo
    val resumen: String,        // resumen breve
    val pasos: List<String>,    // instrucciones
    val ojo: String? = null,    // consejo práctico; opcional
)
