package com.lorvilix.ump

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * El arranque: hace lo que haría el teléfono. Abre MainActivity bajo Robolectric con los extras
 * de la línea de comandos (-Dtab=, -Darea=, -Dskin=), deja correr el hilo principal, imprime los
 * textos de la pantalla y guarda una captura en target/pantalla.png. El CDN de packs es el
 * stand-in de stubs/ (CdnPacks), en esta máquina.
 *   mvn -q test -Dtest=Arranque -Dtab=Sampler -Darea=Pads
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @Test
    fun abrir() = CdnPacks().use {
        val intent = Intent(Intent.ACTION_MAIN)
        listOf("tab", "area", "skin").forEach { k -> System.getProperty(k)?.let { intent.putExtra(k, it) } }
        val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val raiz = act.window.decorView
        raiz.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        raiz.layout(0, 0, 1080, 1920)
        val textos = mutableListOf<String>()
        fun recorrer(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) textos += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) recorrer(v.getChildAt(i))
        }
        recorrer(raiz)
        println("UMP · ${act.pestana.titulo} · " + textos.joinToString(" | "))
        val bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(bmp))
        File("target").mkdirs()
        File("target/pantalla.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: target/pantalla.png")
        act.finish()
    }
}
