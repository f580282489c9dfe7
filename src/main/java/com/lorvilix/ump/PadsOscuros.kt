package com.lorvilix.ump

/** Paleta de los pads oscuros: [goma], su variante [gomaClara], la [tinta]
 *  del nombre y las [columnas] a las que se aplica. */
class PadsOscuros(val goma: Int, val gomaClara: Int, val tinta: Int, val columnas: Set<Int>)
