/*
 * Renders the current sampler project to 16-bit WAV files in a cache folder and hands them off,
 * either to the system share sheet or into UMP's notebook. abrirExportar renders each section loop
 * plus the full-song renders on one background thread, and can make per-channel stems and a .zip
 * on a second thread when asked. abrirNotebook renders one WAV per section and sends them through
 * MainActivity.meterBeat, with sharing as the fallback. In both screens the state lives in local
 * vars read by a pintar closure that rebuilds the whole column. Workers change that state only
 * inside Sampler.main.post, and the cerrado flag stops repainting once the sheet is closed.
 */
package com.lorvilix.ump

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.core.content.FileProvider
import java.io.File

// MARK: - Exportar
// Un proyecto a WAV: cada sección como loop, la canción completa y los stems por canal.

/** Carpeta limpia dentro de la caché para un export. */
private fun carpetaExport(ctx: Context, sub: String): File =
    File(File(ctx.cacheDir, "exportar"), Exportar.limpio(sub)).apply {
        // Wipes what a previous export with the same name left behind, so the lists never pick up
        // old WAVs. mkdirs also creates the parent "exportar" folder.
        deleteRecursively()
        mkdirs()
    }

/** Comparte los archivos por el selector del sistema. */
fun compartir(ctx: Context, fs: List<File>, titulo: String) {
    // With no files, no chooser opens, so there is never an intent with an empty stream.
    if (fs.isEmpty()) return
    // The authority has to match a FileProvider declared with it, and each file must sit under one
    // of its configured paths, or getUriForFile throws. The list is wrapped in an ArrayList
    // because putParcelableArrayListExtra needs one.
    val seguros = ArrayList(fs.map { FileProvider.getUriForFile(ctx, "${ctx.packageName}.archivos", it) })
    val tipo = when {
        fs.all { it.extension == "wav" } -> "audio/wav"
        fs.size == 1 && fs[0].extension == "zip" -> "application/zip"
        else -> "*/*"
    }
    // A single file goes as one Uri with ACTION_SEND. Two or more need ACTION_SEND_MULTIPLE with
    // the list.
    val intent = if (seguros.size == 1) {
        Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, seguros[0])
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, seguros)
    }
    intent.type = tipo
    // Lets the receiving app open the content URIs without having any access of its own to the
    // cache folder.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ctx.startActivity(Intent.createChooser(intent, titulo))
}

/** BPM sin decimales si es entero, si no con uno. */
private fun bpmTxt(b: Double): String =
    if (b % 1.0 == 0.0) b.toInt().toString() else "%.1f".format(b)

/**
 * Opens the export sheet, starts rendering right away and repaints when the render finishes or
 * fails.
 */
fun abrirExportar(ctx: Context) {
    val k = Tema.actual
    val p = Sampler.proyecto
    // Example: a project "Noche" at 92.5 gives "Noche · 92.5 BPM", and at 90.0 gives "Noche · 90
    // BPM". This string names the folders and the "Everything" share.
    val nombreBeat = "${p.nombre} · ${bpmTxt(p.bpm)} BPM"
    // Set when the screen is dismissed (see pantalla below). Every posted result checks it before
    // painting.
    var cerrado = false

    val col = columna(LinearLayout(ctx), 10)
    col.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 24))
    // Ordered with the loops first and the whole-song renders after them (see the post at the
    // end).
    var archivos: List<File> = emptyList()      // WAV de los loops y de la canción completa
    var trabajando = true
    var falla: String? = null
    // Stems: {sección → sus WAV}, hechos a pedido en otro hilo.
    var stems: List<Pair<String, List<File>>> = emptyList()
    var zipStems: File? = null
    var haciendoStems = false
    // Holds the last (i, n) pair the stems progress callback reported.
    var avance = 0 to 0                          // (canal actual, canales a sacar)
    var fallaStems: String? = null
    /** Verdadero para los renders de la canción entera (completa y según la cadena). */
    fun esCancionEntera(f: File) = f.name.contains("· Completa ·") || f.name.contains("· Cadena ·")

    // lateinit because sacarStems calls pintar and pintar's rows call sacarStems. It is assigned
    // before the first call.
    lateinit var pintar: () -> Unit

    /** Saca un WAV por canal de cada sección y un .zip con todos, en otro hilo. */
    fun sacarStems() {
        // Runs on the main thread and paints first, so the spinner replaces the button before the
        // thread starts.
        haciendoStems = true; fallaStems = null; avance = 0 to 0; pintar()
        // Reads Sampler.proyecto again at tap time instead of reusing p.
        val pr = Sampler.proyecto
        Thread {
            try {
                // Clears the stems from any earlier run for the same beat name.
                val raiz = carpetaExport(ctx, "Stems · $nombreBeat")
                // A linked map keeps the sections in the order the file callback first reports
                // them, which is the order the rows are shown in.
                val porSeccion = linkedMapOf<String, MutableList<File>>()
                // Progress is posted to the main thread. Once the sheet is closed, updates are
                // dropped instead of painted.
                Exportar.stems(pr, true, { i, n -> Sampler.main.post { if (!cerrado) { avance = i to n; pintar() } } },
                    { seccion, canal, s ->
                        // raíz/<sección>/<canal>.wav: los canales de cada sección juntos.
                        val dir = File(raiz, Exportar.limpio(seccion)).apply { mkdirs() }
                        // The ".wav" is added before Exportar.limpio runs, so the whole file name
                        // goes through it.
                        val f = File(dir, Exportar.limpio("$canal.wav"))
                        // Written as 16-bit at Motor.sr, the same format as the loops.
                        Wav.escribir(f, s.l, s.r, Motor.sr, 16)
                        // Groups each channel file under its section, creating the list on that
                        // section's first file.
                        porSeccion.getOrPut(seccion) { mutableListOf() }.add(f)
                    })
                // The .zip sits next to the stems folder with the folder's name plus ".zip".
                val z = File(raiz.parentFile, "${raiz.name}.zip")
                // A zip failure does not discard the stems. The zip (partial or from an earlier
                // export) is deleted, so zipStems stays null and the .zip row is simply not shown.
                runCatching { Exportar.zip(raiz, z) }.onFailure { z.delete() }
                // Posted only after the zip attempt, so the rows and the .zip row appear together.
                Sampler.main.post {
                    haciendoStems = false
                    // An empty map means the file callback never ran, so nothing was written.
                    if (porSeccion.isEmpty()) fallaStems = "No stems came out: no pad with a sound plays in the sections."
                    else {
                        stems = porSeccion.map { it.key to it.value }
                        // Shows the zip only if the file survived, because a failed zip is deleted
                        // above.
                        zipStems = z.takeIf { it.exists() }
                    }
                    if (!cerrado) pintar()
                }
            } catch (e: Throwable) {
                // As with the progress posts, state is changed only on the main thread.
                Sampler.main.post {
                    haciendoStems = false
                    fallaStems = "Couldn't make the stems: ${e.message}"
                    if (!cerrado) pintar()
                }
            }
        }.start()
    }

    // Rebuilds everything from the current state. The when gives this priority: rendering first,
    // then the error, then the empty hint, then the lists.
    pintar = {
        col.removeAllViews()
        when {
            trabajando -> col.addView(exportarCargando(ctx, k, "Rendering the song and the loops…"))
            falla != null -> col.addView(texto(ctx, falla!!, 14f, Color.rgb(255, 69, 58)).apply { isSingleLine = false })
            archivos.isEmpty() -> col.addView(texto(ctx, "There are no hits in any section yet. Record a pattern and come back here.", 14f, k.tenue)
                .apply { isSingleLine = false })
            else -> {
                // Finds the two whole-song renders by the section piece in their file names.
                // Labels and these checks look for " · " pieces, so the separators must survive
                // Exportar.limpio.
                val completa = archivos.find { it.name.contains("· Completa ·") }
                val cadena = archivos.find { it.name.contains("· Cadena ·") }
                // Everything that is not a whole-song render counts as a loop.
                val loops = archivos.filterNot(::esCancionEntera)
                // Canción completa: según la cadena arriba y cada sección dos veces debajo.
                if (completa != null || cadena != null) {
                    col.addView(exportarTitulo(ctx, k, "Full song"))
                    // Shares just that file, with its file name as the chooser title.
                    if (cadena != null) col.addView(exportarFila(ctx, k, "Following the chain", "link") { compartir(ctx, listOf(cadena), cadena.name) },
                        lp(MATCH, WRAP))
                    if (completa != null) col.addView(exportarFila(ctx, k, "All sections (2 times each)", "music.note") {
                        compartir(ctx, listOf(completa), completa.name)
                    }, lp(MATCH, WRAP))
                    col.addView(exportarPie(ctx, k,
                        if (cadena != null) "«Following the chain»: the patterns in the order and times you put them in the chain, the way you play it live. «All sections»: each section twice, in order. Both with 2 seconds of tail."
                        else "Each section twice, in order, with 2 seconds of tail. If you build a chain in Patterns, the song following the chain shows up here too."))
                }

                col.addView(exportarTitulo(ctx, k, "Loops by section"))
                for (f in loops) {
                    col.addView(exportarFila(ctx, k, exportarEtiqueta(f), "repeat") { compartir(ctx, listOf(f), f.name) },
                        lp(MATCH, WRAP))
                }
                // A row for sharing all loops at once appears only when there are two or more.
                if (loops.size > 1) col.addView(exportarFila(ctx, k, "All the loops (${loops.size})", "square.stack") {
                    compartir(ctx, loops, "Loops")
                }, lp(MATCH, WRAP))
                col.addView(exportarPie(ctx, k, "48 kHz WAV. Each section lasts exactly its bars and the tail at the end comes in at the start, so the loop doesn't jump. The effects that are on are included."))

                // Stems: uno por canal de cada sección, hechos a pedido.
                col.addView(exportarTitulo(ctx, k, "Stems (each channel, to mix elsewhere)"))
                // Shows one of three states: a stems render in progress, no stems yet (possibly
                // after a failure), or the finished stems.
                when {
                    haciendoStems -> col.addView(exportarCargando(ctx, k,
                        if (avance.second > 0) "Making the stems… channel ${minOf(avance.first + 1, avance.second)} of ${avance.second}" else "Making the stems…"))
                    // A failure also ends here, since stems is left empty. The error shows above a
                    // button that reads "Try again".
                    stems.isEmpty() -> {
                        fallaStems?.let { col.addView(texto(ctx, it, 14f, Color.rgb(255, 69, 58)).apply { isSingleLine = false }) }
                        col.addView(fila(LinearLayout(ctx), 10).apply {
                            setPadding(dp(ctx, 12), dp(ctx, 11), dp(ctx, 12), dp(ctx, 11))
                            background = caja(k.panel, 10f, ctx)
                            addView(icono(ctx, "slider.vertical.3", k.acento, 16))
                            addView(texto(ctx, if (fallaStems != null) "Try again" else "Make the stems", 15f, k.acento, Typeface.BOLD))
                            // A tap repaints right away (see sacarStems), which removes this
                            // button, so it can't start a second render.
                            alApretar { sacarStems() }
                        }, lp(MATCH, WRAP))
                    }
                    else -> {
                        // The .zip row is skipped when zipping failed.
                        zipStems?.let { z ->
                            col.addView(exportarFila(ctx, k, "All the stems (.zip, a folder per section)", "folder") {
                                compartir(ctx, listOf(z), z.name)
                            }, lp(MATCH, WRAP))
                        }
                        for ((seccion, fs) in stems) {
                            // The keys "Cadena" and "Completa" are the section names of the
                            // whole-song renders. They get readable labels and their own icons.
                            val tag = when (seccion) { "Cadena" -> "Following the chain"; "Completa" -> "Full song"; else -> seccion }
                            col.addView(exportarFila(ctx, k, tag,
                                when (seccion) { "Completa" -> "music.note"; "Cadena" -> "link"; else -> "repeat" },
                                "${fs.size} stem${if (fs.size == 1) "" else "s"}") { compartir(ctx, fs, "$tag stems") },
                                lp(MATCH, WRAP))
                        }
                    }
                }
                // The footer describes the stems, which are not part of "Everything" below.
                col.addView(exportarPie(ctx, k, "A WAV per channel of each section and of the full song: each pad, or the whole group if the group has effects. They carry their mixer volume and their effects, but not the Output's, so you finish the mix in your DAW. They all start at the same point: drop them together at bar 1."))

                // Un solo gesto: todo junto.
                col.addView(fila(LinearLayout(ctx), 10).apply {
                    setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
                    background = caja(k.panel, 10f, ctx)
                    // The count covers the loops and the full-song renders only, with no stems.
                    addView(texto(ctx, "Everything (${archivos.size})", 16f, k.acento, Typeface.BOLD), lp(0, WRAP, 1f))
                    alApretar { compartir(ctx, archivos, nombreBeat) }
                }, lp(MATCH, WRAP))
            }
        }
    }
    // The first paint always shows the rendering spinner, since trabajando starts out true.
    pintar()

    // Layout: cabecera fija + lista scrolleable (el resto de la hoja).
    val raiz = columna(LinearLayout(ctx))
    raiz.addView(fila(LinearLayout(ctx), 10).apply {
        setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 8))
        addView(texto(ctx, "Export", 20f, k.tinta, Typeface.BOLD), lp(0, WRAP, 1f))
    })
    // A height of 0 with weight 1 makes the list take the space left under the fixed header.
    raiz.addView(ScrollView(ctx).apply { addView(col) }, lp(MATCH, 0, 1f))
    // The dismiss callback is the only place cerrado becomes true.
    val d = pantalla(ctx, raiz) { cerrado = true }
    (raiz.getChildAt(0) as LinearLayout).addView(texto(ctx, "Done", 16f, k.acento, Typeface.BOLD).apply {
        alApretar { d.dismiss() }
    })

    // Saves the project before rendering.
    Sampler.guardar()   // guarda el proyecto antes de renderizar
    Thread {
        try {
            val dir = carpetaExport(ctx, "Loops · $nombreBeat")
            val salida = ArrayList<File>()
            // The callback runs once for each rendered section and writes it straight to disk.
            Exportar.secciones(p, true) { s ->
                // Nombre del beat, sección y BPM en el archivo.
                val f = File(dir, Exportar.limpio("${p.nombre} · ${s.nombre} · ${bpmTxt(p.bpm)} BPM.wav"))
                Wav.escribir(f, s.l, s.r, Motor.sr, 16)
                salida.add(f)
            }
            Sampler.main.post {
                // Reorders the files so the loops come before the whole-song renders, keeping the
                // render order within each group.
                archivos = salida.filterNot(::esCancionEntera) + salida.filter(::esCancionEntera)
                trabajando = false
                if (!cerrado) pintar()
            }
        } catch (e: Throwable) {
            // On failure, the error replaces the spinner, and archivos stays empty.
            Sampler.main.post { falla = "Couldn't export: ${e.message}"; trabajando = false; if (!cerrado) pintar() }
        }
    }.start()
}

/**
 * Section headers are upper-cased, small and dimmed.
 */
private fun exportarTitulo(ctx: Context, k: Skin, t: String) =
    texto(ctx, t.uppercase(), 11f, k.tenue, Typeface.BOLD)

private fun exportarPie(ctx: Context, k: Skin, t: String) =
    texto(ctx, t, 12f, k.tenue).apply { isSingleLine = false }

/**
 * The whole row is tappable. The small right-hand text appears only when derecha is not empty, for
 * example "3 stems".
 */
private fun exportarFila(ctx: Context, k: Skin, t: String, ic: String, derecha: String = "", f: () -> Unit) =
    fila(LinearLayout(ctx), 10).apply {
        setPadding(dp(ctx, 12), dp(ctx, 11), dp(ctx, 12), dp(ctx, 11))
        background = caja(k.panel, 10f, ctx)
        addView(icono(ctx, ic, k.tinta, 16))
        addView(texto(ctx, t, 15f, k.tinta), lp(0, WRAP, 1f))
        if (derecha.isNotEmpty()) addView(texto(ctx, derecha, 12f, k.tenue))
        // The download icon turned 180° serves as the share arrow.
        addView(icono(ctx, "square.and.arrow.down", k.acento, 16).apply { rotation = 180f })
        alApretar { f() }
    }

/**
 * An indeterminate spinner beside a status line.
 */
private fun exportarCargando(ctx: Context, k: Skin, t: String) =
    fila(LinearLayout(ctx), 10).apply {
        addView(ProgressBar(ctx).apply { isIndeterminate = true }, lp(dp(ctx, 22), dp(ctx, 22)))
        addView(texto(ctx, t, 14f, k.tinta))
    }

/** Etiqueta legible del loop a partir del nombre de archivo del render. */
private fun exportarEtiqueta(f: File): String =
    f.nameWithoutExtension.split(" · ").let { if (it.size >= 2) it[1] else f.nameWithoutExtension }

// MARK: - Hacia UMP
/** Rol de sección UMP a partir del nombre del sampler: la base de la etiqueta,
 *  en inglés o español, sin guiones ni espacios, en minúscula. */
fun seccionUMP(nombre: String): String = when (Sampler.baseSeccion(nombre)
    .lowercase().replace("-", "").replace(" ", "")) {
    "verse", "verso" -> "verso"
    "prechorus", "prehook", "precoro" -> "precoro"
    "chorus", "coro", "hook" -> "coro"
    "bridge", "puente" -> "puente"
    "intro" -> "intro"
    "outro" -> "outro"
    "completa", "full" -> "completa"
    else -> ""   // desconocida: sin sección
}

/** Manda el beat al cuaderno de UMP: cada sección va como su WAV, con la
 *  sección en el nombre. Si no, los WAV se comparten a mano. */
fun abrirNotebook(ctx: Context) {
    val k = Tema.actual
    val p = Sampler.proyecto
    // Null when the context is not MainActivity. meter then does nothing, and the help text falls
    // back to sharing.
    val act = ctx as? MainActivity

    val col = columna(LinearLayout(ctx), 10)
    // Each file is named after its section alone, for example "Coro.wav".
    var archivos: List<File> = emptyList()      // WAV etiquetados por sección
    var trabajando = true
    var falla: String? = null
    // True while a send is in progress. The buttons ignore taps during that time.
    var metiendo = false
    var cerrado = false
    lateinit var pintar: () -> Unit
    // lateinit because meter dismisses the sheet, which is created after pintar is defined.
    lateinit var dlg: Dialog

    /** Manda los WAV a la sesión del cuaderno. */
    fun meter(act: MainActivity?, cancion: Boolean) {
        act ?: return
        metiendo = true; pintar()
        // Each entry is (file, UMP role, section name). The role comes from seccionUMP, so a
        // section whose base is "Hook" goes as "coro", and an unknown one goes as "".
        val lista = archivos.map { f ->
            Triple(f, seccionUMP(f.nameWithoutExtension), f.nameWithoutExtension)
        }
        // A null error means success: the sheet closes and the app goes to LIBRETA for a song or
        // ESCUCHAR otherwise. An error message is shown and repainted.
        act.meterBeat(p.nombre, p.bpm, lista, cancion) { err ->
            metiendo = false
            if (err == null) { dlg.dismiss(); act.irA(if (cancion) "LIBRETA" else "ESCUCHAR") }
            else { falla = err; if (!cerrado) pintar() }
        }
    }

    /** Botón deshabilitable: tocable solo cuando no está mandando. */
    fun boton(t: String, ic: String, fuerte: Boolean, f: () -> Unit) =
        fila(LinearLayout(ctx), 10).apply {
            setPadding(dp(ctx, 12), dp(ctx, 11), dp(ctx, 12), dp(ctx, 11))
            background = caja(k.fondo, 10f, ctx)
            addView(icono(ctx, ic, k.acento, 16))
            addView(texto(ctx, t, 15f, k.acento, if (fuerte) Typeface.BOLD else Typeface.NORMAL),
                lp(0, WRAP, 1f))
            // Blocks repeat sends while one is pending.
            alApretar { if (!metiendo) f() }
        }

    pintar = {
        col.removeAllViews()
        when {
            trabajando -> col.addView(fila(LinearLayout(ctx), 10).apply {
                addView(ProgressBar(ctx).apply { isIndeterminate = true },
                    lp(dp(ctx, 22), dp(ctx, 22)))
                addView(texto(ctx, "Getting the sections ready…", 14f, k.tinta))
            })
            // A failure with no files also lands in the else branch, which then shows only the
            // error.
            archivos.isEmpty() && falla == null ->
                col.addView(texto(ctx, "Nothing is recorded in the sections yet. Record a pattern (red button) and come back here.", 14f, k.tenue)
                    .apply { isSingleLine = false })
            else -> {
                falla?.let { col.addView(texto(ctx, it, 14f, Color.rgb(255, 69, 58)).apply { isSingleLine = false }) }
                if (archivos.isNotEmpty()) {
                    // Acción principal: empezar una canción con el beat.
                    col.addView(boton("Start a song with this beat", "doc.text", true) { meter(act, true) },
                        lp(MATCH, WRAP))
                    // Secundaria: mandarlo a Escuchar › Mías.
                    col.addView(boton("Put it in Listen › Mine", "play.circle", false) { meter(act, false) },
                        lp(MATCH, WRAP))
                    if (metiendo) col.addView(texto(ctx, "Putting it in UMP…", 13f, k.tenue))
                    // When there is no activity, the code treats UMP as not loaded.
                    col.addView(texto(ctx,
                            if (act?.webLista == true) "If you'd sent it before, this version replaces it."
                            else "UMP didn't load (internet?). You can share the files below.",
                            12f, k.tenue).apply { isSingleLine = false })
                    // Lista de los archivos listos.
                    col.addView(texto(ctx, "READY · ${bpmTxt(p.bpm)} BPM", 11f, k.tenue, Typeface.BOLD))
                    for (f in archivos) col.addView(fila(LinearLayout(ctx), 10).apply {
                        // Only the file named exactly "Completa" gets the song icon. All other
                        // files are treated as loops.
                        addView(icono(ctx, if (f.nameWithoutExtension == "Completa") "music.note" else "repeat",
                            k.tinta, 14))
                        addView(texto(ctx, f.nameWithoutExtension, 14f, k.tinta))
                    })
                    // Plan B: los archivos por la hoja de compartir.
                    col.addView(boton("Share or save the files", "square.and.arrow.down", false) {
                        // The share title is the project name.
                        compartir(ctx, archivos, p.nombre)
                    }, lp(MATCH, WRAP))
                    col.addView(texto(ctx, "BY HAND, ON ANOTHER DEVICE", 11f, k.tenue, Typeface.BOLD))
                    col.addView(texto(ctx,
                            "1. Open UMP in the browser and tap + My track.\n" +
                            "2. Title: ${p.nombre} · BPM: ${bpmTxt(p.bpm)}.\n" +
                            "3. Add file(s) and pick all the ones you shared from here.\n" +
                            "4. Each file lands in its own section (Verse, Hook…). Save.\n" +
                            "When you write, the «Hook:» marker jumps to the hook loop, same as any track.",
                            13f, k.tinta).apply { isSingleLine = false })
                }
            }
        }
    }
    pintar()

    val scroll = ScrollView(ctx).apply { addView(col) }
    dlg = hoja(ctx, "Send to Notebook", scroll, null) { }
    // Marks the sheet as closed, so later posts only update state and do not repaint.
    dlg.setOnDismissListener { cerrado = true }

    // Saves the project before rendering.
    Sampler.guardar()   // guarda el proyecto antes de renderizar
    Thread {
        try {
            val dir = carpetaExport(ctx, "Para UMP · ${p.nombre}")
            val salida = ArrayList<File>()
            // Named by section only, because seccionUMP later reads the role back from the file
            // name.
            Exportar.secciones(p, false) { s ->
                // El nombre del archivo es el de la sección (seccionUMP lo lee).
                val f = File(dir, Exportar.limpio(s.nombre) + ".wav")
                Wav.escribir(f, s.l, s.r, Motor.sr, 16)
                salida.add(f)
            }
            // Keeps the render order. Unlike the export sheet, these files are not reordered.
            Sampler.main.post { archivos = salida; trabajando = false; if (!cerrado) pintar() }
        } catch (e: Throwable) {
            // On failure, the error is shown, and any files already rendered are not listed.
            Sampler.main.post { falla = "Couldn't export: ${e.message}"; trabajando = false; if (!cerrado) pintar() }
        }
    }.start()
}
