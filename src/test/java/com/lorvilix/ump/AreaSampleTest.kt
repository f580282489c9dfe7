/*
 * Robolectric tests that build the Sample and Sequence editing areas over the opened Sampler and
 * drive them through their views. The Sample tabs are checked for their section texts, a tap on
 * the Sequence grid is checked against the pattern's notes, and a two-finger pinch on the fine
 * waveform is checked against its window. Every test starts from the state set by antes: pad 0
 * holds a stereo sine and is the chosen pad. The tab, mode and bar are set through the area
 * classes rather than an instance, so each test sets them before it constructs a view.
 */
package com.lorvilix.ump

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import kotlin.math.sin

/** Las áreas Sample y Sequence armadas sobre el Sampler abierto (sin hilo de audio). */
@RunWith(RobolectricTestRunner::class)
class AreaSampleTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val s = Sampler

    @Before fun antes() {
        // Pad 0 gets 24000 frames per channel at 48000 Hz, which is 0.5 s of sine at amplitude
        // 0.5, and escoger(0) makes it the pad the areas built afterwards work on.
        s.preparar(ctx)
        s.pad(0).archivo = "t0.wav"
        s.ponerMuestra(0, Muestra(FloatArray(24000) { sin(it * 0.06).toFloat() * 0.5f },
            FloatArray(24000) { sin(it * 0.06).toFloat() * 0.5f }, 48000))
        s.escoger(0)
    }

    /**
     * Walks the tree depth-first and keeps the text of every TextView in child order, whatever its
     * visibility, so expected titles can be found however deeply they are nested.
     */
    private fun textos(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Returns every TextView whose text equals t exactly, in depth-first order, and does not look
     * inside a match; an empty list means there was no match.
     */
    private fun vistas(v: View, t: String): List<View> =
        if (v is TextView && v.text == t) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it), t) } } ?: emptyList()

    @Test fun cadaPestanaArmaSusSecciones() {
        val secciones = listOf(
            listOf("Listen", "Marks", "Chop", "Build", "Fade in", "Fade out", "Trim to the selection"),
            listOf("Name", "How it plays", "Pitch and time", "Follows the project tempo", "Volume", "Group",
                "Triggers other pads", "Color", "Change sound", "Remove"),
            listOf("Group pitch", "Group volume", "Group effects", "How they trigger", "Pads in the group · tap to add or remove"))
        for ((tab, esperados) in secciones.withIndex()) {
            // A fresh AreaSample is built after each tab change, so the texts found come from the
            // tab just set.
            AreaSample.tab = tab
            val area = AreaSample(ctx) {}
            val hay = textos(area)
            for (t in esperados) assertTrue("$t en la pestaña $tab: $hay", t in hay)
            // Los efectos del grupo abren la hoja de efectos, no un aviso.
            if (tab == 2) {
                // El primero es el título de la sección; el segundo, el texto del botón.
                (vistas(area, "Group effects")[1].parent as View).performClick()
                assertTrue(ShadowDialog.getLatestDialog().isShowing)
            }
        }
        // The tab is set on the class and survives into later tests, so it is put back to 0.
        AreaSample.tab = 0
    }

    @Test fun tocarUnCuadroDeSequencePoneElGolpeEnElPatron() {
        // Bank, mode and bar are reset and pad 0 is cleared from the pattern, so the tap below
        // must produce exactly one hit.
        s.banco = 0; AreaSecuencia.modo = 0; AreaSecuencia.compas = 0
        s.borrarPadDelPatron(0)
        val area = AreaSecuencia(ctx) {}
        area.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        area.layout(0, 0, 1080, 1920)
        // La rejilla va dentro del ScrollView; la fila 0 es el pad 0, el primer cuadro empieza a 76 dp.
        val rejilla = (0 until area.childCount).map { area.getChildAt(it) }.filterIsInstance<ScrollView>().first().getChildAt(0)
        // The first cell starts at 76 dp, so x = 80 dp lands 4 dp inside it, and y = 10 dp lands
        // in row 0, which is pad 0.
        val x = rejilla.dp(80).toFloat(); val y = rejilla.dp(10).toFloat()
        val t = SystemClock.uptimeMillis()
        rejilla.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rejilla.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // A single note for pad 0 at pulse 0.0 means the tap hit the first cell of bar 0.
        val golpes = s.patron.notas.filter { it.pad == 0 }
        assertEquals(1, golpes.size)
        assertEquals(0.0, golpes[0].pulso, 1e-9)
    }

    @Test fun pellizcarLaOndaFinaDeUnaMuestraDeMenosDe5msLaDejaEn5ms() {
        // 100 frames at 48000 Hz last about 2.08 ms, which is shorter than the 5 ms the window
        // should stop at.
        s.ponerMuestra(0, Muestra(FloatArray(100) { 0.5f }, FloatArray(100) { 0.5f }, 48000))
        AreaSample.tab = 0
        val area = AreaSample(ctx) {}
        area.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        area.layout(0, 0, 1080, 1920)
        val fina = todas(area).filterIsInstance<OndaFina>().single()
        // dos dedos que se separan
        val t0 = SystemClock.uptimeMillis()
        // Builds a MotionEvent with one finger pointer per x, with ids 0 to n-1, all at y = 50 on
        // a touchscreen source, and sends it straight to the waveform view.
        fun dedos(dt: Long, accion: Int, vararg xs: Float) = fina.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + dt, accion, xs.size,
            Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(xs.size) { i -> MotionEvent.PointerCoords().apply { x = xs[i]; y = 50f; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        dedos(0, MotionEvent.ACTION_DOWN, 300f)
        // Pointer index 1 is shifted into the action, so this reads as a second finger landing at
        // 700.
        dedos(10, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f, 700f)
        // The gap between the fingers grows from 400 to 600 to 800 px, yet the window must end at
        // 0.005 s and not at the sample's own 2.08 ms.
        dedos(20, MotionEvent.ACTION_MOVE, 200f, 800f)
        dedos(30, MotionEvent.ACTION_MOVE, 100f, 900f)
        assertEquals(0.005, fina.ventana, 1e-9)
    }
}
