/*
 * Runs a web app inside a WebView next to native tabs, and carries calls in both directions
 * between the two. onCreate builds the WebView, exposes the Puerta object to pages as UMPAndroid,
 * injects PUENTE when the WebView supports document-start scripts, and stacks the content frame
 * above a bottom bar inside caja. armar rebuilds that layout for the current theme and then calls
 * ir, which shows the chosen tab's native view or the web and tells the page which view to show
 * through vistaWeb. meterBeat sends sampler files to the page: it keeps the files in beatArchivos,
 * the injected script pulls each one through archivoBeat, and beatListo hands the outcome to the
 * stored callback. A Google token that arrives before cargo is true is kept in tokenPendiente
 * instead of being sent to the page.
 */
package com.lorvilix.ump

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class MainActivity : ComponentActivity() {

    /**
     * When true, the Settings tab also shows the web's settings page under the native header;
     * verWeb reads it and the VistaAjustes callback flips it.
     */
    private var ajustesUMP = false
    /**
     * One-shot callback for the audio picker; the result handler clears it, so each escogerAudio
     * call gets at most one answer.
     */
    private var alEscogerAudio: ((Uri) -> Unit)? = null
    /**
     * Pending result of meterBeat; beatListo takes it and clears it, so a second meterBeat before
     * the first finishes replaces the earlier callback.
     */
    private var alMeterBeat: ((String?) -> Unit)? = null
    private lateinit var web: WebView
    // Página + barra inferior, con el relleno de los insets del sistema.
    private lateinit var caja: LinearLayout
    /**
     * True once the page counts as loaded; in this class it is set only by abrirSemilla, and
     * meterBeat, onNewIntent and the fallback timer all check it.
     */
    internal var cargo = false
    /**
     * The WebView waits on this callback from the file chooser, so every path either answers it
     * (with a result or null) or clears it.
     */
    private var cbArchivo: ValueCallback<Array<Uri>>? = null

    companion object {
        /**
         * Debug builds copy this extra into preferences under the same key, and abrirEntrar reads
         * it there on later launches too.
         */
        const val EXTRA_ENTRAR_URL = "entrarUrl"
    }

    // Pestañas de la barra inferior: título e ícono.
    enum class Pestana(val titulo: String, val icono: String) {
        /**
         * Declaration order sets the left-to-right order of the bar buttons; the constant name is
         * what gets saved in preferences, so renaming one makes armar fall back to SAMPLER.
         */
        ESCUCHAR("Listen", "play.circle"),
        LIBRETA("Notebook", "doc.text"),
        SAMPLER("Sampler", "grid.fill"),
        ESCALAS("Scales", "pianokeys"),
        AJUSTES("Settings", "gearshape"),
    }

    // Script que se inyecta en la web: marca la app nativa y reemplaza
    // compartir y las descargas de blobs por llamadas a UMPAndroid.
    internal val PUENTE = "(function(){\n" +
        "  try{Object.defineProperty(navigator,'standalone',{get:function(){return true;}});}catch(e){}\n" +
        "  window.UMP_NATIVO=true; window.UMP_ANDROID=true;\n" +
        "  // compartir: el WebView no trae navigator.share\n" +
        "  navigator.share=function(d){ try{ UMPAndroid.compartir(JSON.stringify(d||{})); return Promise.resolve(); }catch(e){ return Promise.reject(e); } };\n" +
        "  // bajar un archivo hecho en la web (respaldo .json): el WebView ignora <a download> con blob\n" +
        "  var clic=HTMLAnchorElement.prototype.click;\n" +
        "  HTMLAnchorElement.prototype.click=function(){\n" +
        "    if(this.download && /^(blob|data):/.test(this.href)){\n" +
        "      var n=this.download;\n" +
        "      fetch(this.href).then(function(r){return r.blob();}).then(function(b){\n" +
        "        var f=new FileReader(); f.onload=function(){ UMPAndroid.guardar(n, b.type||'application/octet-stream', String(f.result).split(',')[1]||''); }; f.readAsDataURL(b);\n" +
        "      });\n" +
        "      return;\n" +
        "    }\n" +
        "    return clic.apply(this, arguments);\n" +
        "  };\n" +
        "})();"

    /**
     * parseResult gives null on cancel, and that null still answers the WebView; clearing
     * afterwards lets the next chooser start fresh.
     */
    private val escogeArchivo = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        cbArchivo?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
        cbArchivo = null
    }

    /**
     * On cancel the picker returns null, so the callback is never invoked but is still dropped:
     * callers get no signal for a cancelled pick.
     */
    private val escogeAudio = registerForActivityResult(ActivityResultContracts.OpenDocument()) { u ->
        u?.let { alEscogerAudio?.invoke(it) }
        alEscogerAudio = null
    }

    // archivos del beat que la web pide uno a uno por archivoBeat()
    private var beatArchivos: List<File> = emptyList()
    /**
     * Same preferences file that onCreate and abrirEntrar open directly, so the keys "pestana" and
     * "entrarUrl" share one store.
     */
    private val prefs by lazy { getSharedPreferences("ump", MODE_PRIVATE) }
    /**
     * armar overwrites this with the saved value, so the initial value only matters before the
     * first armar.
     */
    internal var pestana = Pestana.SAMPLER
    // token de Google que llegó antes de que cargara la web
    internal var tokenPendiente: String? = null
    /**
     * Holds the WebView first, then the sampler and the current native panel; later children draw
     * on top of the web.
     */
    private val contenido by lazy { FrameLayout(this) }
    /**
     * Built the first time the Sampler tab opens and only hidden when you leave, so its state
     * lasts until armar discards it.
     */
    private var sampler: VistaSampler? = null
    /**
     * Refilled by barra on every rebuild; pintarBarra expects the icon as child 0 and the label as
     * child 1.
     */
    private val botones = HashMap<Pestana, LinearLayout>()
    /**
     * The native panel for Scales or Settings; ir removes it on every call, so each visit builds a
     * fresh one.
     */
    private var otra: View? = null
    // El oyente del tema de esta actividad: se quita al destruirla.
    private val alTema: () -> Unit = { runOnUiThread { armar() } }

    /**
     * Only one request can be pending, so a second call before the picker returns replaces the
     * first callback.
     */
    fun escogerAudio(f: (Uri) -> Unit) {
        alEscogerAudio = f
        // Video types are allowed as well, so audio can be picked from video files.
        escogeAudio.launch(arrayOf("audio/*", "video/*"))
    }

    val webLista: Boolean
        get() = cargo

    /**
     * Matches the enum name exactly and case-sensitively, unlike the intent extras, which ignore
     * case and also accept titles; unknown names do nothing.
     */
    fun irA(pestana: String) {
        Pestana.entries.find { it.name == pestana }?.let { ir(it) }
    }

    /** Mete un beat del sampler en la biblioteca de la web (o en un proyecto nuevo). */
    fun meterBeat(
        nombre: String, bpm: Double, archivos: List<Triple<File, String, String>>,
        cancion: Boolean, listo: (String?) -> Unit
    ) {
        // Without a loaded page the injected script would find nothing, so the caller gets an
        // error message right away instead.
        if (!cargo) {
            listo("UMP hasn't loaded yet. Open Listen with internet and try again.")
            return
        }
        // List positions match the "i" field sent to the page, and archivoBeat reads each file
        // only when the script asks for it, instead of embedding every file in the script.
        beatArchivos = archivos.map { it.first }
        alMeterBeat = listo
        // For example, one file "a.wav" in section "coro" becomes
        // {"i":0,"nombre":"a.wav","sec":"coro","titulo":...}.
        val lista = JSONArray().apply {
            archivos.forEachIndexed { i, (f, sec, t) ->
                put(JSONObject().put("i", i).put("nombre", f.name).put("sec", sec).put("titulo", t))
            }
        }
        // The script finds the page's local item whose sampler matches the name, or creates one,
        // deletes its stored blobs, and rebuilds its variants. It keeps old ids by lowercase
        // label, so a title "Verse 2" keeps its id and is named "Loop verse 2". The name is quoted
        // with JSONObject.quote; bpm is written as a Kotlin Double such as 92.0, and cancion as
        // true or false.
        val js = "(async function(beat,bpm,archivos,cancion){try{\n" +
            "            if(typeof S==='undefined') throw new Error('UMP no est\u00e1 listo');\n" +
            "            let p=S.locales.find(x=>x.sampler===beat);\n" +
            "            if(!p){ p={id:'loc_'+uid(),local:true,sampler:beat,titulo:beat,artista:'M\u00eda',bpm:'',tono:'',genero:'Sampler',color:PALETA[Math.floor(Math.random()*PALETA.length)],variantes:[]}; }\n" +
            "            const viejos=new Map(p.variantes.map(v=>[(v.etiqueta||v.nombre||'').toLowerCase(),v.id]));\n" +
            "            for(const v of p.variantes){ try{ await idb.del(v.blobKey); }catch(e){} blobOk.delete(v.blobKey); }\n" +
            "            p.variantes=[];\n" +
            "            for(const a of archivos){\n" +
            "              const bin=atob(UMPAndroid.archivoBeat(a.i)); const u8=new Uint8Array(bin.length); for(let i=0;i<bin.length;i++) u8[i]=bin.charCodeAt(i);\n" +
            "              const f=new File([u8],a.nombre,{type:'audio/wav'});\n" +
            "              const sec=a.sec; const fila=SECCIONES.find(s=>s[0]===sec);\n" +
            "              const et=sec==='completa'?'Completa':a.titulo;\n" +
            "              const v={id:viejos.get(et.toLowerCase())||'v_'+uid(),etiqueta:et,nombre:sec==='completa'?'Completa':(sec&&fila?'Loop '+(/\\s\\d+$/.test(a.titulo)?a.titulo:fila[1]).toLowerCase():a.titulo),seccion:sec,loop:sec!=='completa',blobKey:p.id+'/'+uid(),fileName:a.nombre};\n" +
            "              await idb.put(v.blobKey,f); blobOk.set(v.blobKey,true); p.variantes.push(v);\n" +
            "            }\n" +
            "            p.bpm=bpm; p.preview={variante:(p.variantes.find(v=>v.seccion==='coro')||p.variantes.find(v=>v.loop)||p.variantes[0]).id};\n" +
            "            p.actualizado=Date.now();\n" +
            "            const i=S.locales.findIndex(x=>x.id===p.id); if(i>=0) S.locales[i]=p; else S.locales.unshift(p);\n" +
            "            save('locales'); AE.buffers.clear();\n" +
            "            if(AE.pista&&AE.pista.id===p.id){ const cur=(AE.variant&&p.variantes.find(v=>v.id===AE.variant.id))||p.variantes[0]; const toca=AE.playing; AE.pista=p; await AE.setVariant(p,cur,{play:toca}); }\n" +
            "            if(cancion){ nuevoProyecto(p); } else { S.filtro='__mias'; if(S.view==='explorar') renderTracks(); }\n" +
            "            toast('\u00ab'+beat+'\u00bb est\u00e1 en UMP');\n" +
            "            UMPAndroid.beatListo('');\n" +
            "          }catch(e){ UMPAndroid.beatListo(String(e&&e.message||e)||'error'); }\n" +
            "        })(" + JSONObject.quote(nombre) + "," + bpm + "," + lista + "," + cancion + ");"
        // The async function returns a promise, so the result comes back through beatListo rather
        // than through this callback.
        web.evaluateJavascript(js, null)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // WebView depurable solo en el APK de desarrollo.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Lets desktop devtools inspect pages, but only when the APK is debuggable.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        web = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                // Multiple windows must be on for onCreateWindow below to be called at all.
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
                allowFileAccess = false
                textZoom = 100                    // que no obedezca el ajuste de fuente del sistema
            }
            // Methods of this object run on a WebView background thread, not the UI thread, which
            // is why Puerta posts UI work with runOnUiThread.
            addJavascriptInterface(Puerta(), "UMPAndroid")
            // Si el WebView entiende document-start, el puente entra antes que
            // cualquier script de la página.
            val antes = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
            // The flag goes to ClienteWeb, so it learns whether the bridge was registered here.
            if (antes)
                // The origin set limits the bridge to pages served from that origin.
                WebViewCompat.addDocumentStartJavaScript(this, PUENTE, setOf("https://cdn.example"))
            webViewClient = ClienteWeb(antes, this@MainActivity)
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    v: WebView, cb: ValueCallback<Array<Uri>>,
                    p: FileChooserParams
                ): Boolean {
                    // Any earlier chooser still waiting is answered with null first, so no
                    // callback is left hanging.
                    cbArchivo?.onReceiveValue(null)
                    cbArchivo = cb
                    try {
                        // createIntent can name an activity that does not exist; the catch answers
                        // null so the page's input is not left waiting.
                        escogeArchivo.launch(p.createIntent())
                    } catch (e: Throwable) {
                        cb.onReceiveValue(null)
                        cbArchivo = null
                    }
                    // Returning true tells the WebView that this code now owns cb.
                    return true
                }
                // Las ventanas que abre la web piden su propio WebView como transporte.
                override fun onCreateWindow(
                    v: WebView, dialogo: Boolean, gesto: Boolean, msg: Message
                ): Boolean {
                    // The popup WebView is never added to a layout; it only serves as the
                    // transport handed back to the WebView.
                    val t = WebView(this@MainActivity)
                    t.webViewClient = ClienteVentana(this@MainActivity)
                    (msg.obj as WebView.WebViewTransport).webView = t
                    msg.sendToTarget()
                    return true
                }
            }
            // Las descargas http se pasan a la app del sistema que las abra.
            setDownloadListener { url, _, _, _, _ ->
                if (url.startsWith("http")) afuera(Uri.parse(url))
            }
        }

        // Must run before armar, because armar and barra read Tema.actual.
        Tema.iniciar(this)
        // Escalas y el afinador suenan por el motor y cambian el beat abierto, aunque no se pase por el Sampler.
        Sampler.abrir(this)
        // Added first, so the WebView sits at the bottom of the contenido stack.
        contenido.addView(web)
        caja = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Padding uses system bars plus the keyboard, so with the keyboard open the bottom padding
        // grows by its height and the bar stays above it; returning CONSUMED stops children from
        // padding again.
        ViewCompat.setOnApplyWindowInsetsListener(caja) { v, i ->
            val b = i.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            WindowInsetsCompat.CONSUMED
        }
        // Needs web and caja to exist already; it also runs again on every theme change through
        // alTema.
        armar()
        setContentView(caja)
        Tema.alCambiar.add(alTema)
        // Atrás primero cierra las hojas de la web; recién sin hojas, navega.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The result comes back JSON-encoded, so closing a sheet gives "1"; without an
                // open sheet, or before the page defines closeSheet, it gives "0" and the back
                // press navigates instead.
                web.evaluateJavascript(
                    "(function(){var s=document.querySelector('#sheet.on');" +
                    "if(s&&typeof closeSheet==='function'){closeSheet();return 1;}" +
                    "return 0;})()") { r ->
                    if (r == "1") return@evaluateJavascript
                    if (web.canGoBack()) web.goBack() else finish()
                }
            }
        })

        // En el APK de desarrollo se puede cambiar la página de entrada por un extra.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // The override stays in preferences for later launches until another extra replaces
            // it.
            intent.getStringExtra(EXTRA_ENTRAR_URL)?.let {
                getSharedPreferences("ump", MODE_PRIVATE)
                    .edit().putString("entrarUrl", it).apply()
            }
        }
        // Si hay web guardada, se restaura; si no, se carga.
        if (savedInstanceState != null) {
            // Restores history and page from the bundle filled in onSaveInstanceState, instead of
            // loading again.
            web.restoreState(savedInstanceState)
        } else {
            web.loadUrl("https://cdn.example/UMP/index.html")
        }
        // The area extra matches name or title, ignoring case; setArea runs even when no sampler
        // view exists yet.
        intent.getStringExtra("area")?.let { n ->
            Area.entries.find { it.name.equals(n, true) || it.titulo.equals(n, true) }?.let {
                VistaSampler.setArea(it); sampler?.irA(it)
            }
        }
        // Unlike in onNewIntent, the tab extra here is read in any build.
        intent.getStringExtra("tab")?.let { t ->
            Pestana.entries.find { it.name.equals(t, true) || it.titulo.equals(t, true) }
                ?.let { ir(it) }
        }
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            intent.getStringExtra("skin")?.let { Tema.poner(it) }
        }
        // Autopruebas de plugins, efectos y MIDI (solo en desarrollo).
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 && intent.hasExtra("autoprueba")) {
            // Runs on its own thread so the self-tests do not block onCreate.
            Thread {
                Log.i("UMPPrueba",
                    "plugins=\u00ab${PluginsUMP.autoprueba()}\u00bb efectos=\u00ab${Efectos.autoprueba()}\u00bb midi=\u00ab${EntradaMIDI.autoprueba()}\u00bb")
            }.start()
        }
        // Mensajes MIDI en hexadecimal, separados por comas (solo en desarrollo).
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Example: "90, 3C, 7F" becomes [144, 60, 127] after trimming and base-16 parsing,
            // injected 10 s later.
            intent.getStringExtra("midi")?.let { hex ->
                Handler(mainLooper).postDelayed({
                    EntradaMIDI.inyectar(hex.split(",").map { it.trim().toInt(16) })
                }, 10000)
            }
        }
        // Si la web no cargó a tiempo, se abre la copia local.
        web.postDelayed({ if (!cargo) abrirSemilla() }, 6000)
    }

    // Rearma la caja (contenido + barra) con el skin actual.
    private fun armar() {
        // Reads the saved tab; a missing or unknown name falls back to SAMPLER through the catch.
        val t = Tema.actual
        pestana = try { Pestana.valueOf(prefs.getString("pestana", "SAMPLER")!!) }
                  catch (e: Throwable) { Pestana.SAMPLER }
        caja.removeAllViews()
        caja.setBackgroundColor(t.fondo)
        web.setBackgroundColor(t.fondo)
        // The sampler is dropped so it is rebuilt with the new theme; ir at the end recreates it
        // if Sampler is the saved tab.
        sampler?.let { contenido.removeView(it) }
        sampler = null
        (contenido.parent as? ViewGroup)?.removeView(contenido)
        // Zero height with weight 1 gives contenido all the space the bar does not use.
        caja.addView(contenido, LinearLayout.LayoutParams(MATCH, 0, 1f))
        caja.addView(barra())
        // Íconos de las barras del sistema claros u oscuros según el skin.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = t.claro
            isAppearanceLightNavigationBars = t.claro
        }
        ir(pestana)
    }

    /**
     * Builds a vertical block: a 1-pixel line tinted with the ink color at low alpha, then a row
     * with one button per tab, each 50 dp tall and of equal width.
     */
    private fun barra(): LinearLayout {
        val t = Tema.actual
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(t.barra)
            // línea sutil arriba
            addView(View(context).apply {
                setBackgroundColor(conAlfa(t.tinta, 0.08f))
            }, LinearLayout.LayoutParams(MATCH, 1))
            val fila = LinearLayout(context)
            fila.setPadding(dp(6), 0, dp(6), 0)
            botones.clear()
            Pestana.entries.forEach { p ->
                val b = LinearLayout(this@MainActivity).columna(3).apply { gravity = Gravity.CENTER }
                // Icon then label: pintarBarra finds them by these positions.
                b.addView(b.context.icono(p.icono, t.tenue, 21))
                b.addView(b.context.texto(p.titulo, 10f, t.tenue, Typeface.BOLD), lp(WRAP, WRAP))
                b.alApretar { ir(p) }
                botones[p] = b
                fila.addView(b, LinearLayout.LayoutParams(0, dp(50), 1f))
            }
            addView(fila)
        }
    }

    /**
     * Colors the current tab's button with the accent and the rest with the muted color.
     */
    private fun pintarBarra() {
        botones.forEach { (p, b) ->
            val c = if (p == pestana) Tema.actual.acento else Tema.actual.tenue
            (b.getChildAt(0).background as? Icono)?.let { it.setColor(c); b.getChildAt(0).invalidate() }
            (b.getChildAt(1) as TextView).setTextColor(c)
        }
    }

    /**
     * Saves the choice, recolors the bar, swaps the native panel, and then shows or hides the web
     * and tells the page which view to open.
     */
    internal fun ir(p: Pestana) {
        pestana = p
        prefs.edit().putString("pestana", p.name).apply()
        pintarBarra()
        // fuera lo anterior
        otra?.let { contenido.removeView(it) }
        otra = null
        when (p) {
            // Only the first visit creates the sampler; later visits just make it visible again.
            Pestana.SAMPLER -> (sampler ?: VistaSampler(this).also {
                sampler = it; contenido.addView(it)
            }).apply { visibility = View.VISIBLE }
            else -> sampler?.visibility = View.GONE
        }
        when (p) {
            Pestana.ESCALAS -> otra = VistaEscalas(this)
            Pestana.AJUSTES -> otra = VistaAjustes(this, ajustesUMP, { v ->
                ajustesUMP = v
                // Calling ir again rebuilds the panel with the new state; ir does not call this
                // callback itself, so it does not loop.
                ir(Pestana.AJUSTES)   // re-armar el panel con el nuevo estado
            }, ::escogerSkin)
            else -> {}
        }
        // Added last, so the native panel covers the web.
        otra?.let { contenido.addView(it) }
        // En Ajustes la web queda debajo del encabezado nativo.
        (web.layoutParams as FrameLayout.LayoutParams).topMargin =
            if (p == Pestana.AJUSTES) dp(54) else 0
        // The margin change on the existing LayoutParams only applies after a new layout pass.
        web.requestLayout()
        // INVISIBLE keeps the WebView laid out and running while it is hidden.
        web.visibility = if (verWeb) View.VISIBLE else View.INVISIBLE
        vistaWeb()
    }

    // La web se ve en Escuchar, Libreta y, si se pidió, en Ajustes.
    private val verWeb
        get() = pestana == Pestana.ESCUCHAR || pestana == Pestana.LIBRETA ||
            (pestana == Pestana.AJUSTES && ajustesUMP)

    /** Le dice a la web la vista de la pestaña en pantalla (al elegirla y cuando la web cargó). */
    internal fun vistaWeb() {
        // Each branch checks that the page defines show or AE first, so it does nothing before the
        // page has loaded; tabs without the web stop preview and playback unless the editor is
        // open.
        val p = pestana
        if (p == Pestana.ESCUCHAR)
            web.evaluateJavascript("if(typeof show==='function'){" +
                " if(S.view==='editor'){persist();AE.pause();}" +
                " if(S.view!=='explorar') show('explorar'); }", null)
        else if (p == Pestana.LIBRETA)
            web.evaluateJavascript("if(typeof show==='function'){" +
                " if(S.view!=='editor'&&S.view!=='proyectos') show('proyectos'); }", null)
        else if (verWeb)
            web.evaluateJavascript("if(typeof show==='function'){" +
                " if(S.view==='editor'){persist();AE.pause();}" +
                " if(S.view!=='ajustes') show('ajustes'); }", null)
        else
            // Con la web tapada, se apaga lo que suene fuera del editor.
            web.evaluateJavascript("if(typeof AE!=='undefined'&&S.view!=='editor'){" +
                " try{AE.clearPreview(); if(AE.playing) AE.fadeStop();}catch(e){} }",
                null)
    }

    /** Cambia el skin en la web y en las vistas nativas. */
    internal fun escogerSkin(id: String) {
        // The page gets the skin first, then the native views through Tema.poner.
        web.evaluateJavascript(
            "if(typeof setSkin==='function'){setSkin('" + id + "');}", null)
        Tema.poner(id)
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            i.getStringExtra("area")?.let { n ->
                Area.entries.find { it.name.equals(n, true) || it.titulo.equals(n, true) }?.let {
                    VistaSampler.setArea(it); sampler?.irA(it)
                }
            }
            i.getStringExtra("skin")?.let { Tema.poner(it) }
            i.getStringExtra("tab")?.let { t ->
                Pestana.entries.find { it.name.equals(t, true) || it.titulo.equals(t, true) }
                    ?.let { ir(it) }
            }
        }
        // El token de Google llega como extra o como parámetro del enlace.
        val idt = i.getStringExtra("idt") ?: i.data?.getQueryParameter("idt") ?: return
        // The token goes in now if the page is loaded; otherwise it waits in tokenPendiente, where
        // a newer token replaces an older one.
        if (cargo) entrarConToken(idt) else tokenPendiente = idt
    }

    /** Entra en la web con el token de Google, esperando a que Cloud esté listo. */
    internal fun entrarConToken(idt: String) {
        // Cleared first, so a parked token is used at most once.
        tokenPendiente = null
        // Polls up to 50 times at 200 ms, about 10 s in all, for Cloud.ready; the token is
        // inserted with JSONObject.quote.
        val js = """
            (async function(t){
              for(let i=0;i<50&&!(window.Cloud&&Cloud.ready);i++) await new Promise(r=>setTimeout(r,200));
              if(!(window.Cloud&&Cloud.ready)){ toast('No connection to sign in'); return; }
              const A=Cloud.sdk.A;
              try{ await A.signInWithCredential(Cloud.auth, A.GoogleAuthProvider.credential(t)); toast('Signed in'); }
              catch(e){ Cloud.err=Cloud.msg(e); toast(Cloud.err); Cloud.paint(); }
            })(${JSONObject.quote(idt)});
        """.trimIndent()
        web.evaluateJavascript(js, null)
    }

    // Abre la página de entrada en una pestaña personalizada o, si no se puede, afuera.
    private fun abrirEntrar() {
        val u = Uri.parse(getSharedPreferences("ump", MODE_PRIVATE).getString("entrarUrl", null)
            ?: "https://cdn.example/UMP/entrar.html")
        try {
            // Custom tabs can fail when no browser supports them; afuera then tries a plain view
            // intent and shows a toast if that fails too.
            CustomTabsIntent.Builder().build().launchUrl(this, u)
        } catch (e: Throwable) {
            afuera(u)
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Paired with restoreState in onCreate.
        web.saveState(out)
    }

    override fun onDestroy() {
        // Removed before super so that a theme change cannot call armar on a destroyed activity.
        Tema.alCambiar.remove(alTema)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        if (Sampler.abierto) Sampler.guardar()
        // Stores the editor's state while the activity is paused; the try and typeof checks make
        // it a no-op before the page loads.
        web.evaluateJavascript("try{if(typeof S!=='undefined'&&S.view==='editor')persist();}catch(e){}", null)
    }

    // Carga la copia local de la web (semilla.html) cuando la remota no llegó.
    internal fun abrirSemilla() {
        // Without the asset, the method returns and cargo stays false.
        val html = try {
            assets.open("semilla.html").bufferedReader().readText()
        } catch (e: Throwable) {
            null
        } ?: return
        // Set before loading, so meterBeat and the fallback timer treat the local copy as the
        // loaded page.
        cargo = true
        // The remote page's address is used as base URL, so relative links resolve and the page
        // runs under the same origin.
        web.loadDataWithBaseURL("https://cdn.example/UMP/index.html", html, "text/html", "utf-8", null)
    }

    internal fun afuera(u: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, u))
        } catch (e: Throwable) {
            // Shown when no app can handle the URI.
            Toast.makeText(this, "No pude abrir $u", Toast.LENGTH_SHORT).show()
        }
    }

    // Interfaz que la web ve como UMPAndroid.
    private inner class Puerta {

        @JavascriptInterface
        fun skin(id: String) {
            Tema.poner(id)
        }

        @JavascriptInterface
        fun archivoBeat(i: Int): String =
            beatArchivos.getOrNull(i)?.let { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) } ?: ""

        @JavascriptInterface
        fun beatListo(err: String) {
            // Runs on the UI thread like meterBeat; the callback and the file list are cleared
            // before it is invoked, and an empty message means success, passed on as null.
            runOnUiThread {
                val f = alMeterBeat
                alMeterBeat = null
                beatArchivos = emptyList()
                f?.invoke(err.ifEmpty { null })
            }
        }

        @JavascriptInterface
        fun entrarGoogle() {
            // Called from the bridge thread, so opening the page is posted to the UI thread.
            runOnUiThread { abrirEntrar() }
        }

        @JavascriptInterface
        fun compartir(json: String) {
            runOnUiThread {
                // Invalid JSON becomes an empty object; for example {"title":"A","url":"u"} shares
                // "A\n\nu" with blank fields skipped.
                val d = try { JSONObject(json) } catch (e: Throwable) { JSONObject() }
                val texto = listOf(d.optString("title"), d.optString("text"), d.optString("url"))
                    .filter { it.isNotBlank() }
                    .joinToString("\n\n")
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto), null))
            }
        }

        // Guarda en caché un archivo que bajó la web y lo ofrece para compartir.
        @JavascriptInterface
        fun guardar(nombre: String, tipo: String, b64: String) {
            // Slashes and backslashes in the name become underscores, so "a/b.json" is written as
            // "a_b.json" inside the exportar folder.
            val dir = File(cacheDir, "exportar").apply { mkdirs() }
            val f = File(dir, nombre.replace(Regex("[/\\\\]"), "_"))
            f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.archivos", f)
            runOnUiThread {
                val i = Intent(Intent.ACTION_SEND).setType(tipo)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(i, nombre))
            }
        }
    }
}
