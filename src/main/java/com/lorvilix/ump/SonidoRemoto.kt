/*
 * Immutable value record of four strings, only tipo nullable, with data-class equality.
 */
package com.lorvilix.ump

data class SonidoRemoto(
    val id: String,
    val nombre: String,
    val tipo: String?,
    val archivo: String
)
