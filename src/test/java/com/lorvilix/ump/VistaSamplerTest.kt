/*
 * Drives the Sampler screen that MainActivity builds, sized by hand to a fixed window, through
 * taps, clicks and menu picks. It checks the Sampler singleton's state and, by rendering audio
 * offline with Motor.renderFuera, that pads actually sound. Sampler and Tema keep their state
 * between tests, so antes stops playback and recording, resets the area and drops theme listeners.
 * despues restores the theme and checks that no audio thread was left running. Popup menus and
 * dialogs are reached through Robolectric shadows, and native graphics mode lets one test read
 * real drawn pixels.
 */
package com.lorvilix.ump

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import kotlin.math.abs

/**
 * La pantalla del Sampler tal como la arma MainActivity. Sin aparato de audio: Sampler.preparar
 * abre el sampler sin el hilo del motor, así el Sampler.abrir de la pantalla no arranca nada, y lo
 * que suena se mide con Motor.renderFuera.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VistaSamplerTest {
    /**
     * Sampler is a singleton, so whatever one test leaves in it is seen by the next.
     */
    private val s = Sampler

    @Before fun antes() {
        s.preparar(RuntimeEnvironment.getApplication())
        // alternarTocar and alternarGrabar are toggles, so they are called only when the flag is
        // on, to leave both off.
        if (s.tocando) s.alternarTocar()
        if (s.grabando) s.alternarGrabar()
        s.cromatico = null
        VistaSampler.setArea(Area.PADS)
        // Without this, listeners from earlier tests' activities would still react to theme
        // changes.
        Tema.alCambiar.clear()    // las actividades de otras pruebas
    }

    @After fun despues() {
        Tema.poner("estudio")
        // Fails the test if an engine thread named UMPAudio outlives it.
        assertFalse(Thread.getAllStackTraces().keys.any { it.name == "UMPAudio" && it.isAlive })
    }

    private fun abrir(area: String? = null): VistaSampler {
        val i = Intent(Intent.ACTION_MAIN).apply { area?.let { putExtra("area", it) } }
        // When area is given, it is passed as the "area" extra, which opens that area directly.
        return vista(Robolectric.buildActivity(MainActivity::class.java, i).setup().get())
    }

    /** La pantalla del Sampler, medida a 1080×1920. */
    private fun vista(act: MainActivity): VistaSampler {
        val raiz = act.window.decorView
        raiz.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        raiz.layout(0, 0, 1080, 1920)
        return todas(raiz).filterIsInstance<VistaSampler>().single()
    }

    /**
     * first throws when no TextView has that text, so a lookup also works as an assertion that the
     * text is shown.
     */
    private fun conTexto(v: View, t: String) = todas(v).first { it is TextView && it.text.toString() == t }
    private fun textos(d: android.app.Dialog) = todas(d.window!!.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
    private fun rejilla(v: View) = todas(v).first { it.javaClass.simpleName == "Rejilla" }

    /**
     * Renders n frames and returns the largest absolute left-channel sample.
     */
    private fun pico(n: Int): Float {
        val l = FloatArray(n); val r = FloatArray(n)
        Motor.renderFuera(n, l, r)
        return l.maxOf { abs(it) }
    }

    /** El centro del pad n (0..15) del banco: arriba 13–16, abajo 1–4. */
    private fun centro(r: View, n: Int): Pair<Float, Float> {
        // Pads fill the largest centered square. Example: 1000×800 gives side 800, x offset 100
        // and cells of 200. n=4 is column 0, row 3-1=2 from the top, so the center is (200, 500).
        val lado = minOf(r.width, r.height).toFloat()
        return (r.width - lado) / 2 + (n % 4 + 0.5f) * lado / 4 to (r.height - lado) / 2 + (3 - n / 4 + 0.5f) * lado / 4
    }

    private fun tocar(r: View, n: Int) {
        val (x, y) = centro(r, n)
        val t = SystemClock.uptimeMillis()
        r.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Down and up at the same point, 50 ms apart, reach the grid as a tap.
        r.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun elegir(m: PopupMenu, t: String) {
        val item = (0 until m.menu.size()).map { m.menu.getItem(it) }.first { it.title == t }
        // The shadow exposes the menu's listener, which is called directly with the matching item.
        shadowOf(m).onMenuItemClickListener.onMenuItemClick(item)
    }

    @Test fun laPestanaMuestraLosPadsYTocarUnoLoEligeYLoSuena() {
        poner(4, 0.5f)
        val v = abrir()
        conTexto(v, "Bank A •")
        val r = rejilla(v)
        assertTrue(r.width > 0 && r.height > 0)
        // Renders and throws away 1024 frames before the tap, so the peak checked after it comes
        // from a fresh render.
        pico(1024)
        tocar(r, 4)                          // A5: primero de la segunda fila desde abajo
        assertEquals(4, s.seleccionado)
        assertTrue(pico(1024) > 0.2f)
    }

    @Test fun unaMaquinaPintaLosPadsOscurosYLosPadsConSonidoEnSuColor() {
        poner(1, 0.5f)
        val act = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        Tema.poner("ko2")                   // MainActivity rearma la pantalla con el skin
        val r = rejilla(vista(act))
        // With NATIVE graphics mode, drawing into the bitmap produces real pixels that can be read
        // back.
        val bmp = Bitmap.createBitmap(r.width, r.height, Bitmap.Config.ARGB_8888)
        r.draw(Canvas(bmp))
        val k = Tema.actual
        // Reads the pixel at pad n's center, as computed by centro.
        fun color(n: Int) = centro(r, n).let { (x, y) -> bmp.getPixel(x.toInt(), y.toInt()) }
        assertEquals(k.maquina!!.padsOscuros!!.goma, color(0))   // columna 1: oscuro
        assertEquals(k.pad(s.pad(1).color), color(1))             // con sonido: su color
        assertEquals(k.panel, color(3))                           // columna 4: claro
    }

    @Test fun cadaAreaAbreDesdeElSelectorYDesdeElExtra() {
        val v = abrir()
        for ((t, clase) in listOf("Sequence" to AreaSecuencia::class.java, "Keys" to AreaTeclas::class.java,
                "Sample" to AreaSample::class.java, "Pads" to View::class.java)) {
            conTexto(v, t).performClick()
            assertEquals(t, VistaSampler.area.titulo)
            assertTrue(todas(v).any { clase.isInstance(it) })
        }
        // Pads › Patterns y Pads › Mixer (el mezclador es su pantalla).
        (conTexto(v, "Patterns").parent as View).performClick()
        assertEquals(Area.PATRONES, VistaSampler.area)
        assertTrue(todas(v).any { it is AreaPatrones })
        // Mixer is reached from Pads, as Patterns was, so the test goes back to that tab first.
        conTexto(v, "Pads").performClick()
        (conTexto(v, "Mixer").parent as View).performClick()
        assertEquals(Area.MIXER, VistaSampler.area)
        // Opening the Mixer shows a dialog, found by its "Performance" text.
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing && "Performance" in textos(d))
        d.dismiss()

        // A new activity opened with the "keys" extra has to land on Keys without using the
        // selector.
        val teclas = abrir("keys")
        assertEquals(Area.TECLAS, VistaSampler.area)
        assertTrue(todas(teclas).any { it is AreaTeclas })
    }

    @Test fun elAreaSampleSeDesplazaYSoltarUnTopeLaRehaceUnaVez() {
        // Pad 0 is selected and the first Sample tab is set before the activity opens.
        poner(0, 0.5f, 24000); s.escoger(0); AreaSample.tab = 0
        val raiz = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).putExtra("area", "sample")).setup().get().window.decorView
        fun medir() {                                        // un teléfono: más bajo que el área
            raiz.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
            raiz.layout(0, 0, 1080, 720)
        }
        medir()
        // The view's bounds in the root's coordinates, used both to aim touches and to check what
        // is on screen.
        fun donde(v: View) = Rect(0, 0, v.width, v.height).also { (raiz as ViewGroup).offsetDescendantRectToMyCoords(v, it) }
        // soltar el tope de inicio guarda y rehace el área una vez: se sigue pudiendo dibujar
        val onda = todas(raiz).filterIsInstance<OndaZoom>().single()
        val r = donde(onda)
        val t = SystemClock.uptimeMillis()
        // Pressing 2 px inside the waveform's left edge, at mid-height, grabs the start marker.
        raiz.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.left + 2f, r.centerY().toFloat(), 0))
        raiz.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.left + 2f, r.centerY().toFloat(), 0))
        // Releasing rebuilds the area, so it is measured and laid out again before drawing.
        medir()
        raiz.draw(Canvas(Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888)))
        // la pestaña Pad es más alta que la pantalla: Remove se alcanza desplazando
        conTexto(raiz, "Pad").performClick(); medir()
        val quitar = conTexto(raiz, "Remove")
        assertTrue(donde(quitar).bottom > 720)
        // scrollTo clamps to the scroll range, so asking for the child's full height scrolls to
        // the bottom.
        generateSequence(quitar.parent) { it.parent }.filterIsInstance<ScrollView>().first().apply { scrollTo(0, getChildAt(0).height) }
        assertTrue(donde(quitar).bottom <= 720)
    }

    @Test fun playTocaElPatronYRecGrabaElPadTocado() {
        poner(0, 0.5f)
        s.alternarPaso(0, 0, 0.25)
        val v = abrir()
        // Play and REC are found by content description, not text.
        todas(v).first { it.contentDescription == "Play" }.performClick()
        assertTrue(s.tocando)
        assertTrue(pico(1024) > 0.2f)
        todas(v).first { it.contentDescription == "REC" }.performClick()
        assertTrue(s.grabando)
        // Touching a pad while recording has to add a note for that pad to the current pattern.
        tocar(rejilla(v), 1)
        assertTrue(s.patron.notas.any { it.pad == 1 })
        // The same Play button toggles playback off.
        todas(v).first { it.contentDescription == "Play" }.performClick()
        assertFalse(s.tocando)
    }

    @Test fun elMenuDelBeatAbreMisBeatsYExportar() {
        val v = abrir()
        // The beat button is the grandparent of the text with the project's name.
        val beat = conTexto(v, s.proyecto.nombre).parent.parent as View
        beat.performClick()
        elegir(ShadowPopupMenu.getLatestPopupMenu(), "My beats")
        val beats = ShadowDialog.getLatestDialog()
        // A fresh app folder has no saved beats, so the list shows a count of 0.
        assertTrue(beats.isShowing && "MY BEATS (0)" in textos(beats))
        beats.dismiss()

        beat.performClick()
        elegir(ShadowPopupMenu.getLatestPopupMenu(), "Export")
        val exportar = ShadowDialog.getLatestDialog()
        assertTrue(exportar.isShowing && "Export" in textos(exportar))
        // el render va en otro hilo; se espera su resultado (sin golpes no hay loops)
        val vacio = "There are no hits in any section yet. Record a pattern and come back here."
        // Waits for the render thread for up to 10 s of wall time, running main-looper tasks
        // between 20 ms sleeps.
        val hasta = System.currentTimeMillis() + 10000
        while (vacio !in textos(exportar) && System.currentTimeMillis() < hasta) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(vacio in textos(exportar))
        exportar.dismiss()
    }
}
