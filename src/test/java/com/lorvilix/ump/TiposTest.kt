package com.lorvilix.ump

import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class TiposTest {

    @Test fun losEfectosPasanSusAutopruebas() {
        assertEquals("", PluginsUMP.autoprueba())
        assertEquals("", Efectos.autoprueba())
    }

    @Test fun unWavSeDecodificaEnUnaMuestra() {
        val sr = 44100; val n = 4410
        val l = FloatArray(n) { 0.5f * sin(2 * PI * 440 * it / sr).toFloat() }
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "prueba.wav")
        Wav.escribir(f, l, FloatArray(n), sr, 16)
        // Robolectric has no system decoders: the extractor is handed the WAV's PCM as the
        // platform would, and the raw decoder passes it through.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.path),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sr, 2), f.readBytes().copyOfRange(44, 44 + n * 4))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })

        val m = Decodificar.abrir(f, 48000)!!
        assertEquals(48000, m.sr)
        assertEquals(n * 48000 / sr, m.largo)
        assertEquals(0.5f, m.l.max(), 0.01f)
        assertEquals(0f, m.r.max(), 0f)
    }

    @Test fun elBuscadorDaPrimeroLasEscalasExactas() {
        // C D E G A, tapped from C: exactly the C major and A minor pentatonics, the one rooted on
        // the first key first; then the scales that hold them with more notes, C major leading.
        val (exactas, otras) = BuscadorEscala.buscar(listOf(60, 62, 64, 67, 69))
        assertEquals(listOf("C major pentatonic", "A minor pentatonic"), exactas.map { it.nombre })
        assertEquals("C major", otras.first().nombre)
        assertTrue(otras.none { it.escala == Escala.CROMATICA })
    }

    private fun actividad(): MainActivity {
        // Opens on Scales, so the Sampler screen (and its audio engine) is never built.
        RuntimeEnvironment.getApplication().getSharedPreferences("ump", 0).edit().putString("pestana", "ESCALAS").commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun pedido(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun laPaginaCargadaRecibeElPuenteYElTokenPendiente() {
        val act = actividad()
        val v = WebView(act)
        val c = ClienteWeb(false, act)
        c.onPageStarted(v, "https://cdn.example/UMP/index.html", null)
        assertEquals(act.PUENTE, shadowOf(v).lastEvaluatedJavascript)

        act.tokenPendiente = "tok"
        assertFalse(act.cargo)
        c.onPageFinished(v, "https://cdn.example/UMP/index.html")
        assertTrue(act.cargo)
        assertNull(act.tokenPendiente)
    }

    @Test fun loQueSaleDelOrigenVaAOtraApp() {
        val act = actividad()
        val c = ClienteWeb(true, act)
        assertFalse(c.shouldOverrideUrlLoading(WebView(act), pedido("https://cdn.example/UMP/otra.html")))
        assertTrue(c.shouldOverrideUrlLoading(WebView(act), pedido("https://otro.example/x")))
        shadowOf(act).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://otro.example/x", it.dataString)
        }
        // A window the page opens goes out whatever its address.
        assertTrue(ClienteVentana(act).shouldOverrideUrlLoading(WebView(act), pedido("https://cdn.example/UMP/ayuda.html")))
        assertEquals("https://cdn.example/UMP/ayuda.html", shadowOf(act).nextStartedActivity.dataString)
    }
}
