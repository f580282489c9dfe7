/*
 * Lists the performance effects with their display names; lados is true only for FILTRO.
 */
package com.lorvilix.ump

/**
 * Los efectos de interpretación.
 */
enum class PerfFX(val nombre: String) {
    FILTRO("Filter"), STUTTER("Stutter"), CUTTER("Cutter"), ECO("Echo"),
    LOFI("Lo-fi"), TAPESTOP("Tape stop"), REVERSA("Reverse"), BOMBEO("Pump");

    val lados get() = this == FILTRO
    /**
     * Effects other than STUTTER and CUTTER get an empty list of divisions.
     */
    val franjas get() = when (this) {                                      // divisiones rítmicas del efecto
        STUTTER -> listOf("1/4", "1/8", "1/16", "1/32")
        CUTTER -> listOf("1/8", "1/16", "1/32", "1/64")
        else -> emptyList()
    }
}
