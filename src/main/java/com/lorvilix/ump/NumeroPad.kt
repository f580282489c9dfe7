/*
 * Five constants; declaration order sets ordinals, CHICO 0 through PIXEL 4.
 */
package com.lorvilix.ump

enum class NumeroPad {
    CHICO,
    CENTRO,
    ESQUINA,
    NINGUNO,
    PIXEL
}
