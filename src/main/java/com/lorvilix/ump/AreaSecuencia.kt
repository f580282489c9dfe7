package com.lorvilix.ump

import kotlin.math.abs

/**
 * Anything under half a millisecond reads as on time. Negative values show a minus sign and
 * "early".
 */
fun textoMs(ms: Double): String =
    if (abs(ms) < 0.5) "on time"
    else "${if (ms < 0) "−" else "+"}${"%.0f".format(abs(ms))} ms ${if (ms < 0) "early" else "late"}"

/**
 * Exact Double matches; any other step shows "Off".
 */
fun nombreCuantizar(q: Double): String = when (q) {
    0.5 -> "1/8"
    0.25 -> "1/16"
    0.125 -> "1/32"
    else -> "Off"
}
