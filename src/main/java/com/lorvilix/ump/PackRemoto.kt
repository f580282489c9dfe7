package com.lorvilix.ump

/**
 * Un pack de sonidos remoto.
 */
data class PackRemoto(
    val id: String,
    val nombre: String,
    val categoria: String?,
    val grupo: String?,
    val personal: Boolean,
    val sonidos: List<SonidoRemoto>
)
