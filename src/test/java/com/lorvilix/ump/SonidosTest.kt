/*
 * Checks the pack catalog and downloads in Sonidos, and picking a sound into a pad, against a
 * local HTTP server (CdnPacks) that serves a per-test copy of stubs/packs. Each test builds
 * Sonidos over an empty app folder. It calls refrescar first, which returns null on success or a
 * user-facing message on failure. Several tests rebuild Sonidos on the same folder with no
 * refresh, to check what it reads back from disk.
 */
package com.lorvilix.ump

import android.app.Activity
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Los packs contra el CDN de stubs/ (CdnPacks), servido desde una copia que cada test puede tocar. */
@RunWith(RobolectricTestRunner::class)
class SonidosTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var cdn: CdnPacks
    private lateinit var raiz: File

    @Before fun arrancar() {
        // The fixtures are copied so a test can rewrite or delete CDN files without touching
        // stubs/packs or the other tests.
        cdn = CdnPacks(tmp.newFolder("cdn").also { File("stubs/packs").copyRecursively(it) })
        raiz = tmp.newFolder("app")
    }

    /**
     * close clears the port property and stops the server, so the next test's CdnPacks can set its
     * own port.
     */
    @After fun parar() = cdn.close()

    private fun enCdn(ruta: String) = File(cdn.carpeta, ruta)
    /**
     * first throws NoSuchElementException when the id is missing, which fails the test.
     */
    private fun PackRemoto.sonido(id: String) = sonidos.first { it.id == id }
    private fun Sonidos.pack(id: String) = packs.first { it.id == id }

    @Test fun catalogoAgrupadoEnOrdenSinPersonales() {
        val s = Sonidos(raiz)
        assertNull(s.refrescar())
        // Pack objects become ids so the groups compare as plain pairs. Packs listed as teclas,
        // mis-sonidos, bateria come out Drums then Keys, with mis-sonidos dropped.
        val grupos = Sonidos.grupos(s.packs).map { (g, ps) -> g to ps.map { it.id } }
        assertEquals(listOf("Drums" to listOf("bateria-minima"), "Keys" to listOf("teclas-basicas")), grupos)
        // Sin red, otro arranque lee el catálogo guardado.
        assertEquals(s.packs, Sonidos(raiz).packs)
    }

    /**
     * The second bajar returns the same file after the CDN copy is deleted, so it must come from
     * the local cache.
     */
    @Test fun unSonidoSeBajaUnaVezYLuegoSaleDeLaCache() {
        val s = Sonidos(raiz).apply { refrescar() }
        val p = s.pack("teclas-basicas")
        val f = s.bajar(p, p.sonido("do-grave"))            // "notas/do grave.wav": ruta con espacio
        assertArrayEquals(enCdn("teclas-basicas/notas/do grave.wav").readBytes(), f.readBytes())
        enCdn("teclas-basicas/notas/do grave.wav").delete()   // el CDN ya no lo tiene
        assertEquals(f, s.bajar(p, p.sonido("do-grave")))
    }

    @Test fun unRevViejoSeRechaza() {
        val s = Sonidos(raiz).apply { refrescar() }
        // A rev-2 catalog is served after the first refresh loaded the fixture catalog.
        enCdn("catalogo.json").writeText("""{"rev": 2, "packs": [{"id": "viejo"}]}""")
        // A rejected older rev is not an error: refrescar still returns null and the packs stay as
        // before.
        assertNull(s.refrescar())
        assertEquals(listOf("teclas-basicas", "mis-sonidos", "bateria-minima"), s.packs.map { it.id })
        // The rejected catalog is not saved either: a fresh Sonidos reads the same packs.
        assertEquals(s.packs, Sonidos(raiz).packs)
    }

    @Test fun catalogoDanadoYSinRedDanSuMensaje() {
        // The rev here is not rejected as old, so the failure comes from the pack with no id.
        enCdn("catalogo.json").writeText("""{"rev": 4, "packs": [{"nombre": "sin id"}]}""")
        assertEquals("The pack catalog is damaged.", Sonidos(raiz).refrescar())
        // With the file gone, CdnPacks answers 404, which Sonidos reports as having no internet.
        enCdn("catalogo.json").delete()
        assertEquals("No internet: couldn't load Dwella's packs.", Sonidos(raiz).refrescar())
    }

    @Test fun limpiarLiberaLoBajadoYGuardaElCatalogo() {
        val s = Sonidos(raiz).apply { refrescar() }
        val p = s.pack("bateria-minima")
        // Expected size is the sum of the two downloaded files. limpiarBajado returns the bytes it
        // freed.
        val bytes = listOf("kick", "hat").sumOf { s.bajar(p, p.sonido(it)).length() }
        assertEquals(bytes, s.tamanoBajado())
        assertEquals(bytes, s.limpiarBajado())
        assertEquals(0L, s.tamanoBajado())
        assertEquals(s.packs, Sonidos(raiz).packs)
    }

    /** Corre el hilo principal hasta que f dé algo (los hilos de red le van posteando). */
    private fun <T> esperar(f: () -> T?): T {
        // Up to 250 rounds of running the posted main-looper tasks and sleeping 20 ms, about 5 s
        // in all. It returns the first non-null value of f.
        repeat(250) { shadowOf(Looper.getMainLooper()).idle(); f()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("no llegó a tiempo")
    }

    /**
     * Depth-first search for a TextView whose text is t. It returns that TextView's parent, the
     * row that takes the click.
     */
    private fun tocable(v: View, t: String): View? =
        if (v is TextView && v.text == t) v.parent as View
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { tocable(g.getChildAt(it), t) } }

    @Test fun unSonidoTocadoQuedaEnElPadElegido() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        Sampler.preparar(act)
        // Sin decodificador de verdad aquí: el extractor de Robolectric entrega el PCM del WAV
        // para el archivo que ponerArchivo copia al beat.
        val copia = File(Sampler.almacen.muestras(Sampler.proyecto.nombre), "kick.wav")
        val wav = enCdn("bateria-minima/kick.wav").readBytes()
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copia.path),
            MediaFormat.createAudioFormat("audio/raw", 8000, 1), wav.copyOfRange(44, wav.size))
        abrirSonidos(act)
        val hoja = ShadowDialog.getLatestDialog()
        // The sheet fills in from a network thread, so the test waits until the pack's row
        // appears.
        esperar { tocable(hoja.window!!.decorView, "Tiny Drums") }.performClick()
        // Pad 3 is selected before the pack menu is used, making it the target of the pick.
        Sampler.escoger(3)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The shadow has no real menu to click, so the listener is called with the first item.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))   // Kick
        Sampler.escoger(5)                                   // otro pad mientras baja: no es el suyo
        // The download finishes later on another thread. The test polls until pad 3 carries the
        // sound's name.
        esperar { Sampler.pad(3).takeIf { it.nombre == "Kick" } }
        assertEquals("kick.wav", Sampler.pad(3).archivo)
        assertNull(Sampler.pad(5).archivo)
        assertFalse(hoja.isShowing)
    }
}
