package com.lorvilix.ump

// ---------- Evento de la secuencia ----------
class EventoSeq(
    val pulso: Double,     // pulso donde cae el evento
    val pad: Int,          // pad del evento
    val vel: Float,        // velocidad del golpe
    var saltar: Boolean,   // el evento ya se tocó y se salta
    val nota: Int = 0,     // nota que dispara este evento (0 = ninguna)
    val tecla: Boolean = false,  // la nota la da el teclado
    val apagar: Boolean = false  // el evento apaga en vez de tocar
)
