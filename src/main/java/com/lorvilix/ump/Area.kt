/*
 * Lists the app's screens with a title and an icon name; enMenu defaults to true and is false only
 * for PATRONES and MIXER.
 */
package com.lorvilix.ump

enum class Area(val titulo: String, val icono: String, val enMenu: Boolean = true) {
    PADS("Pads", "grid2.fill"),
    SECUENCIA("Sequence", "rectangle.split.3x3"),
    TECLAS("Keys", "pianokeys"),
    SAMPLE("Sample", "waveform"),
    PATRONES("Patterns", "square.grid.3x3.square", enMenu = false),
    MIXER("Mixer", "slider.vertical.3", enMenu = false),
}
