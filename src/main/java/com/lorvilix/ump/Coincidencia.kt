package com.lorvilix.ump

/** Una escala concreta: raíz (0–11, C = 0) y tipo de escala. */
data class Coincidencia(val raiz: Int, val escala: Escala) {
    /**
     * raiz must be 0–11 or the TONO lookup fails.
     */
    val nombre get() = "${TONO[raiz]} ${escala.nombre.lowercase()}"
    val notas get() = escala.intervalos.map { (raiz + it) % 12 }

    /** La tonalidad relativa, si la escala la tiene. */
    val relativa get() = when (escala) {
        // The relative minor sits 9 semitones up: raiz 0 (C) gives 9, "A".
        Escala.MAYOR -> "Same notes as ${TONO[(raiz + 9) % 12]} minor"
        Escala.MENOR -> "Same notes as ${TONO[(raiz + 3) % 12]} major"
        Escala.PENTA_MAYOR -> "Same notes as ${TONO[(raiz + 9) % 12]} minor pentatonic"
        Escala.PENTA_MENOR -> "Same notes as ${TONO[(raiz + 3) % 12]} major pentatonic"
        else -> null
    }

    companion object {
        val TONO = listOf("C","C#","D","Eb","E","F","F#","G","Ab","A","Bb","B")
    }
}
