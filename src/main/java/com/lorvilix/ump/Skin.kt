package com.lorvilix.ump

class Skin(
    val id: String,
    val nombre: String,
    val fondo: Int,        // fondo general
    val barra: Int,        // barras
    val panel: Int,        // cajas/paneles donde cae la tinta
    val tinta: Int,        // TEXTO sobre fondo/paneles
    val acento: Int,       // resaltados
    val acento2: Int,      // resaltado secundario
    val tintaAcento: Int,  // texto ENCIMA de barras/paneles acento
    val pads: List<Int>,   // acentos por índice; pad(i) da la vuelta a la lista
    val claro: Boolean,    // fondo claro
    val maquina: Maquina? = null, // null = sin máquina
    val linea: Boolean = false, // dibujo de línea
) {
    // Índice envuelto también para valores negativos
    fun pad(i: Int) = pads[((i % pads.size) + pads.size) % pads.size]

    /**
     * Any skin with a maquina counts as goma.
     */
    val goma: Boolean get() = maquina != null
    /**
     * Without a maquina, the button ink and top panel fall back to the base tinta and panel.
     */
    val boton get() = maquina?.botonTinta ?: tinta
    val panelArriba get() = maquina?.cuadroBoton ?: panel

    /**
     * The faint ink is slightly more transparent on light backgrounds.
     */
    val tenue get() = conAlfa(tinta, if (claro) 0.55f else 0.6f) // marcas menores
}

/** Colores del hardware de un estilo. */
data class Maquina(
    val goma: Int,           // cara del aparato
    val chasis: Int,         // borde / cara lateral
    val rack: Int,
    val sombra: Int,
    val displayBg: Int,      // pantalla LCD (fondo)
    val displayBg2: Int,
    val displayInk: Int,     // texto LCD
    val keypad: Int,
    val numero: NumeroPad = NumeroPad.CHICO,
    val padVacio: Int? = null,
    val cuadroBoton: Int? = null,
    val botonTinta: Int? = null,
    val padsOscuros: PadsOscuros? = null,
    val frente: Boolean = false,
    val franjas: List<Int>? = null
)
