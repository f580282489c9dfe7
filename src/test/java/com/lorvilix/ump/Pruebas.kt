package com.lorvilix.ump

import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider

// Lo que comparten las pruebas: sonidos hechos aquí, el render fuera de línea y las vistas.

/** Pone en el pad i una muestra constante v: el signo dice qué pad sonó. */
fun poner(i: Int, v: Float, largo: Int = 2000) {
    Sampler.pad(i).archivo = "t$i.wav"
    Sampler.ponerMuestra(i, Muestra(FloatArray(largo) { v }, FloatArray(largo) { v }, 48000))
}

/** Render fuera de línea; la pantalla late entre bloques como lo haría su reloj. */
fun render(n: Int): FloatArray {
    val out = FloatArray(n); val l = FloatArray(1024); val r = FloatArray(1024)
    var i = 0
    while (i < n) {
        val k = minOf(1024, n - i)
        Motor.renderFuera(k, l, r); l.copyInto(out, i, 0, k); i += k
        Sampler.latir()
    }
    return out
}

/** La vista y todas las que cuelgan de ella. */
fun todas(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { todas(g.getChildAt(it)) } } ?: emptyList())

/** FileProvider guarda sus carpetas por proceso, y cada prueba de Robolectric tiene otra cacheDir. */
fun olvidarCarpetasCompartidas() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
