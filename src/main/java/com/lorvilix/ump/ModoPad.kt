package com.lorvilix.ump

/**
 * Cómo suena un pad. Motor lee el ordinal (0 ignora el soltar, 1 para al soltar, 2 repite y un
 * segundo toque lo para), así que el orden no se cambia. [raw] es el valor en el JSON del beat.
 */
enum class ModoPad(val raw: String, val nombre: String, val ayuda: String) {
    ONESHOT("oneshot", "One-shot", "Plays all the way through even if you let go."),
    GATE("gate", "Gate", "Plays while you hold it."),
    LOOP("loop", "Loop", "Repeats until you tap it again.");

    companion object {
        /** Un valor desconocido o ausente ("") vuelve al modo por defecto del pad. */
        fun de(raw: String) = entries.firstOrNull { it.raw == raw } ?: ONESHOT
    }
}
