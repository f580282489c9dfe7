package com.lorvilix.ump

/**
 * Tipos de escala, de la más común a la menos: BuscadorEscala puntúa por este orden. [intervalos]
 * son semitonos desde la raíz; [raw] es el valor en el JSON del beat.
 */
enum class Escala(val raw: String, val nombre: String, val intervalos: List<Int>) {
    MAYOR("mayor", "Major", listOf(0, 2, 4, 5, 7, 9, 11)),
    MENOR("menor", "Minor", listOf(0, 2, 3, 5, 7, 8, 10)),
    PENTA_MAYOR("pentaMayor", "Major pentatonic", listOf(0, 2, 4, 7, 9)),
    PENTA_MENOR("pentaMenor", "Minor pentatonic", listOf(0, 3, 5, 7, 10)),
    CROMATICA("cromatica", "Chromatic", (0..11).toList());

    /** 16 grados seguidos desde la raíz, subiendo de octava: uno por pad (notas MIDI 36 a 51). */
    fun dieciseis() = List(16) { intervalos[it % intervalos.size] + 12 * (it / intervalos.size) }

    companion object {
        /** Un valor desconocido o ausente ("") vuelve a MENOR, el defecto de AjustesTeclas. */
        fun de(raw: String) = entries.firstOrNull { it.raw == raw } ?: MENOR
    }
}
