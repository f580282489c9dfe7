package com.lorvilix.ump

import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SamplerMuestraTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val sr get() = Motor.sr
    private val carpeta get() = Sampler.almacen.muestras(Sampler.proyecto.nombre)

    // El beat como lo abre la pantalla, sin el hilo de audio (el motor se oye fuera de línea).
    @Before fun abrir() = Sampler.preparar(ctx)

    /**
     * Un WAV de 16 bits hecho aquí. Sin códecs del aparato, el extractor de Robolectric entrega su
     * PCM cuando Decodificar abre la copia que queda en la carpeta del beat.
     */
    private fun wav(nombre: String, cuadros: Int, f: (Int) -> Float): File {
        val x = FloatArray(cuadros) { f(it) }
        val w = File(ctx.cacheDir, nombre)
        Wav.escribir(w, x, x, sr, 16)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(carpeta, nombre).path),
            MediaFormat.createAudioFormat("audio/raw", sr, 2), w.readBytes().copyOfRange(44, w.length().toInt()))
        return w
    }

    private fun cargar(cuadros: Int, f: (Int) -> Float) =
        assertTrue(Sampler.ponerArchivo(0, wav("s0.wav", cuadros, f), "s0"))

    @Test fun importarDelSelectorPoneElSonidoEnElPadYSuena() {
        val w = wav("tono.wav", sr / 4) { (0.5 * sin(it * 0.06)).toFloat() }
        Sampler.escoger(5)
        assertTrue(Sampler.importar(ctx, Uri.fromFile(w)))
        assertEquals("tono", Sampler.pad(5).nombre)
        assertEquals(sr / 4, Sampler.muestra(5)!!.largo)
        assertEquals("tono.wav", Sampler.almacen.cargar(Sampler.proyecto.nombre)!!.pads[5].archivo)
        Sampler.tocarPad(5, 0.85, false)
        val l = FloatArray(1024)
        Motor.renderFuera(1024, l, FloatArray(1024))
        assertTrue(l.maxOf { abs(it) } > 0.05f)

        // lo que no se decodifica no toca el pad ni deja la copia en el beat
        val roto = File(ctx.cacheDir, "roto.mp3").apply { writeText("no") }
        assertFalse(Sampler.importar(ctx, Uri.fromFile(roto)))
        assertEquals("tono.wav", Sampler.pad(5).archivo)
        assertFalse(File(carpeta, "roto.mp3").exists())
    }

    @Test fun recortarDejaSoloLaSeleccionYDeshacerLaDevuelve() {
        cargar(4000) { it / 4000f - 0.5f }
        val entera = Sampler.muestra(0)!!
        Sampler.actualizarPad(Sampler.pad(0).copia().also { it.inicio = 0.25; it.fin = 0.75 })
        Sampler.recortar(0)
        val p = Sampler.pad(0)
        assertEquals(2000, Sampler.muestra(0)!!.largo)
        assertEquals(entera.l[1000], Sampler.muestra(0)!!.l[0], 0f)
        assertEquals(0.0 to 1.0, p.inicio to p.fin)
        // el audio recortado queda en el beat (WAV de 24 bits estéreo) para cuando se vuelva a abrir
        assertEquals(44L + 2000 * 2 * 3, File(carpeta, p.archivo!!).length())

        Sampler.deshacerRecorte()
        assertEquals("s0.wav", Sampler.pad(0).archivo)
        assertEquals(0.25 to 0.75, Sampler.pad(0).inicio to Sampler.pad(0).fin)
        assertEquals(4000, Sampler.muestra(0)!!.largo)
        assertFalse(File(carpeta, p.archivo!!).exists())
        assertNull(Sampler.ultimoRecorte)
    }

    @Test fun partesIgualesYPicarLlevanCadaPiezaAlPadSiguiente() {
        cargar(8000) { (it % 100) / 100f - 0.5f }
        assertEquals(4, Sampler.ponerMarcas(0, 4))
        assertEquals(listOf(0, 1, 2, 3), Sampler.picar(0))
        for (k in 0..3) {
            val p = Sampler.pad(k)
            assertEquals("s0.wav", p.archivo)
            assertEquals(ModoPad.ONESHOT, p.modo)
            assertEquals(k * 2000, (p.inicio * 8000).roundToInt())
            assertEquals(2000, ((p.fin - p.inicio) * Sampler.muestra(k)!!.largo).roundToInt())
        }
        // las piezas no salen del banco
        assertEquals(listOf(14, 15), Sampler.destinoPicar(14, 4))
    }

    @Test fun armarPicaYEscribeLasNotasEnElPatron() {
        cargar(sr) { (0.3 * sin(it * 0.01)).toFloat() }   // 1 s: 2 tiempos a 120 BPM
        Sampler.ponerMarcas(0, 4)
        assertEquals(4, Sampler.armar(0, true, 2.0))
        assertEquals(120.0, Sampler.proyecto.bpm, 1e-9)
        // el loop se repite a lo largo del patrón (2 compases), cada pieza donde estaba
        val notas = Sampler.patron.notas.map { it.pad to it.pulso }.sortedBy { it.second }
        assertEquals((0..15).map { it % 4 to it * 0.5 }, notas)
        Sampler.deshacerUltimo()
        assertTrue(Sampler.patron.notas.isEmpty())
    }

    @Test fun alGolpeLlevaElInicioAlAtaque() {
        val ataque = sr / 10
        cargar(sr / 2) { if (it < ataque) 0f else (0.8 * sin(it * 0.05)).toFloat() }
        Sampler.actualizarPad(Sampler.pad(0).copia().also { it.inicio = 0.1 })
        assertTrue(Sampler.ajustarAlGolpe(0))
        val inicio = (Sampler.pad(0).inicio * Sampler.muestra(0)!!.largo).roundToInt()
        assertTrue(inicio in ataque - sr / 1000..ataque)
    }
}
