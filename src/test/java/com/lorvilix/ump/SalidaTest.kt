package com.lorvilix.ump

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipFile
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Lo que sale del sampler: efectos, performance, mezclador, exportar y mandar al cuaderno, desde
 * la pantalla como los abre el teléfono. Sin aparato de audio: Sampler.preparar abre el sampler
 * sin el hilo del motor y lo que suena se mide con Motor.renderFuera.
 */
@RunWith(RobolectricTestRunner::class)
class SalidaTest {
    private val s = Sampler
    private val principal get() = shadowOf(Looper.getMainLooper())
    private lateinit var act: MainActivity

    @Before fun antes() {
        s.preparar(RuntimeEnvironment.getApplication())
        if (s.tocando) s.alternarTocar()
        VistaSampler.setArea(Area.PADS)
        Tema.alCambiar.clear()    // las actividades de otras pruebas
        olvidarCarpetasCompartidas()
        s.ponerTempo(120.0)
        // pad 0 suena positivo y pad 1 negativo: el signo dice cuál tocó
        poner(0, 0.5f); poner(1, -0.5f)
    }

    @After fun despues() {
        PerfFX.entries.forEach { Motor.perf(it, false, 0.5) }
        render(4096)
    }

    /** La pantalla del Sampler en MainActivity. */
    private fun abrir(): VistaSampler {
        act = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        return todas(act.window.decorView).filterIsInstance<VistaSampler>().single()
    }

    private fun raiz(d: Dialog) = d.window!!.decorView
    private fun ultima() = ShadowDialog.getLatestDialog()
    private fun textos(v: View) = todas(v).mapNotNull { (it as? TextView)?.text?.toString() }
    private fun conTexto(v: View, t: String) = todas(v).first { it is TextView && it.text.toString() == t }

    /** Aprieta lo que dice t: la vista o el primer padre que atiende el toque. */
    private fun apretar(v: View, t: String) {
        var x = conTexto(v, t)
        while (!x.hasOnClickListeners()) x = x.parent as View
        x.performClick()
    }

    private fun elegir(m: PopupMenu, t: String) {
        val item = (0 until m.menu.size()).map { m.menu.getItem(it) }.first { it.title == t }
        shadowOf(m).onMenuItemClickListener.onMenuItemClick(item)
    }

    /** Una opción del menú del beat (el nombre arriba a la izquierda). */
    private fun menuBeat(v: VistaSampler, t: String): Dialog {
        apretar(v, s.proyecto.nombre)
        elegir(ShadowPopupMenu.getLatestPopupMenu(), t)
        return ultima()
    }

    /** Los renders van en otro hilo y vuelven por el hilo principal. */
    private fun esperar(ok: () -> Boolean) {
        val hasta = System.currentTimeMillis() + 20000
        while (!ok() && System.currentTimeMillis() < hasta) { Thread.sleep(10); principal.idle() }
        assertTrue(ok())
    }

    /** El deslizador de la fila que muestra t, movido por el dedo a v (0..1000). */
    private fun deslizar(v: View, t: String, p: Int) {
        var x = conTexto(v, t)
        while (todas(x).none { it is SeekBar }) x = x.parent as View
        val b = todas(x).first { it is SeekBar } as SeekBar
        b.progress = p
        shadowOf(b).onSeekBarChangeListener.apply { onProgressChanged(b, p, true); onStopTrackingTouch(b) }
    }

    private fun dedo(v: View, accion: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, accion, x, y, 0))
    }

    /** Cuadros de un WAV de 16 bits estéreo y su muestra izquierda en el cuadro i. */
    private fun cuadros(f: File) = ((f.length() - 44) / 4).toInt()
    private fun muestra(f: File, i: Int): Float {
        val b = f.readBytes(); val k = 44 + i * 4
        return ((b[k].toInt() and 0xff) or (b[k + 1].toInt() shl 8)).toShort() / 32767f
    }

    // ── Efectos ──

    @Test fun elBotonFXArmaLaCadenaDeLaSalidaConSusPerillasYSeGuardaConElBeat() {
        val v = abrir()
        todas(v).first { it.contentDescription == "FX" }.performClick()
        val hoja = ultima()
        for (n in listOf("FET", "Echo", "Drive")) {
            apretar(raiz(hoja), "Add effect to the output"); apretar(raiz(ultima()), n)
        }
        assertEquals(listOf("ufet", "ueco", "udrv"), Efectos.salida.map { it.def!!.subtipo })
        // apagar el eco, bajar el FET, quitar el drive
        val onOff = todas(raiz(hoja)).filter { it is TextView && it.text == "ON" }
        onOff[1].performClick()
        ((onOff[0].parent.parent as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(1).performClick()
        todas(raiz(hoja)).first { it.contentDescription == "Remove Drive" }.performClick()
        assertEquals(listOf("ueco", "ufet"), Efectos.salida.map { it.def!!.subtipo })
        assertEquals(listOf(false, true), Efectos.salida.map { it.activo })
        // la hoja del FET: sus perillas y su medidor
        apretar(raiz(hoja), "FET")
        val fet = ultima()
        assertTrue(todas(raiz(fet)).any { it is Aguja })
        s.tocarPad(0); render(4096)
        assertTrue(Efectos.salida[1].dsp!!.medidor > 0f)      // lo que la aguja lee
        deslizar(raiz(fet), "Input", 0)
        apretar(raiz(fet), "Done"); apretar(raiz(hoja), "Done")
        principal.idle()     // cerrar la hoja guarda
        val guardado = s.almacen.cargar(s.proyecto.nombre)!!.efectos
        assertEquals("Echo", guardado.getJSONObject(0).getString("nombre"))
        assertFalse(guardado.getJSONObject(0).getBoolean("activo"))
        assertEquals(0.0, guardado.getJSONObject(1).getJSONArray("valores").getDouble(0), 0.0)
    }

    @Test fun cadaCadenaLlevaHasta4EfectosYSolo4PadsTienenLosSuyos() {
        abrir()
        abrirEfectos(act, DestinoFX.Grupo(1))
        val hoja = ultima()
        repeat(4) { apretar(raiz(hoja), "Add effect to this group"); apretar(raiz(ultima()), "Bus") }
        assertFalse("Add effect to this group" in textos(raiz(hoja)))
        assertEquals("Up to 4 effects per chain.", Efectos.añadir(PluginsUMP.def("ubus")!!, DestinoFX.Grupo(1)))
        for (i in 0..3) assertNull(Efectos.añadir(PluginsUMP.def("ueco")!!, DestinoFX.Pad(i)))
        abrirEfectos(act, DestinoFX.Pad(4))
        apretar(raiz(ultima()), "Add effect to this pad"); apretar(raiz(ultima()), "Echo")
        assertEquals("Up to 4 pads can have their own effects. Remove another pad's effects first.",
            ShadowToast.getTextOfLatestToast())
        assertFalse(4 in Efectos.porPad)
    }

    // ── Performance ──

    /** El mezclador desde Pads › Mixer, con la ventana del performance abierta. */
    private fun perf(): Pair<Dialog, RejillaPerf> {
        val v = abrir()
        apretar(v, "Mixer")
        val m = ultima()
        apretar(raiz(m), "Performance")
        raiz(m).measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        raiz(m).layout(0, 0, 1080, 1920)
        return m to todas(raiz(m)).filterIsInstance<RejillaPerf>().single()
    }

    /** Cuántas veces el pad (una muestra larga) se calla en 24000 cuadros. */
    private fun cortes(): Int {
        s.tocarPad(0)
        val x = render(24000)
        return (2001 until 24000).count { abs(x[it]) < 0.05f && abs(x[it - 1]) >= 0.05f }
    }

    @Test fun unEfectoDelPerformanceCambiaLoQueSuena() {
        poner(0, 0.5f, 48000)
        val (_, r) = perf()
        val ancho = (r.width - 24f) / 4
        assertEquals(0, cortes())
        // Cutter: tercera celda de arriba, el dedo a media altura
        dedo(r, MotionEvent.ACTION_DOWN, 2.6f * ancho + 16, r.height / 4f)
        assertTrue(cortes() > 2)
        dedo(r, MotionEvent.ACTION_UP, 2.6f * ancho + 16, r.height / 4f)
        assertEquals(0, cortes())
    }

    @Test fun holdSostieneElEfectoYUnValorFijoMandaSobreElDedoYSeRecuerda() {
        poner(0, 0.5f, 48000)
        val (m, r) = perf()
        val ancho = (r.width - 24f) / 4
        val x = 2.6f * ancho + 16; val abajo = r.height / 2f - 12
        apretar(raiz(m), "HOLD")
        dedo(r, MotionEvent.ACTION_DOWN, x, abajo); dedo(r, MotionEvent.ACTION_UP, x, abajo)
        val lento = cortes()
        assertTrue(lento > 0)
        dedo(r, MotionEvent.ACTION_DOWN, x, abajo); dedo(r, MotionEvent.ACTION_UP, x, abajo)
        assertEquals(0, cortes())
        // el engrane de la celda: fijo a 1/64 aunque el dedo quede abajo
        dedo(r, MotionEvent.ACTION_DOWN, 2 * (ancho + 8) + 10, 10f)
        elegir(ShadowPopupMenu.getLatestPopupMenu(), "Fixed: 1/64")
        assertEquals(0.875, cargarFijos(act)[PerfFX.CUTTER.ordinal]!!, 0.0)
        dedo(r, MotionEvent.ACTION_DOWN, x, abajo)
        assertTrue(cortes() > lento * 4)
    }

    // ── Mixer ──

    @Test fun elMixerLlevaVolumenMuteSoloNivelYFXDeCadaFilaAlSampler() {
        val v = abrir()
        apretar(v, "Mixer")
        val m = raiz(ultima())
        deslizar(m, "Master", 500)
        assertEquals(0.75, s.proyecto.master, 0.0)
        fun fila(t: String) = conTexto(m, t).parent.parent.parent as ViewGroup
        apretar(fila("G2"), "M"); apretar(fila("G3"), "S")
        assertTrue(s.proyecto.grupos[1].mute && s.proyecto.grupos[2].solo)
        apretar(fila("G3"), "S")
        deslizar(m, "A1", 200)
        assertEquals(0.3, s.pad(0).volumen, 0.0)
        apretar(fila("A1"), "M"); assertTrue(s.pad(0).mute); apretar(fila("A1"), "M")
        apretar(fila("A2"), "S"); assertTrue(s.pad(1).solo)
        // tocar el nombre elige el pad y lo suena: su medidor sube
        apretar(m, "A2")
        assertEquals(1, s.seleccionado)
        render(2048)
        val med = todas(fila("A2")).filterIsInstance<Medidor>().single()
        val nivel = Medidor::class.java.getDeclaredField("nivel").apply { isAccessible = true }.get(med) as () -> Float
        assertTrue(nivel() > 0.05f)
        apretar(fila("A2"), "FX")
        assertTrue("This pad has no effects of its own. It sounds clean and goes through the output's effects." in textos(raiz(ultima())))
        assertTrue("A2" in textos(raiz(ultima())))
    }

    // ── Exportar ──

    /** Verse: pad 0 al pulso 0; Hook: pad 1 al pulso 0; un compás cada uno; cadena Hook, Verse. */
    private fun dosSecciones() {
        for ((i, pad) in listOf(1 to 0, 3 to 1)) s.proyecto.patrones[i].apply {
            compases = 1; notas.add(NotaPatron(0.0, pad, 0.85))
        }
        s.agregarACadena(3); s.agregarACadena(1)
    }

    @Test fun exportarEscribeLoopsCancionYStemsYLosCompartePorElFileProvider() {
        dosSecciones()
        val v = abrir()
        val d = menuBeat(v, "Export")
        esperar { "Everything (4)" in textos(raiz(d)) }
        val dir = File(act.cacheDir, "exportar/Loops · Beat 1 · 120 BPM")
        fun f(sec: String) = File(dir, "Beat 1 · $sec · 120 BPM.wav")
        val compas = 96000; val cola = 96000   // 4 pulsos de 24000 cuadros; 2 s
        assertEquals(compas, cuadros(f("Verse"))); assertEquals(compas, cuadros(f("Hook")))
        assertEquals(4 * compas + cola, cuadros(f("Completa")))
        assertEquals(2 * compas + cola, cuadros(f("Cadena")))
        assertTrue(muestra(f("Verse"), 100) > 0.2f && muestra(f("Hook"), 100) < -0.2f)
        assertTrue(muestra(f("Cadena"), 100) < -0.2f && muestra(f("Cadena"), compas + 100) > 0.2f)
        apretar(raiz(d), "Following the chain")
        val c = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val u = c.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.lorvilix.ump.archivos", "${u.scheme}://${u.authority}")
        assertEquals("audio/wav", c.type)
        assertArrayEquals(f("Cadena").readBytes(), act.contentResolver.openInputStream(u)!!.use { it.readBytes() })
        // stems: una pista por pad de cada sección, en un zip
        apretar(raiz(d), "Make the stems")
        esperar { "All the stems (.zip, a folder per section)" in textos(raiz(d)) }
        apretar(raiz(d), "All the stems (.zip, a folder per section)")
        val z = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/zip", z.type)
        val zip = File(act.cacheDir, "exportar/Stems · Beat 1 · 120 BPM.zip")
        val n = ZipFile(zip).use { zf -> zf.entries().toList().map { it.name }.toSet() }
        assertEquals(setOf("Completa/A1.wav", "Completa/A2.wav", "Cadena/A1.wav", "Cadena/A2.wav",
            "Verse/A1.wav", "Hook/A2.wav").map { "Stems · Beat 1 · 120 BPM/$it" }.toSet(), n)
    }

    @Test fun elLoopTraeLaColaAlPrincipioYLosEfectosDeSalidaNoVanALosStems() {
        // un golpe largo al final del compás: su cola vuelve al principio del loop
        val seno = FloatArray(30000) { 0.5f * sin(2 * PI * 440 * it / 48000).toFloat() }
        s.ponerMuestra(0, Muestra(seno, seno, 48000))
        s.proyecto.patrones[1].apply { compases = 1; notas.add(NotaPatron(3.5, 0, 0.85)) }
        Efectos.añadir(PluginsUMP.def("ueco")!!, DestinoFX.Salida)
        fun pico(x: FloatArray, de: Int) = (de until de + 2000).maxOf { abs(x[it]) }
        val loops = mutableListOf<Exportar.Seccion>()
        Exportar.secciones(s.proyecto, false) { loops.add(it) }
        val verse = loops.single { it.nombre == "Verse" }
        assertTrue(pico(verse.l, 0) > 0.2f && pico(verse.l, 19000) > 0.01f)
        val stems = mutableListOf<Exportar.Seccion>()
        Exportar.stems(s.proyecto, false, { _, _ -> }) { sec, _, x -> if (sec == "Verse") stems.add(x) }
        // sin el eco de la salida, la cola se corta donde termina la muestra
        assertTrue(pico(stems.single().l, 0) > 0.2f)
        assertEquals(0f, pico(stems.single().l, 19000), 0f)
        // un pad con canal que suena solo porque otro lo dispara también tiene su pista
        Efectos.añadir(PluginsUMP.def("ueco")!!, DestinoFX.Pad(1)); s.pad(0).dispara.add(1)
        val pistas = mutableListOf<String>()
        Exportar.stems(s.proyecto, false, { _, _ -> }) { sec, canal, _ -> if (sec == "Verse") pistas.add(canal) }
        assertEquals(2, pistas.size)
        // dos secciones con el mismo nombre salen en dos archivos
        s.proyecto.patrones.add(s.proyecto.patrones[1].copia(nuevoId = true))
        val nombres = mutableListOf<String>()
        Exportar.secciones(s.proyecto, false) { nombres.add(it.nombre) }
        assertEquals(nombres.size, nombres.toSet().size)
    }

    // ── Mandar al cuaderno ──

    @Test fun mandarAlCuadernoEsperaLaPaginaYLeOfreceLosArchivos() {
        dosSecciones()
        val v = abrir()
        val d = menuBeat(v, "Send to Notebook")
        esperar { "Start a song with this beat" in textos(raiz(d)) }
        apretar(raiz(d), "Start a song with this beat")
        assertTrue("UMP hasn't loaded yet. Open Listen with internet and try again." in textos(raiz(d)))
        act.cargo = true
        apretar(raiz(d), "Put it in Listen › Mine")
        val web = todas(act.window.decorView).filterIsInstance<WebView>().single()
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue("\"sec\":\"completa\"" in js && "\"sec\":\"verso\"" in js && "\"sec\":\"coro\"" in js)
        val puerta = shadowOf(web).getJavascriptInterface("UMPAndroid")
        fun llamar(m: String, vararg a: Any) =
            puerta.javaClass.declaredMethods.single { it.name == m }.apply { isAccessible = true }.invoke(puerta, *a)
        val completa = File(act.cacheDir, "exportar/Para UMP · Beat 1/Completa.wav")
        assertArrayEquals(completa.readBytes(), Base64.decode(llamar("archivoBeat", 0) as String, 0))
        llamar("beatListo", "")
        principal.idle()
        assertFalse(d.isShowing)
        assertEquals(MainActivity.Pestana.ESCUCHAR, act.pestana)
    }
}
