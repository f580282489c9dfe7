/*
 * Tests the Sampler singleton end to end without starting the audio thread: each test sets up
 * state through Sampler calls, then runs the shared render helper and judges the output by peak,
 * sign and onset frame. The helper renders in 1024-frame blocks through Motor.renderFuera and
 * calls Sampler.latir between blocks. Sampler is one object shared by all tests, so the setup
 * resets what earlier tests may have left behind. It then loads two 2000-frame constant samples,
 * so a positive output means pad 0 played and a negative one means pad 1.
 */
package com.lorvilix.ump

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * El sampler de punta a punta. Sin aparato de audio: no se arranca el hilo del motor
 * (Sampler.preparar en vez de abrir) y lo que suena se mide con Motor.renderFuera.
 */
@RunWith(RobolectricTestRunner::class)
class SamplerTest {
    private val s = Sampler
    // a 120 BPM un pulso son 24000 cuadros (Motor.sr = 48000 sin arrancar)
    private val fpp = 24000

    /**
     * alternarGrabar and aprender are toggles that persist across tests. Turning them off here
     * keeps taps from being recorded and MIDI notes from being remapped. preparar goes first
     * because it opens the project the later calls change.
     */
    @Before fun antes() {
        s.preparar(RuntimeEnvironment.getApplication())
        if (s.grabando) s.alternarGrabar()
        s.aprender = false
        s.escoger(0)
        s.ponerTempo(120.0)
        // pad 0 suena positivo y pad 1 negativo: el signo dice cuál tocó
        poner(0, 0.5f); poner(1, -0.5f)
    }

    /**
     * Returns the first frame from desde whose level passes 0.01, or -1 if all of it is silent;
     * the tests use it as the onset frame.
     */
    private fun inicio(x: FloatArray, desde: Int = 0) = (desde until x.size).firstOrNull { abs(x[it]) > 0.01f } ?: -1
    private fun pico(x: FloatArray) = x.maxOf { abs(it) }

    /**
     * The first render proves silence before any trigger. The sample is 2000 frames long, so
     * frames 3000 to 4095 must be exactly zero.
     */
    @Test fun unPadTocadoSuenaSuMuestra() {
        assertEquals(0f, pico(render(2048)))
        s.tocarPad(0)
        val x = render(4096)
        assertTrue(pico(x) > 0.2f)
        // dura lo que su muestra
        assertEquals(0f, pico(x.copyOfRange(3000, 4096)))
    }

    /**
     * The order matters. guardarCopia leaves the open beat named Beat 1. duplicarBeat returns the
     * new name with " copy" added. Calling preparar again must reopen the last beat opened (Beat
     * 2), and borrarBeat then removes that open beat.
     */
    @Test fun misBeatsCopiaRenombraBorraYReabreElUltimo() {
        val raiz = s.almacen.raiz
        s.guardarCopia()
        assertEquals("Beat 1", s.proyecto.nombre)
        assertTrue("Beat 1 copy" in s.beats())
        s.renombrarOtro("Beat 1 copy", "Otro")
        assertEquals("Otro", s.almacen.cargar("Otro")!!.nombre)
        assertFalse(File(raiz, "Beat 1 copy").exists())
        assertEquals("Otro copy", s.duplicarBeat("Otro"))
        s.borrarOtro("Otro copy")
        assertFalse(File(raiz, "Otro copy").exists())
        s.abrirBeat("Otro")
        assertEquals("Otro", s.proyecto.nombre)
        s.nuevoBeat()
        assertEquals("Beat 2", s.proyecto.nombre)
        s.preparar(RuntimeEnvironment.getApplication())
        assertEquals("Beat 2", s.proyecto.nombre)
        s.borrarBeat()
        assertFalse(File(raiz, "Beat 2").exists())
        assertEquals(setOf("Beat 1", "Otro"), s.beats().toSet())
    }

    /**
     * Checks a save-and-load round trip by comparing JSON. Corrupting beat.json makes cargar
     * return null and leaves a file starting with beat-unreadable- in the folder. cargarUltimo
     * must still return a project, one whose pads do not sound.
     */
    @Test fun elBeatVuelveIgualDelDiscoYUnoDanadoSeApartaSinPerderLaApp() {
        s.alternarPaso(0, 4, 0.25)
        s.cambiarGrupo(2) { it.nombre = "Bajos" }
        s.guardar()
        assertEquals(s.proyecto.json().toString(), s.almacen.cargar("Beat 1")!!.json().toString())
        val f = File(s.almacen.carpeta("Beat 1"), "beat.json")
        f.writeText("{roto")
        assertNull(s.almacen.cargar("Beat 1"))
        assertTrue(s.almacen.carpeta("Beat 1").list()!!.any { it.startsWith("beat-unreadable-") })
        assertTrue(s.almacen.cargarUltimo().pads.none { it.suena })
    }

    /**
     * The dry sample ends by frame 2000, so any sound after 4000 must come from the echo.
     * Reopening the beat then checks that the saved pad chain came back.
     */
    @Test fun unEfectoEnElPadSeGuardaYSeOye() {
        s.tocarPad(0)
        val seco = render(48000)
        assertNull(Efectos.añadir(PluginsUMP.def("ueco")!!, DestinoFX.Pad(0)))
        s.guardar()
        s.tocarPad(0)
        val eco = render(48000)
        // el eco suena donde la muestra ya terminó
        assertEquals(0f, pico(seco.copyOfRange(4000, 48000)))
        assertTrue(pico(eco.copyOfRange(4000, 48000)) > 0.01f)
        s.abrirBeat(s.proyecto.nombre)
        assertEquals("ueco", Efectos.porPad[0]!!.single().def!!.subtipo)
    }

    /**
     * Solo on pad 1 must silence pad 0. Group volume 0.5 must halve the peak: 0.5 becomes about
     * 0.25, within 0.01.
     */
    @Test fun muteSoloYVolumenDeGrupoCambianLoQueSuena() {
        fun nivel(): Float { s.tocarPad(0); return pico(render(3000)) }
        val lleno = nivel()
        s.alternarMutePad(0); assertEquals(0f, nivel()); s.alternarMutePad(0)
        s.alternarSoloPad(1); assertEquals(0f, nivel()); s.alternarSoloPad(1)
        s.ponerEnGrupo(0, 1); s.volumenGrupo(1, 0.5)
        assertEquals(lleno / 2, nivel(), 0.01f)
    }

    @Test fun unaNotaMIDITocaSuPadYAprenderAsignaOtra() {
        // MIDI input is delivered through the main looper. This helper polls up to 200 times,
        // idling the looper and rendering 1024 frames until something sounds. If nothing sounds it
        // returns a one-zero array, so the level assertions fail.
        fun oir(): FloatArray {
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                val x = render(1024)
                if (pico(x) > 0f) return x
                Thread.sleep(5)
            }
            return FloatArray(1)
        }
        // 0x90 is MIDI note-on and 0x80 note-off; the third byte is velocity.
        EntradaMIDI.inyectar(listOf(0x90, 36, 100))          // nota 36 = pad 1 del banco
        assertTrue(oir().max() > 0.1f)
        render(4096)
        s.escoger(1); s.aprender = true
        EntradaMIDI.inyectar(listOf(0x90, 60, 100))
        // Learning happens asynchronously, so this waits up to about one second for note 60 to be
        // mapped.
        repeat(200) { if (s.proyecto.mapaMIDI[60] == null) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(1, s.proyecto.mapaMIDI[60])
        assertEquals(2, s.seleccionado)                       // el siguiente queda elegido solo
        s.aprender = false
        EntradaMIDI.inyectar(listOf(0x90, 60, 100))
        assertTrue(oir().min() < -0.1f)
        render(4096)
        // una tecla de Keys que suena se suelta aunque se salga de Keys antes de soltarla
        poner(0, 0.5f, 480000); s.pad(0).modo = ModoPad.GATE; s.enviarPad(0); s.escoger(0)
        VistaSampler.setArea(Area.TECLAS); EntradaMIDI.sincronizar()
        EntradaMIDI.inyectar(listOf(0x90, 60, 100))
        assertTrue(oir().max() > 0.1f)
        VistaSampler.setArea(Area.PADS); EntradaMIDI.sincronizar()
        EntradaMIDI.inyectar(listOf(0x80, 60, 0))
        var x = render(1024)
        repeat(200) { if (pico(x) > 0f) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle(); x = render(1024) } }
        assertEquals(0f, pico(x))
    }

    /**
     * Step 4 at a 0.25-beat step is beat 1, so the onset is at 24000 frames, within 5. A 50 ms
     * nudge at 48000 Hz adds 2400 frames, giving 26400. Velocity 0.4 against the default 0.85 must
     * drop the peak below 0.6 of the first one.
     */
    @Test fun unPasoSuenaEnSuLugarYTiempoVolumenYDeshacerLoCambian() {
        s.alternarPaso(0, 4, 0.25)                           // paso 4 = pulso 1
        s.alternarTocar()
        var x = render(fpp + 3000)
        assertEquals(fpp.toDouble(), inicio(x).toDouble(), 5.0)
        val fuerte = pico(x)
        s.alternarTocar()
        // arrastres de la rejilla: un gesto es un paso de deshacer
        s.empezarCambio(); s.correrGolpe(0, 4, 0.25, 50.0); s.terminarCambio()
        s.empezarCambio(); s.cambiarVel(0, 4, 0.25, 0.4); s.terminarCambio()
        s.alternarTocar()
        x = render(fpp + 6000)
        assertEquals(fpp + 2400.0, inicio(x).toDouble(), 5.0)  // 50 ms tarde
        assertTrue(pico(x) < fuerte * 0.6f)
        s.alternarTocar()
        // Each begin/end pair is one undo step: the first two undos revert velocity and timing,
        // and the third removes the step.
        s.deshacerUltimo(); s.deshacerUltimo()
        assertEquals(0.0, s.msGolpe(0, 4, 0.25), 0.0)
        assertEquals(0.85, s.velGolpe(0, 4, 0.25), 0.0)
        s.deshacerUltimo()
        assertTrue(s.patron.notas.isEmpty())
        // un cambio vacío no deja paso
        s.empezarCambio(); s.terminarCambio()
        assertFalse(s.puedeDeshacer)
    }

    /**
     * Each pattern is one bar of 4 beats, which is 96000 frames. The queued pattern 2 must start
     * exactly at the bar line: positive before it, negative after it, and the queue is then empty.
     */
    @Test fun elPatronEnColaEntraAlFinalYLaCadenaVaEnOrden() {
        val p = s.proyecto.patrones
        p[1].compases = 1; p[1].notas.add(NotaPatron(0.0, 0, 0.85))
        p[2].compases = 1; p[2].notas.add(NotaPatron(0.0, 1, 0.85))
        s.pedirPatron(1)
        s.pedirPatron(2)
        assertEquals(2, s.patronEnCola)
        var x = render(4 * fpp + 3000)
        assertTrue(x[100] > 0f && x[4 * fpp + 100] < 0f)
        assertEquals(2, p.indexOf(s.patron)); assertNull(s.patronEnCola)
        s.pedirPatron(2)                                     // el que suena: para
        assertFalse(s.tocando)
        // cadena 2, 1, una vez
        s.agregarACadena(2); s.agregarACadena(1); s.cambiarRepetir(2)
        s.tocarCadena()
        x = render(8 * fpp + 3000)
        assertTrue(x[100] < 0f && x[4 * fpp + 100] > 0f)
        assertEquals(0f, pico(x.copyOfRange(8 * fpp, x.size)))
        assertFalse(s.tocando); assertFalse(s.cadenaSonando)
        // repetir el actual: el que suena (2) se repite; con otro modo la cadena sigue desde ahí
        s.cambiarRepetir(1); s.tocarCadena()
        x = render(8 * fpp + 3000)
        assertTrue(x[100] < 0f && x[4 * fpp + 100] < 0f && x[8 * fpp + 100] < 0f)
        s.cambiarRepetir(0)
        x = render(4 * fpp)
        assertTrue(x[4 * fpp - 2900] > 0f)
        s.tocarCadena()
    }

    @Test fun recGrabaLosPadsTocadosCuantizados() {
        s.alternarGrabar(); s.cambiarCuantizar(0.25)
        s.alternarTocar()
        // 13312 frames divided by 24000 is about 0.555 beats. Quantized to 0.25, that records the
        // note at 0.5.
        render(13312)                                        // pulso ≈ 0.55
        s.tocarPad(1)
        val n = s.patron.notas.single()
        assertEquals(1, n.pad); assertEquals(0.5, n.pulso, 1e-9)
        // una tecla corta antes de la rejilla dura lo que se tuvo, no casi todo el loop
        render(21000)                                        // pulso ≈ 1.43
        val base = s.proyecto.teclas.base
        s.tocarNota(base); render(1000); s.soltarNota(base)
        val t = s.patron.notas.single { it.semitonos == 0 }
        // The key goes down near beat 1.43 and snaps to 1.5. Its length is the 1000 frames it was
        // held, 1000/24000 beats, not the time until the grid point.
        assertEquals(1.5, t.pulso, 1e-9); assertEquals(1000.0 / fpp, t.dur!!, 1e-6)
        s.alternarTocar(); s.alternarGrabar()
    }

    @Test fun unaTeclaTocaElPadTranspuesto() {
        // Counts sign changes over 10000 frames, skipping the attack. At 200 Hz that is about 83
        // crossings, so one octave up should double the count, within 0.25 of a ratio of 2.
        fun cruces(x: FloatArray) = (1 until x.size).count { (x[it - 1] < 0f) != (x[it] < 0f) }
        val seno = FloatArray(12000) { (0.5 * sin(2 * PI * 200 * it / 48000)).toFloat() }
        s.ponerMuestra(0, Muestra(seno, seno, 48000))
        val base = s.proyecto.teclas.base
        s.tocarNota(base); val a = cruces(render(12000).copyOfRange(2000, 12000)); s.soltarNota(base)
        s.tocarNota(base + 12); val b = cruces(render(12000).copyOfRange(2000, 12000))
        assertEquals(2.0, b.toDouble() / a, 0.25)
    }

    /**
     * ponerNota returns the note's index. After moving, the other note keeps its index. Removing
     * pad 1's note leaves only non-negative output, with the onset near beat 2 (48000 frames,
     * within 300).
     */
    @Test fun elEditorDeNotasLlegaAlPatronYAlMotor() {
        val otra = s.ponerNota(1, 3.0, null, null)
        val i = s.ponerNota(0, 1.0, null, 0.5)
        s.moverNota(i, 2.0, 3)
        assertEquals(2.0, s.patron.notas[i].pulso, 0.0)
        assertEquals(3, s.patron.notas[i].semitonos)
        // mover no cambia los índices de las demás
        assertEquals(otra, s.notasDe(1).single().index)
        s.quitarNota(otra)
        s.alternarTocar()
        val x = render(3 * fpp + 3000)
        assertEquals(2.0 * fpp, inicio(x).toDouble(), 300.0)
        assertTrue(x.all { it >= 0f })                       // pad 1 ya no está
        s.alternarTocar()
    }
}
