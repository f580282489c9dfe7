/*
 * Robolectric tests that open MainActivity with a launcher intent and drive it from outside:
 * bottom-bar clicks, reflective calls into the UMPAndroid JavaScript interface, WebViewClient
 * callbacks fired by hand, and touches on piano keyboards. Assertions read Robolectric shadows,
 * such as the last script evaluated or data loaded in the WebView, the next started activity,
 * toasts, dialogs, log tags and the preferences file named ump. Sound is measured by rendering the
 * engine offline with Motor.renderFuera and taking the peak of the left channel. Sampler, Tema and
 * the VistaSampler area are shared across tests, so antes resets them before each test and despues
 * restores the estudio skin and calls Motor.tonoReferencia(0.0). Delayed main-thread work only
 * runs when the looper is advanced with idle or idleFor.
 */
package com.lorvilix.ump

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.math.abs

/**
 * El armazón de la app (MainActivity), la pestaña Scales, el afinador y Settings, tal como los abre
 * el teléfono. Sin aparato de audio: Sampler.preparar abre el sampler sin el hilo del motor y lo que
 * suena se mide con Motor.renderFuera. La web no corre: ShadowWebView guarda el último script, el
 * puente UMPAndroid se llama como lo llamaría la página.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Shadow of the main looper; queued and delayed main-thread tasks run only when a test calls
     * idle or idleFor on it.
     */
    private val principal get() = shadowOf(Looper.getMainLooper())

    @Before fun antes() {
        Sampler.preparar(RuntimeEnvironment.getApplication())
        Tema.alCambiar.clear()    // las actividades de otras pruebas
        olvidarCarpetasCompartidas()
        // The area is read from VistaSampler itself rather than from an activity, and the extras
        // test changes it, so it is reset to PADS here.
        VistaSampler.setArea(Area.PADS)
        // Tema lee sus preferencias una vez por proceso: cada prueba tiene una app nueva.
        Tema::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(Tema, null)
    }

    @After fun despues() {
        Tema.poner("estudio")
        Motor.tonoReferencia(0.0)
    }

    /**
     * Sends every pair as a string extra on an ACTION_MAIN intent and runs setup, which creates,
     * starts, resumes and shows the activity. It returns the controller so that tests can recreate
     * the activity or deliver newIntent.
     */
    private fun abrir(vararg extras: Pair<String, String>): ActivityController<MainActivity> {
        val i = Intent(Intent.ACTION_MAIN).apply { extras.forEach { (k, v) -> putExtra(k, v) } }
        return Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }

    /**
     * The width is exactly 1080 and the height is at most 1920, and the layout uses the measured
     * height, so positions and sizes exist for geometry and touch coordinates; v is returned so
     * that calls can be chained.
     */
    private fun medir(v: View): View {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        v.layout(0, 0, 1080, v.measuredHeight)
        return v
    }
    private fun medir(a: MainActivity) = medir(a.window.decorView)
    /**
     * isShown also requires every ancestor to be visible, so text under an INVISIBLE or GONE
     * container is left out.
     */
    private fun textos(v: View) = todas(v).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }
    /**
     * Throws if no shown TextView has exactly this text, which makes the lookup itself an
     * assertion.
     */
    private fun conTexto(v: View, t: String) = todas(v).first { it is TextView && it.isShown && it.text.toString() == t }
    /**
     * single fails the test if the activity has no WebView or more than one.
     */
    private fun web(a: MainActivity) = todas(a.window.decorView).filterIsInstance<WebView>().single()
    /**
     * Tests check this script with substring matches, so only the latest evaluation counts.
     */
    private fun js(a: MainActivity) = shadowOf(web(a)).lastEvaluatedJavascript
    /** La página carga: lo que el WebView le avisa a su cliente. */
    private fun cargar(a: MainActivity) = web(a).let { w ->
        val u = "https://cdn.example/UMP/index.html"
        // Calls the start and finish callbacks in that order, as a real page load would, with a
        // fixed page URL.
        shadowOf(w).webViewClient.onPageStarted(w, u, null); shadowOf(w).webViewClient.onPageFinished(w, u)
    }

    /** El botón de la barra inferior con ese título. */
    private fun pestana(a: MainActivity, t: String): View {
        // This relies on the layout: the content's first child is a LinearLayout, its last child
        // is the bar, the bar's child 1 holds the buttons, and each button's child 1 is its title
        // TextView; single fails if a title is missing or appears twice.
        val caja = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val fila = (caja.getChildAt(caja.childCount - 1) as ViewGroup).getChildAt(1) as ViewGroup
        return (0 until fila.childCount).map { fila.getChildAt(it) as ViewGroup }
            .single { (it.getChildAt(1) as TextView).text == t }
    }

    /** Llama a UMPAndroid.metodo(args) como la página. */
    private fun puerta(a: MainActivity, metodo: String, vararg args: String) {
        val p = shadowOf(web(a)).getJavascriptInterface("UMPAndroid")
        // The method is found among the declared methods by name alone, so an overloaded name
        // would fail single; it is made accessible and invoked with string arguments only.
        p.javaClass.declaredMethods.single { it.name == metodo }.apply { isAccessible = true }.invoke(p, *args)
    }

    private fun compartido(a: MainActivity): Intent {
        // nextStartedActivity takes the activity off the queue, so each call consumes one share;
        // the chooser wraps the real send intent in EXTRA_INTENT.
        val c = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, c.action)
        return c.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * Renders n frames offline and returns the largest absolute value in the left channel.
     */
    private fun pico(n: Int = 4096): Float {
        val l = FloatArray(n); val r = FloatArray(n)
        Motor.renderFuera(n, l, r)
        return l.maxOf { abs(it) }
    }
    /**
     * Three 4096-frame renders are thrown away first, so a note that is still decaying has 12288
     * frames to fade before the 1024-frame peak must fall below 0.01.
     */
    private fun callado(): Boolean { repeat(3) { pico() }; return pico(1024) < 0.01f }

    /** Toca (baja y, si [soltar], sube) la tecla blanca i del teclado. */
    private fun tecla(t: Teclado, i: Int, soltar: Boolean = true) {
        // Hits white key i at its horizontal centre, 4 px above its bottom edge, and lifts the
        // finger 50 ms later unless soltar is false, which holds the note.
        val r = GeometriaPiano(t.inicio, t.octavas).rectBlanca(i, t.width.toFloat(), t.height.toFloat())
        val x = r.centerX(); val y = r.bottom - 4
        val h = SystemClock.uptimeMillis()
        t.dispatchTouchEvent(MotionEvent.obtain(h, h, MotionEvent.ACTION_DOWN, x, y, 0))
        if (soltar) t.dispatchTouchEvent(MotionEvent.obtain(h, h + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test fun arrancaEnElSamplerConElSkinYLaBarraYDespuesEnLaPestanaGuardada() {
        val a = abrir().get()
        assertEquals(MainActivity.Pestana.SAMPLER, a.pestana)
        val raiz = medir(a)
        assertTrue(todas(raiz).single { it is VistaSampler }.isShown)
        val caja = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // The app's root container takes the current skin's background colour.
        assertEquals(Tema.actual.fondo, (caja.background as ColorDrawable).color)
        // pestana throws if a title is missing, so this loop checks that all five bar buttons
        // exist.
        for (t in listOf("Listen", "Notebook", "Sampler", "Scales", "Settings")) pestana(a, t)
        assertEquals(Tema.actual.acento, ((pestana(a, "Sampler") as ViewGroup).getChildAt(1) as TextView).currentTextColor)

        // Clicking a tab stores it, so the second activity opens on ESCALAS.
        pestana(a, "Scales").performClick()
        val b = abrir().get()
        assertEquals(MainActivity.Pestana.ESCALAS, b.pestana)
        assertTrue(todas(medir(b)).any { it is VistaEscalas && it.isShown })
        // una pestaña guardada que ya no existe vuelve al Sampler
        b.getSharedPreferences("ump", 0).edit().putString("pestana", "RADIO").commit()
        assertEquals(MainActivity.Pestana.SAMPLER, abrir().get().pestana)
    }

    @Test fun escucharYLibretaMuestranLaWebYLasDemasSonNativasYLaPestanaQuedaGuardada() {
        val a = abrir().get()
        val w = web(a)
        val sampler = todas(medir(a)).single { it is VistaSampler }
        pestana(a, "Listen").performClick()
        // Web tabs show the WebView and hide the native sampler with GONE.
        assertEquals(View.VISIBLE, w.visibility); assertEquals(View.GONE, sampler.visibility)
        assertTrue("show('explorar')" in js(a))
        pestana(a, "Notebook").performClick()
        assertEquals(View.VISIBLE, w.visibility); assertTrue("show('proyectos')" in js(a))
        pestana(a, "Scales").performClick()
        // The WebView becomes INVISIBLE on native tabs rather than GONE, and the page is told to
        // clear its preview.
        assertEquals(View.INVISIBLE, w.visibility); assertTrue("AE.clearPreview()" in js(a))
        assertTrue(todas(medir(a)).any { it is VistaEscalas && it.isShown })
        pestana(a, "Settings").performClick()
        assertEquals(View.INVISIBLE, w.visibility)
        conTexto(medir(a), "Account & notebook").performClick()     // la cuenta es la web, bajo el encabezado
        assertEquals(View.VISIBLE, w.visibility); assertTrue("show('ajustes')" in js(a))
        // The account page sits 54 dp down, below the native Settings header, and the native guide
        // entry is hidden meanwhile.
        assertEquals(a.dp(54), (w.layoutParams as FrameLayout.LayoutParams).topMargin)
        assertFalse("Instructions: how everything works" in textos(medir(a)))
        pestana(a, "Sampler").performClick()
        assertEquals(View.VISIBLE, sampler.visibility); assertEquals(View.INVISIBLE, w.visibility)
        // The same VistaSampler instance returns, and the preference stores the enum name.
        assertSame(sampler, todas(medir(a)).single { it is VistaSampler })   // se arma una vez
        assertEquals("SAMPLER", a.getSharedPreferences("ump", 0).getString("pestana", null))
        // la página que carga después muestra la vista de la pestaña; la pantalla nativa sigue igual
        val n = abrir("tab" to "Notebook").get()
        cargar(n); assertTrue("show('proyectos')" in js(n))
        val e = abrir("tab" to "Scales").get()
        val escalas = todas(medir(e)).single { it is VistaEscalas }
        cargar(e); assertSame(escalas, todas(medir(e)).single { it is VistaEscalas })
    }

    @Test fun elSkinSeEscogeEnAjustesEnLaWebOPorExtraRepintaYQuedaGuardado() {
        val c = abrir("tab" to "Settings"); val a = c.get()
        val (s1, s2, s3) = Skins.todos.drop(1)
        (conTexto(medir(a), s1.nombre).parent as View).performClick()
        assertEquals(s1.id, Tema.actual.id)
        val ajustes = todas(medir(a)).single { it is VistaAjustes }
        assertEquals(s1.fondo, (ajustes.background as ColorDrawable).color)
        assertEquals(s1.id, a.getSharedPreferences("ump", 0).getString("skin", null))

        // A skin chosen through the bridge rebuilds the settings view, which is why rehecha is
        // looked up again.
        puerta(a, "skin", s2.id)
        assertEquals(s2.id, Tema.actual.id)
        val rehecha = todas(medir(a)).single { it is VistaAjustes }
        assertEquals(s2.fondo, (rehecha.background as ColorDrawable).color)
        puerta(a, "skin", "no-existe")                                  // se ignora: nada se rearma
        assertEquals(s2.id, Tema.actual.id)
        assertSame(rehecha, todas(medir(a)).single { it is VistaAjustes })

        abrir("skin" to s3.id)
        assertEquals(s3.id, Tema.actual.id)
        // la actividad que se recrea (al girar) no deja su oyente del tema
        c.recreate()
        assertEquals(2, Tema.alCambiar.size)
    }

    @Test fun compartirDesdeLaPaginaAbreLaHojaConTituloTextoYUrl() {
        val a = abrir().get()
        // The title, text and URL are joined with blank lines into EXTRA_TEXT.
        puerta(a, "compartir", """{"title":"Mi tema","text":"Escuchalo","url":"https://cdn.example/UMP/#t"}""")
        val s = compartido(a)
        assertEquals("text/plain", s.type)
        assertEquals("Mi tema\n\nEscuchalo\n\nhttps://cdn.example/UMP/#t", s.getStringExtra(Intent.EXTRA_TEXT))
        puerta(a, "compartir", "{roto")                                 // JSON malo: texto vacío
        assertEquals("", compartido(a).getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun guardarDesdeLaPaginaEscribeEnExportarYLoCompartePorElFileProvider() {
        val a = abrir().get()
        val datos = """{"proyectos":[]}"""
        // The arguments are the name, the MIME type and a Base64 payload; the slash in the name
        // becomes an underscore, so the file lands at cache/exportar/copias_ump.json.
        puerta(a, "guardar", "copias/ump.json", "application/json",
            Base64.encodeToString(datos.toByteArray(), Base64.NO_WRAP))
        assertEquals(datos, File(a.cacheDir, "exportar/copias_ump.json").readText())   // la barra no sale de exportar
        // The share is posted to the main looper, so it appears only after idle.
        principal.idle()
        val s = compartido(a)
        assertEquals("application/json", s.type)
        val u = s.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI uses the app's FileProvider authority, grants read access and maps exportar to
        // its path.
        assertEquals("com.lorvilix.ump.archivos", u.authority)
        assertTrue(s.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("/exportar/copias_ump.json", u.path)                 // la carpeta de xml/archivos
    }

    @Test fun entrarConGoogleAbreEntrarYElTokenVaALaPaginaOEsperaAQueCargue() {
        val c = abrir()
        val a = c.get()
        // The sign-in page opens in a Custom Tab, which the session extra shows.
        puerta(a, "entrarGoogle")
        val t = shadowOf(a).nextStartedActivity
        assertEquals("https://cdn.example/UMP/entrar.html", t.dataString)
        assertTrue(t.hasExtra(CustomTabsIntent.EXTRA_SESSION))          // pestaña personalizada

        // A token that arrives in an idt extra before the page has loaded is kept in
        // tokenPendiente and is sent to signInWithCredential when loading finishes.
        c.newIntent(Intent().putExtra("idt", "tok1"))                    // antes de cargar: espera
        assertEquals("tok1", a.tokenPendiente)
        cargar(a)
        assertNull(a.tokenPendiente)
        assertTrue("signInWithCredential" in js(a) && "(\"tok1\")" in js(a))
        // Once the page is ready, a token in the idt query of a VIEW intent is sent at once.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://cdn.example/UMP/entrar.html?idt=tok2")))
        assertTrue("(\"tok2\")" in js(a))                               // cargada: va directo
    }

    @Test fun sinPaginaALos6sAbreLaCopiaLocalYLaCargaAMarcaLaPaginaYLosEnlacesSalen() {
        val a = abrir().get()
        // At 5900 ms the activity has not yet given up on the page; by 6100 ms it has loaded the
        // asset semilla.html under the page's base URL and marked the web as ready.
        principal.idleFor(Duration.ofMillis(5900))
        assertFalse(a.webLista)
        principal.idleFor(Duration.ofMillis(200))
        val d = shadowOf(web(a)).lastLoadDataWithBaseURL
        assertEquals("https://cdn.example/UMP/index.html", d.baseUrl)
        assertEquals(a.assets.open("semilla.html").bufferedReader().readText(), d.data)
        assertTrue(a.webLista)

        // Builds a fake GET request; marco says whether it is for the main frame, which decides
        // whether an error counts.
        fun pedido(u: String, marco: Boolean = true) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u)
            override fun isForMainFrame() = marco
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val sinRed = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val u = "https://cdn.example/UMP/index.html"
        // sin conexión la página misma falla: su página de error no cuenta, se abre la copia
        val f = web(abrir().get())
        // A host-lookup error on the main frame causes the local copy to load even though
        // onPageFinished follows.
        shadowOf(f).webViewClient.apply { onPageStarted(f, u, null); onReceivedError(f, pedido(u), sinRed); onPageFinished(f, u) }
        assertEquals(d.data, shadowOf(f).lastLoadDataWithBaseURL.data)

        val b = abrir().get()
        val w = web(b)
        val cliente = shadowOf(w).webViewClient
        cliente.onPageStarted(w, u, null)
        assertEquals(b.PUENTE, js(b))                                    // sin document-start, entra al empezar
        // An error on a subresource is ignored, so the page counts as ready and no local copy
        // loads even 7 s later.
        cliente.onReceivedError(w, pedido("https://cdn.example/UMP/logo.png", false), sinRed)   // un recurso no cuenta
        cliente.onPageFinished(w, u)
        assertTrue(b.webLista)
        principal.idleFor(Duration.ofSeconds(7))
        assertNull(shadowOf(w).lastLoadDataWithBaseURL)

        // A URL on the page's own site stays in the WebView and returns false; another host
        // returns true and is opened as an external activity.
        assertFalse(cliente.shouldOverrideUrlLoading(w, pedido("https://cdn.example/UMP/otra.html")))
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://otro.example/x")))
        assertEquals("https://otro.example/x", shadowOf(b).nextStartedActivity.dataString)
        // una ventana que abre la página va a otra app
        val transporte = w.WebViewTransport()
        // onCreateWindow hands back a new WebView through the transport; its first page start
        // becomes an ACTION_VIEW intent, and that WebView is destroyed after the looper runs.
        shadowOf(w).webChromeClient.onCreateWindow(w, false, true,
            Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transporte })
        val v = transporte.webView
        shadowOf(v).webViewClient.onPageStarted(v, "https://otro.example/ventana", null)
        val i = shadowOf(b).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("https://otro.example/ventana", i.dataString)
        principal.idle()
        assertTrue(shadowOf(v).wasDestroyCalled())                      // el WebView de paso no queda
    }

    @Test fun atrasCierraLaHojaDeLaPaginaSinoVuelveEnLaPaginaSinoCierraLaApp() {
        val a = abrir().get()
        val w = shadowOf(web(a))
        // Each back press asks the page to closeSheet() and then feeds its reply to the callback.
        fun atras(respuesta: String) {
            a.onBackPressedDispatcher.onBackPressed()
            assertTrue("closeSheet()" in w.lastEvaluatedJavascript)
            w.lastEvaluatedJavascriptCallback.onReceiveValue(respuesta)   // lo que devolvería la página
        }
        w.setCanGoBack(true)
        // A reply of "1" means the page closed a sheet, so there is no history step and no finish.
        atras("1")
        assertEquals(0, w.goBackInvocations); assertFalse(a.isFinishing)
        // A reply of "0" with history available goes back one page.
        atras("0")
        assertEquals(1, w.goBackInvocations); assertFalse(a.isFinishing)
        w.setCanGoBack(false)
        // A reply of "null" with no history finishes the activity.
        atras("null")                                                    // página sin cargar
        assertTrue(a.isFinishing)
    }

    @Test fun losExtrasDeDesarrolloCambianPestanaAreaSkinEntradaPruebasYMidi() {
        // These extras are only expected to work in a debuggable build, and the assertion checks
        // that flag first.
        assertTrue(RuntimeEnvironment.getApplication().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        val (s1, s2) = Skins.todos.drop(1)
        // The tab "scales" is lower case and the area "Keys" maps to TECLAS, so the names must not
        // depend on letter case; the custom sign-in URL replaces the usual one.
        val c = abrir("tab" to "scales", "area" to "Keys", "skin" to s1.id, "autoprueba" to "",
            "midi" to "90,24,64", MainActivity.EXTRA_ENTRAR_URL to "https://cdn.example/prueba/entrar.html")
        val a = c.get()
        assertEquals(MainActivity.Pestana.ESCALAS, a.pestana)
        assertEquals(Area.TECLAS, VistaSampler.area)
        assertEquals(s1.id, Tema.actual.id)
        puerta(a, "entrarGoogle")
        assertEquals("https://cdn.example/prueba/entrar.html", shadowOf(a).nextStartedActivity.dataString)
        // las autopruebas corren en otro hilo y dejan su informe en el log
        val hasta = System.currentTimeMillis() + 30000
        // The self-tests run on another thread, so the test polls the log for up to 30 s of
        // wall-clock time instead of advancing the looper.
        while (ShadowLog.getLogsForTag("UMPPrueba").isEmpty() && System.currentTimeMillis() < hasta) Thread.sleep(50)
        assertEquals("plugins=«» efectos=«» midi=«»", ShadowLog.getLogsForTag("UMPPrueba").single().msg)
        // los mensajes MIDI entran a los 10 s
        fun midi() = ShadowLog.getLogsForTag("UMPMIDI").map { it.msg }.filter { it.startsWith("inyecto") }
        // The MIDI extra is injected at 10 s: nothing by 9900 ms and one message by 10100 ms. Its
        // fields are read as hex, so 90,24,64 become 144, 36, 100.
        principal.idleFor(Duration.ofMillis(9900))
        assertTrue(midi().isEmpty())
        principal.idleFor(Duration.ofMillis(200))
        assertEquals(listOf("inyecto [144, 36, 100]"), midi())
        // y con la app abierta, por un intent nuevo
        c.newIntent(Intent().putExtra("tab", "Settings").putExtra("skin", s2.id).putExtra("area", "pads"))
        assertEquals(MainActivity.Pestana.AJUSTES, a.pestana)
        assertEquals(s2.id, Tema.actual.id)
        assertEquals(Area.PADS, VistaSampler.area)
    }

    @Test fun escalasMarcaNotasDaLasEscalasExactasPrimeroSuenaYLlevaLaEscogidaATeclas() {
        val a = abrir("tab" to "Scales").get()
        var raiz = medir(a)
        val piano = todas(raiz).filterIsInstance<Teclado>().single()
        // The layout is measured after each tap, so every key press is reflected before the next
        // one.
        for (i in listOf(0, 1, 2, 4, 5)) { tecla(piano, i); medir(a) }    // C D E G A
        raiz = medir(a)
        val t = textos(raiz)
        assertTrue("Notes: C · D · E · G · A" in t)
        val orden = listOf("Exact", "C major pentatonic", "A minor pentatonic", "Contain your notes", "C major")
        // Sorting by indexOf checks the order, but a missing label would give -1 and sort first,
        // so the next line also checks that each one is present.
        assertEquals(orden, orden.sortedBy { t.indexOf(it) })
        assertTrue(orden.all { it in t })

        // The row is the title's grandparent, and its child 1 is the play button.
        val linea = conTexto(raiz, "C major pentatonic").parent.parent as ViewGroup
        assertTrue(callado())
        linea.getChildAt(1).performClick()                               // oírla
        // Playback is posted to the main thread, so the looper runs before the peak is measured.
        principal.idle()
        assertTrue(pico() > 0.1f)
        (linea.parent as View).performClick()                            // escogerla
        (conTexto(medir(a), "Use as the guide in Keys").parent as View).performClick()
        assertEquals("Done: Keys marks C major pentatonic on the piano.", ShadowToast.getTextOfLatestToast())
        // The chosen scale must be both in the live project and in the last saved one, with root 0
        // and PENTA_MAYOR.
        for (p in listOf(Sampler.proyecto, Sampler.almacen.cargarUltimo()))
            assertEquals(0 to Escala.PENTA_MAYOR, p.teclas.raiz to p.teclas.escala)
    }

    @Test fun elAfinadorTocaNotasDeReferenciaConMantenerYOctavas() {
        val a = abrir().get()
        abrirAfinador(a)
        val d = ShadowDialog.getLatestDialog()
        val raiz = d.window!!.decorView
        fun piano() = todas(medir(raiz)).filterIsInstance<Teclado>().single()
        assertTrue(callado())
        // White key 5 is A; it is held down, so the note plays and its name shows.
        tecla(piano(), 5, soltar = false)                                // A4 mientras se aprieta
        assertTrue("A4" in textos(medir(raiz)))
        assertTrue(pico() > 0.1f)
        tecla(piano(), 5)
        assertTrue(callado())
        conTexto(medir(raiz), "Hold").performClick()
        // With Hold on, releasing C keeps it sounding, and the scales that contain C are listed.
        tecla(piano(), 0)                                                // con Hold sigue al soltar
        assertTrue(pico() > 0.1f)
        assertTrue("C major" in textos(medir(raiz)))                     // C marcada: sus escalas
        (conTexto(medir(raiz), "4").parent as ViewGroup).getChildAt(2).performClick()   // octava ›
        assertTrue(callado())
        assertEquals(72, piano().inicio)
        val pr = a.getSharedPreferences("ump", 0)
        // The octave and the Hold setting persist in preferences.
        assertEquals(72 to true, pr.getInt("afinarOctava", 0) to pr.getBoolean("afinarMantener", false))
        tecla(piano(), 0)
        assertTrue("C5" in textos(medir(raiz)))
        // Dismissing the dialog must stop any sound.
        d.dismiss(); principal.idle()
        assertTrue(callado())
    }

    @Test fun ajustesAbreLaGuiaYMidiMuestraLatenciaYBorraLosSonidosBajados() {
        // A 3000-byte file in the downloaded sounds folder is the data the clear button must
        // remove.
        val bajado = File(RuntimeEnvironment.getApplication().filesDir, "Sonidos/Dwella/pack1/bombo.wav")
        bajado.parentFile!!.mkdirs(); bajado.writeBytes(ByteArray(3000))
        val a = abrir("tab" to "Settings").get()
        val raiz = medir(a)
        (conTexto(raiz, "Instructions: how everything works").parent as View).performClick()
        val guia = ShadowDialog.getLatestDialog()
        assertTrue(guia.isShowing && "Instructions" in textos(medir(guia.window!!.decorView)))
        guia.dismiss()
        (conTexto(raiz, "MIDI and Bluetooth").parent as View).performClick()
        val midi = ShadowDialog.getLatestDialog()
        assertTrue(midi.isShowing && "CONTROLLERS" in textos(medir(midi.window!!.decorView)))
        midi.dismiss()
        // The MIDI dialog lists CONTROLLERS, and a line shows the audio path and the buffer
        // latency.
        assertTrue(textos(raiz).any { it.startsWith("Fast audio path: ") && "Buffer to speaker ≈" in it })
        for (s in Skins.todos) conTexto(raiz, s.nombre)

        // The clear button is labelled with the formatted size of 3000 bytes, so the test finds it
        // by that text; clicking it deletes the file, shows a toast and then shows "Nothing to
        // clear".
        val tam = android.text.format.Formatter.formatShortFileSize(a, 3000)
        (conTexto(raiz, tam).parent as View).performClick()
        assertFalse(bajado.exists())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Done: $tam freed"))
        assertTrue("Nothing to clear" in textos(medir(a)))
    }

    @Test fun losIdsDeRApuntanASusRecursos() {
        val app = RuntimeEnvironment.getApplication()
        val r = app.resources
        // Each generated id must resolve to its type and entry name, and the app's icon and theme
        // must be those ids.
        assertEquals("mipmap/ic_launcher", r.getResourceTypeName(R.mipmap.ic_launcher) + "/" + r.getResourceEntryName(R.mipmap.ic_launcher))
        assertEquals("style/Tema_UMP", r.getResourceTypeName(R.style.Tema_UMP) + "/" + r.getResourceEntryName(R.style.Tema_UMP))
        assertEquals("xml/archivos", r.getResourceTypeName(R.xml.archivos) + "/" + r.getResourceEntryName(R.xml.archivos))
        assertEquals(R.mipmap.ic_launcher, app.applicationInfo.icon)
        assertEquals(R.style.Tema_UMP, app.applicationInfo.theme)
    }
}
