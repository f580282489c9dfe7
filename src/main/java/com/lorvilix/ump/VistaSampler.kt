package com.lorvilix.ump

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * La pantalla del Sampler: arriba el nombre del beat (con su menú), el tempo y el diapasón; la
 * fila de transporte, que queda en todas las áreas; el selector de áreas y, debajo, el área.
 * Se repinta cuando el sampler avisa (Sampler.alCambiar) y mueve el cabezal mientras suena.
 */
class VistaSampler(ctx: Context) : LinearLayout(ctx) {

    private val k = Tema.actual
    private val s = Sampler
    private val arriba = LinearLayout(ctx).fila(8)
    private val transporte = LinearLayout(ctx).fila(6)
    private val selector = FrameLayout(ctx)
    private val cuerpo = FrameLayout(ctx)
    private var vista: View? = null
    private val repintar: () -> Unit = { if (dedo) pendiente = true else pintar() }
    private val alCabezal: (Double) -> Unit = { (vista as? AreaSecuencia)?.cabezal(it) }
    // Con un dedo en pantalla el repintado espera a que se levante, para no quitar la vista
    // que se está arrastrando.
    private var dedo = false
    private var pendiente = false

    init {
        s.abrir(ctx)
        columna(8)
        setBackgroundColor(k.fondo)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        addView(arriba, lp(MATCH, WRAP))
        addView(transporte, lp(MATCH, dp(36)))
        addView(selector, lp(MATCH, dp(34)))
        addView(cuerpo, lp(MATCH, 0, 1f))
        irA(area)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        s.alCambiar = repintar
        s.oyentesCabezal.add(alCabezal)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (s.alCambiar === repintar) s.alCambiar = null
        s.oyentesCabezal.remove(alCabezal)
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        dedo = e.actionMasked != MotionEvent.ACTION_UP && e.actionMasked != MotionEvent.ACTION_CANCEL
        val r = super.dispatchTouchEvent(e)
        // Si nadie tomó el toque no llegará su final.
        if (!r && e.actionMasked == MotionEvent.ACTION_DOWN) dedo = false
        if (!dedo && pendiente) { pendiente = false; pintar() }
        return r
    }

    /** Muestra un área. Patrones y Mixer se alcanzan desde Pads; el Mixer es su pantalla. */
    fun irA(a: Area) {
        setArea(a)
        cuerpo.removeAllViews()
        val v = when (a) {
            Area.PADS -> AreaPads(context)
            Area.SECUENCIA -> AreaSecuencia(context) { abrirEditorNotas(context, it) }
            Area.TECLAS -> AreaTeclas(context)
            Area.SAMPLE -> AreaSample(context, ::importar)
            Area.PATRONES -> AreaPatrones(context)
            Area.MIXER -> LinearLayout(context).columna(10).apply {
                setPadding(0, dp(16), 0, 0)
                addView(etiqueta(context, "Mixer", "slider.vertical.3") { abrirMixer(context) }, lp(WRAP, dp(36)))
            }
        }
        vista = v
        // El área Sample es más alta que la pantalla: se desplaza en vertical.
        cuerpo.addView(if (v is AreaSample) ScrollView(context).apply { addView(v) } else v,
            FrameLayout.LayoutParams(MATCH, MATCH))
        pintarArriba()
        if (a == Area.MIXER) abrirMixer(context)
    }

    /** Repinta la cabecera y el área que se ve. */
    fun pintar() {
        pintarArriba()
        when (val v = vista) {
            is AreaPads -> v.pintar()
            is AreaSecuencia -> v.pintar()
            is AreaTeclas -> v.pintar()
            is AreaSample -> v.pintar()
            is AreaPatrones -> v.pintar()
        }
    }

    // ── Cabecera: beat, tempo, diapasón; transporte; selector de áreas ──

    private fun pintarArriba() {
        val p = s.proyecto
        arriba.removeAllViews()
        // El nombre del beat abre su menú; debajo, la tonalidad si se anotó.
        val beat = LinearLayout(context).columna(2).apply {
            addView(LinearLayout(context).fila(4).apply {
                addView(texto(context, p.nombre, 17f, k.tinta, Typeface.BOLD).apply { ellipsize = TextUtils.TruncateAt.END }, lp(0, WRAP, 1f))
                addView(icono(context, "chevron.down", k.tenue, 12))
            }, lp(MATCH, WRAP))
            if (p.tono.isNotEmpty()) addView(texto(context, p.tono, 12f, k.tenue))
            alApretar { menuBeat(this) }
        }
        arriba.addView(beat, lp(0, WRAP, 1f))
        // Tempo: − y + de a uno; tocar el número lo deja escribir.
        arriba.addView(boton("minus", "Tempo down", palabra = "−") { s.ponerTempo(s.proyecto.bpm - 1) }, lp(WRAP, dp(32)))
        arriba.addView(texto(context, "${bpm(p.bpm)} BPM", 14f, k.tinta, Typeface.BOLD, true).apply {
            gravity = Gravity.CENTER
            alApretar {
                pedirTexto(context, "Tempo (BPM)", bpm(s.proyecto.bpm), numero = true) { t ->
                    t.toDoubleOrNull()?.let { s.ponerTempo(it) }
                }
            }
        })
        arriba.addView(boton("plus", "Tempo up", palabra = "+") { s.ponerTempo(s.proyecto.bpm + 1) }, lp(WRAP, dp(32)))
        arriba.addView(boton("tuningfork", "Tuner") { abrirAfinador(context) }, lp(WRAP, dp(32)))

        transporte.removeAllViews()
        transporte.addView(boton(if (s.tocando) "stop.fill" else "play.fill", "Play", s.tocando, if (s.tocando) "Stop" else "Play") { s.alternarTocar() }, lp(0, MATCH, 1f))
        transporte.addView(boton("record.circle", "REC", s.grabando) { s.alternarGrabar() }, lp(0, MATCH, 1f))
        transporte.addView(boton("metronome", "Metronome", metronomo) {
            metronomo = !metronomo; Motor.metronomo(metronomo); pintarArriba()
        }, lp(0, MATCH, 1f))
        transporte.addView(boton("slider.vertical.3", "FX") { abrirEfectos(context, DestinoFX.Salida) }, lp(0, MATCH, 1f))
        transporte.addView(boton("square.grid.3x3.square", "Patterns", area == Area.PATRONES) { irA(Area.PATRONES) }, lp(0, MATCH, 1f))

        // Las áreas del menú; Patrones y Mixer no marcan ninguna.
        val menuAreas = Area.entries.filter { it.enMenu }
        selector.removeAllViews()
        selector.addView(segmentado(context, menuAreas.map { it.titulo }, menuAreas.indexOf(area)) { irA(menuAreas[it]) })
    }

    /** Botón con ícono y su palabra (los íconos son marcas sin dibujo); [on] lo pinta con el acento. */
    private fun boton(ic: String, nombre: String, on: Boolean = false, palabra: String = nombre, f: () -> Unit) =
        LinearLayout(context).fila(4).apply {
            gravity = Gravity.CENTER
            setPadding(dp(8), 0, dp(8), 0)
            background = if (on) caja(k.acento, 9f, context) else conRelieve(caja(k.panel, 9f, context), context, 9f)
            val c = if (on) k.tintaAcento else k.boton
            addView(icono(context, ic, c, 16), lp(dp(16), dp(16)))
            addView(texto(context, palabra, 11f, c, Typeface.BOLD))
            contentDescription = nombre
            alApretar(f)
        }

    private fun bpm(b: Double) = if (b % 1.0 == 0.0) b.toInt().toString() else "%.1f".format(b)

    // ── Menú del beat ──

    private fun menuBeat(v: View) {
        val ctx = context
        menu(v, listOf(
            "My beats" to { abrirMisBeats(ctx) },
            "Save a copy" to { s.guardarCopia() },
            "Send to Notebook" to { abrirNotebook(ctx) },
            "Export" to { abrirExportar(ctx) },
            "New beat" to { s.nuevoBeat() },
            "Rename" to { pedirTexto(ctx, "Rename the beat", s.proyecto.nombre) { s.renombrarBeat(it) } },
            "Beat notes" to { apuntes() },
            "Instructions" to { abrirGuia(ctx) },
            "Delete this beat" to {
                confirmar(ctx, "Delete «${s.proyecto.nombre}»?", "Delete") { s.borrarBeat() }
            },
        ))
    }

    /** Tonalidad y apuntes del beat; se guardan al cerrar. */
    private fun apuntes() {
        val p = s.proyecto
        fun campo(t: String, pista: String) = EditText(context).apply {
            setText(t); hint = pista; setTextColor(k.tinta); setHintTextColor(k.tenue)
        }
        val tono = campo(p.tono, "Key (A minor, F#…)").apply { isSingleLine = true }
        val notas = campo(p.apuntes, "Notes").apply { minLines = 4; gravity = Gravity.TOP }
        val col = LinearLayout(context).columna(8).apply { addView(tono); addView(notas) }
        hoja(context, "Beat notes", col, null) {}.setOnDismissListener {
            p.tono = tono.text.toString().trim()
            p.apuntes = notas.text.toString()
            s.guardar(); s.avisar()
        }
    }

    // ── Importar (lo usa el área Sample) ──

    private fun importar(v: View) {
        val ctx = context
        menu(v, listOf(
            "From Files" to {
                (ctx as MainActivity).escogerAudio { u ->
                    if (!s.importar(ctx, u)) aviso(ctx, "That file doesn't open as audio.")
                }
            },
            "Sounds & packs" to { abrirSonidos(ctx) },
        ))
    }

    // ── Pads: bancos, los 16 pads, el pad elegido y el paso a Patrones y Mixer ──

    private inner class AreaPads(ctx: Context) : LinearLayout(ctx) {
        private val rejilla = Rejilla(ctx)
        private val bancos = FrameLayout(ctx)
        private val panel = LinearLayout(ctx).fila(8)

        init {
            columna(10)
            addView(bancos, lp(MATCH, dp(34)))
            addView(rejilla, lp(MATCH, 0, 1f))
            addView(panel, lp(MATCH, dp(36)))
            addView(LinearLayout(ctx).fila(8).apply {
                addView(etiqueta(ctx, "Patterns", "square.grid.3x3.square") { irA(Area.PATRONES) }, lp(0, MATCH, 1f))
                addView(etiqueta(ctx, "Mixer", "slider.vertical.3") { irA(Area.MIXER) }, lp(0, MATCH, 1f))
            }, lp(MATCH, dp(34)))
            pintar()
        }

        fun pintar() {
            // Bancos A–D; el punto marca los que tienen sonidos.
            bancos.removeAllViews()
            bancos.addView(segmentado(context, (0..3).map { b ->
                "Bank ${Proyecto.LETRAS[b]}" + if ((b * 16 until b * 16 + 16).any { s.pad(it).suena }) " •" else ""
            }, s.banco) { s.banco = it; s.avisar() })
            rejilla.invalidate()

            panel.removeAllViews()
            val q = s.cromatico
            val i = q ?: s.seleccionado
            val pd = s.pad(i)
            panel.addView(View(context).apply {
                background = caja(if (pd.suena) k.pad(pd.color) else k.tenue, 0f, context, capsula = true)
            }, lp(dp(10), dp(10)))
            val nombre = Proyecto.nombrePad(i) + if (pd.nombre.isEmpty()) "" else " · ${pd.nombre}"
            panel.addView(texto(context, if (q != null) "Chromatic · $nombre" else nombre, 14f, k.tinta, Typeface.BOLD)
                .apply { ellipsize = TextUtils.TruncateAt.END }, lp(0, WRAP, 1f))
            if (q != null) {
                panel.addView(etiqueta(context, "Notes", "pianokeys") { abrirEditorNotas(context, q) }, lp(WRAP, MATCH))
                panel.addView(etiqueta(context, "Exit", "xmark") { cromatico(null) }, lp(WRAP, MATCH))
            } else {
                // El botón del teclado pasa a pads cromáticos con el pad elegido.
                if (pd.suena) panel.addView(boton("pianokeys", "Chromatic") { cromatico(i) }, lp(WRAP, MATCH))
                panel.addView(boton("ellipsis", "Pad menu", palabra = "Menu") { menuPad(panel, i) }, lp(WRAP, MATCH))
            }
        }
    }

    /** Prende los pads cromáticos con el pad i (lo deja elegido) o los apaga con null. */
    private fun cromatico(i: Int?) {
        s.cromatico = i
        if (i != null) s.escoger(i) else s.avisar()
    }

    /** Menú del pad: duplicar, copiar, mover y cromático. */
    private fun menuPad(v: View, i: Int) {
        val pd = s.pad(i)
        val libre = (0 until Proyecto.TOTAL_PADS).firstOrNull { !s.pad(it).suena }
        menu(v, listOf(
            "Duplicate to ${libre?.let { Proyecto.nombrePad(it) } ?: "…"}" to
                if (pd.suena && libre != null) ({ copiar(i, libre, false) }) else null,
            "Copy to…" to if (pd.suena) ({ escogerDestino(v, i, false) }) else null,
            "Move to…" to if (pd.suena) ({ escogerDestino(v, i, true) }) else null,
            "Chromatic" to if (pd.suena) ({ cromatico(i) }) else null,
        ))
    }

    /** Destino por banco y pad; si tiene sonido, pide confirmación. */
    private fun escogerDestino(v: View, i: Int, mover: Boolean) {
        menu(v, (0..3).map { b ->
            "Bank ${Proyecto.LETRAS[b]}" to {
                menu(v, (b * 16 until b * 16 + 16).filter { it != i }.map { j ->
                    Proyecto.nombrePad(j) + s.pad(j).let { if (it.suena) " · " + it.nombre.ifEmpty { "sound" } else "" } to {
                        val destino = Proyecto.nombrePad(j)
                        if (!s.pad(j).suena) copiar(i, j, mover)
                        else if (mover) confirmar(context, "$destino already has a sound. The two pads swap places.", "Move") { copiar(i, j, true) }
                        else confirmar(context, "$destino already has a sound. Replace it?", "Replace") { copiar(i, j, false) }
                    }
                })
            }
        })
    }

    /**
     * Copia el pad [i] en [j] con su sample y sus efectos. Al mover, los dos pads se cambian de
     * lugar, y con ellos los golpes grabados y sus efectos.
     */
    private fun copiar(i: Int, j: Int, mover: Boolean) {
        val a = s.pad(i); val b = s.pad(j)
        val ma = s.muestra(i); val mb = s.muestra(j)
        s.ponerMuestra(j, ma)
        s.actualizarPad(a.copia(j))
        if (mover) {
            s.ponerMuestra(i, mb)
            s.actualizarPad(b.copia(i))
            Efectos.moverPad(i, j)
            for (p in s.proyecto.patrones) {
                for (n in p.notas) n.pad = when (n.pad) { i -> j; j -> i; else -> n.pad }
                val mi = p.msPad.remove(i); val mj = p.msPad.remove(j)
                mi?.let { p.msPad[j] = it }; mj?.let { p.msPad[i] = it }
            }
            s.enviarPatron()
        } else Efectos.copiarPad(i, j)
        s.guardar()
        s.avisar()
    }

    /**
     * Los 16 pads del banco en pantalla: arriba 13–16, abajo 1–4. Con máquina se dibuja la
     * carcasa; los pads con sonido van en su color.
     */
    private inner class Rejilla(ctx: Context) : View(ctx) {
        private val pintura = Paint(Paint.ANTI_ALIAS_FLAG)
        private val r = RectF()
        /** dedo → pad que toca (índice absoluto). */
        private val dedos = HashMap<Int, Int>()
        private val mantener = Runnable { cromatico(s.seleccionado) }

        private val gap get() = dp(8).toFloat()
        private val margen get() = if (k.maquina != null) dp(12).toFloat() else 0f
        /** Lado del cuadrado que ocupan los pads y su esquina. */
        private val lado get() = minOf(width, height).toFloat()
        private val x0 get() = (width - lado) / 2
        private val y0 get() = (height - lado) / 2
        private val celda get() = (lado - 2 * margen - 3 * gap) / 4

        /** Índice absoluto del pad en (x, y), o null fuera de los pads. */
        private fun padEn(x: Float, y: Float): Int? {
            val c = ((x - x0 - margen) / (celda + gap)).toInt()
            val f = ((y - y0 - margen) / (celda + gap)).toInt()
            if (x < x0 + margen || y < y0 + margen || c !in 0..3 || f !in 0..3) return null
            return s.banco * 16 + (3 - f) * 4 + c
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    val j = e.actionIndex
                    val i = padEn(e.getX(j), e.getY(j)) ?: return true
                    dedos[e.getPointerId(j)] = i
                    tocar(i)
                    parent.requestDisallowInterceptTouchEvent(true)
                    invalidate()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                    dedos.remove(e.getPointerId(e.actionIndex))?.let { soltar(it) }
                    removeCallbacks(mantener)
                    invalidate()
                }
                MotionEvent.ACTION_CANCEL -> {
                    dedos.values.forEach { soltar(it) }
                    dedos.clear()
                    removeCallbacks(mantener)
                    invalidate()
                }
            }
            return true
        }

        private fun tocar(i: Int) {
            // En cromático cada pad toca el pad elegido, un semitono por lugar (como Keys).
            val q = s.cromatico
            if (q != null) { s.tocarNota(s.proyecto.teclas.base + i % 16 - q % 16); return }
            s.tocarPad(i)
            s.escoger(i)
            // Mantenerlo un segundo lo pasa a cromático (en Gate mantenerlo ya lo toca).
            if (s.pad(i).suena && s.pad(i).modo != ModoPad.GATE) postDelayed(mantener, 1000)
        }

        private fun soltar(i: Int) {
            val q = s.cromatico
            if (q != null) s.soltarNota(s.proyecto.teclas.base + i % 16 - q % 16) else s.soltarPad(i)
        }

        override fun onDraw(c: Canvas) {
            val m = k.maquina
            if (m != null) {
                // La carcasa de la máquina, con su borde y su desgaste.
                r.set(x0, y0, x0 + lado, y0 + lado)
                pintura.color = m.chasis
                c.drawRoundRect(r, dp(14).toFloat(), dp(14).toFloat(), pintura)
                r.inset(dp(3).toFloat(), dp(3).toFloat())
                pintura.color = m.goma
                c.drawRoundRect(r, dp(12).toFloat(), dp(12).toFloat(), pintura)
                rayones(c, r, k.id.hashCode(), m.sombra, 40, 24)
            }
            val q = s.cromatico
            val radio = dp(8).toFloat()
            for (f in 0..3) for (col in 0..3) {
                val n = (3 - f) * 4 + col              // 0..15 dentro del banco
                val i = s.banco * 16 + n
                val pd = s.pad(q ?: i)
                val x = x0 + margen + col * (celda + gap)
                val y = y0 + margen + f * (celda + gap)
                r.set(x, y, x + celda, y + celda)
                // Columnas de pads oscuros (contadas desde 1) en las máquinas que los tienen.
                val oscuro = m?.padsOscuros?.takeIf { col + 1 in it.columnas }
                pintura.color = when {
                    pd.suena -> k.pad(pd.color)
                    oscuro != null -> oscuro.goma
                    else -> m?.padVacio ?: k.panel
                }
                if (i in dedos.values) pintura.color = mezclar(pintura.color, k.tinta, 0.3f)
                c.drawRoundRect(r, radio, radio, pintura)
                if (i == s.seleccionado || (q != null && n == q % 16)) {
                    pintura.style = Paint.Style.STROKE; pintura.strokeWidth = dp(2).toFloat()
                    pintura.color = k.acento
                    c.drawRoundRect(r, radio, radio, pintura)
                    pintura.style = Paint.Style.FILL
                }
                pintura.color = if (pd.suena) k.tintaAcento else oscuro?.tinta ?: m?.keypad ?: k.tenue
                pintura.textAlign = Paint.Align.CENTER
                pintura.typeface = Typeface.DEFAULT_BOLD
                // En cromático, los semitonos; si no, el número como lo lleva la máquina.
                if (q != null) {
                    val st = n - q % 16
                    pintura.textSize = dp(14).toFloat()
                    c.drawText(if (st == 0) "0" else "%+d".format(st), r.centerX(), r.centerY() + dp(5), pintura)
                    continue
                }
                val numero = m?.numero ?: NumeroPad.CHICO
                if (numero == NumeroPad.CENTRO || numero == NumeroPad.PIXEL) {
                    pintura.textSize = celda * 0.3f
                    if (numero == NumeroPad.PIXEL) pintura.typeface = Typeface.MONOSPACE
                    c.drawText("${n + 1}", r.centerX(), r.centerY() + celda * 0.1f, pintura)
                } else if (numero != NumeroPad.NINGUNO) {
                    // CHICO arriba a la izquierda, ESQUINA abajo a la derecha.
                    pintura.textSize = dp(11).toFloat()
                    val esquina = numero == NumeroPad.ESQUINA
                    pintura.textAlign = if (esquina) Paint.Align.RIGHT else Paint.Align.LEFT
                    c.drawText("${n + 1}", if (esquina) r.right - dp(6) else r.left + dp(6),
                        if (esquina) r.bottom - dp(6) else r.top + dp(14), pintura)
                    pintura.textAlign = Paint.Align.CENTER
                }
                if (pd.suena && pd.nombre.isNotEmpty() && numero != NumeroPad.ESQUINA) {
                    pintura.textSize = dp(10).toFloat()
                    pintura.typeface = Typeface.DEFAULT
                    val t = TextUtils.ellipsize(pd.nombre, TextPaint(pintura), celda - dp(8), TextUtils.TruncateAt.END)
                    c.drawText(t.toString(), r.centerX(), r.bottom - dp(6), pintura)
                }
            }
        }
    }

    companion object {
        /** El área que se ve; la lee el hilo MIDI. */
        @Volatile var area = Area.PADS
            private set
        /** El metrónomo empieza apagado. */
        private var metronomo = false

        /** Guarda el área aunque no haya vista, así la próxima pantalla abre en ella. */
        fun setArea(a: Area) {
            area = a
            if (Sampler.abierto) EntradaMIDI.sincronizar()
        }
    }
}
