/*
 * Enumerates the units of measure the package's parameters can take.
 */
package com.lorvilix.ump

enum class UnidadUMP { DB, HZ, MS, S, PCT, Q, LISTA, ONOFF }
