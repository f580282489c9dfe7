/*
 * Draws one sample's waveform in a zoomable, pannable window and turns touches into edits of its
 * start and end bounds and its marks. The window is the pair escala and desde: desde is the left
 * edge as a fraction of the whole sample, and 1/escala is the window width. Pinch, the buttons
 * from barra, double-tap and pan change that pair and then call recordar, which stores it per
 * index, updates the zoom label and repaints. Bound and mark drags are not applied here. They are
 * reported as fractions through the al* callbacks, and onDraw rereads the pad and the marks from
 * Sampler on every draw.
 */
package com.lorvilix.ump

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// Onda editable con zoom y pan: se arrastran los topes y las marcas, pellizco o +/−
// hacen zoom, "Start"/"End" centran, "All" o doble-tap sobre el fondo vuelven a la vista completa.
class OndaZoom(ctx: Context, private val muestra: Muestra, private val indice: Int) : View(ctx) {
    private val skin: Skin = Tema.actual
    private val sampler = Sampler
    /**
     * Supplies a fraction of the sample that zoom keeps fixed on screen when it lies inside the
     * window.
     */
    var foco: () -> Double = { 0.0 }
    /**
     * Index into the marks list of the mark to highlight, or null for none.
     */
    var activaMarca: () -> Int? = { null }

    /**
     * Each fr is pxToFrac of the finger, a fraction of the whole sample that this view does not
     * clamp.
     */
    var alMoverTope: (esInicio: Boolean, fr: Double) -> Unit = { _, _ -> }
    var alSoltar: () -> Unit = {}
    var alMoverMarca: (idx: Int, fr: Double) -> Unit = { _, _ -> }
    var alTocarMarca: (idx: Int) -> Unit = {}

    private var escala = 1.0
    /**
     * Caps the window at 0.02 s of audio. For example, 2 s gives 100; a clip shorter than 0.02 s
     * gets 1, so it cannot zoom at all.
     */
    private val maxEscala = max(1.0, muestra.segundos / 0.02)
    private var desde = 0.0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var etiquetaZoom: TextView? = null
    private var ultimoToque = 0L

    companion object {
        /**
         * Shared by every instance and keyed by indice, so a new view for the same index reopens
         * at the last zoom and position.
         */
        private val vistas = HashMap<Int, Pair<Double, Double>>()
    }

    // Recuerda el zoom de cada muestra durante la sesión
    init {
        vistas[indice]?.let { (e, d) ->
            escala = e.coerceAtMost(maxEscala)
            desde = acotar(d)
        }
    }

    private val pellizco = ScaleGestureDetector(ctx,
        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(d: ScaleGestureDetector): Boolean {
                // Keeps the fraction under the pinch focus at the same pixel. For example, at
                // width 1000 and focusX 250, norm is 0.25; from escala 1 with scale factor 2, fr
                // is 0.25, ancho becomes 0.5 and desde becomes 0.125.
                val norm = d.focusX / max(1, width)
                val fr = desde + ancho * norm
                escala = (escala * d.scaleFactor).coerceIn(1.0, maxEscala)
                desde = acotar(fr - ancho * norm)
                // Clearing agarre stops a drag that began before the second finger from resuming
                // when the pinch ends.
                recordar(); agarre = 0
                return true
            }
        })

    private val ancho: Double get() = 1.0 / escala

    private fun recordar() {
        vistas[indice] = escala to desde
        etiquetaZoom?.text = textoZoom(); invalidate()
    }

    /**
     * For example, with desde 0.125, ancho 0.5 and width 1000, fraction 0.25 maps to 250 px.
     */
    private fun fracToPx(fr: Double) = ((fr - desde) / ancho * width).toFloat()
    private fun pxToFrac(x: Float) = desde + x / max(1, width) * ancho
    /**
     * A 2% margin on each side keeps handles that sit just past an edge drawn and grabbable.
     */
    private fun visible(fr: Double) = fr >= desde - ancho * 0.02 && fr <= desde + ancho * 1.02
    /**
     * Keeps the window inside the sample. With ancho 0.5, desde stays in 0..0.5.
     */
    private fun acotar(d: Double) = d.coerceIn(0.0, max(0.0, 1.0 - ancho))
    private fun textoZoom(): String = if (escala <= 1.01) "All"
        else "×%.0f · %.2f s".format(escala, muestra.segundos * ancho)

    fun zoom(q: Double) {
        val f = foco()
        // Falls back to the window centre when the focus point is off screen, so the zoom does not
        // jump elsewhere.
        val fr = if (visible(f)) f else desde + ancho / 2
        val norm = (fr - desde) / ancho
        escala = (escala * q).coerceIn(1.0, maxEscala)
        desde = acotar(fr - ancho * norm)
        recordar()
    }

    /**
     * Centres on fr where the limits allow. Near either end the window stops at the boundary
     * instead.
     */
    private fun centrar(fr: Double) { desde = acotar(fr - ancho / 2); recordar() }

    fun barra(): LinearLayout {
        val row = fila(LinearLayout(context), gap = 6)
        row.addView(botonIcono(row, "minus", "Out") { zoom(0.5) }, lp(WRAP, row.dp(30)))
        row.addView(botonIcono(row, "plus", "In") { zoom(2.0) }, lp(WRAP, row.dp(30)))
        etiquetaZoom = texto(row.context, textoZoom(), 12f, skin.tenue, bold = true)
        row.addView(etiquetaZoom, lp(0, WRAP, 1f))
        row.addView(botonTexto(row, "Start") { centrar(sampler.pad(indice).inicio) },
            lp(WRAP, row.dp(30)))
        row.addView(botonTexto(row, "End") { centrar(sampler.pad(indice).fin) },
            lp(WRAP, row.dp(30)))
        row.addView(botonTexto(row, "All") { escala = 1.0; desde = 0.0; recordar() },
            lp(WRAP, row.dp(30)))
        return row
    }

    private fun botonIcono(parent: LinearLayout, ic: String, t: String, f: () -> Unit): LinearLayout =
        fila(LinearLayout(parent.context), 4).apply {
            background = caja(skin.panel, 0f, context, presionable = true)
            addView(icono(context, ic, skin.tinta, 14),
                FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER))
            addView(texto(context, t, 12f, skin.tinta, Typeface.BOLD)); setPadding(dp(8), 0, dp(10), 0)
            alApretar(f)
        }

    private fun botonTexto(parent: LinearLayout, t: String, f: () -> Unit): TextView =
        texto(parent.context, t, 12f, skin.tinta, Typeface.BOLD).apply {
            gravity = Gravity.CENTER
            setPadding(dp(10), 0, dp(10), 0)
            background = caja(skin.panel, 0f, context, presionable = true); alApretar(f)
        }

    override fun onDraw(c: Canvas) {
        val dens = context.densidad
        val w = width
        val h = height.toFloat()
        val mid = h / 2
        val pd = sampler.pad(indice)
        val color = skin.pad(pd.color)

        paint.style = Paint.Style.FILL
        paint.color = skin.panel
        c.drawRoundRect(0f, 0f, w.toFloat(), h, 10 * dens, 10 * dens, paint)

        // Forma de onda
        val n = muestra.largo
        val cubos = muestra.picos.size
        // For example, 48000 samples with 480 peak buckets gives 100 samples per bucket.
        val porCubo = n.toDouble() / max(1, cubos)
        for (px in 0 until max(1, w)) {
            val a = (pxToFrac(px.toFloat()) * n).toInt()
            val b = max(a + 1, (n * pxToFrac(px + 1f)).toInt())
            if (b <= 0 || a >= n) continue
            val fr = a.toDouble() / n
            val y0: Float
            val y1: Float
            // Columns spanning more than 1.5 buckets draw the largest stored peak as a symmetric
            // bar. Narrower columns scan the raw left/right average for min and max. At 100
            // samples per bucket, a column spanning 240 samples uses peaks and one spanning 48
            // scans samples.
            if (b - a > 1.5 * porCubo) {
                val c0 = max(0, (a / porCubo).toInt())
                val c1 = min(cubos, max(c0 + 1, (b / porCubo).toInt()))
                var pk = 0f
                for (q in c0 until c1) pk = max(pk, muestra.picos[q])
                val alto = max(1f, pk * h * 0.92f)
                y0 = mid - alto / 2; y1 = mid + alto / 2
            } else {
                var lo = 0f; var hi = 0f
                for (q in max(0, a) until min(n, b)) {
                    val v = (muestra.l[q] + muestra.r[q]) * 0.5f
                    lo = min(lo, v); hi = max(hi, v)
                }
                y0 = mid - hi * mid * 0.92f; y1 = mid - lo * mid * 0.92f
            }
            // Colour is chosen by the column's first sample, so only audio between the bounds is
            // coloured.
            paint.color = if (fr in pd.inicio..pd.fin) color else skin.tinta.conAlfa(0.18f)
            c.drawRect(px.toFloat(), y0, px + 1f, max(y0 + 1, y1), paint)
        }

        // Curvas de fade
        val fi = pd.fadeIn * muestra.sr / n
        val fo = pd.fadeOut * muestra.sr / n
        if (fi > 0 || fo > 0) {
            val x0 = fracToPx(pd.inicio)
            val x3 = fracToPx(pd.fin)
            // x1 is clamped to the end and x2 to the start, and max(x1, x2) keeps the top edge
            // from running backwards when the two fades overlap.
            val x1 = min(x3, fracToPx(pd.inicio + fi))
            val x2 = max(x0, fracToPx(pd.fin - fo))
            val ln = Path().apply {
                moveTo(x0, h); lineTo(x1, 2f); lineTo(max(x1, x2), 2f); lineTo(x3, h)
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f * dens
            paint.color = skin.tinta
            c.drawPath(ln, paint)
            paint.style = Paint.Style.FILL
        }

        // Topes (arrastrables)
        for (fr in listOf(pd.inicio, pd.fin)) {
            if (!visible(fr)) continue
            val x = fracToPx(fr)
            paint.color = skin.tinta
            c.drawRect(x - dens, 0f, x + dens, h, paint)
            c.drawRoundRect(x - 7 * dens, mid - 13 * dens, x + 7 * dens, mid + 13 * dens,
                7 * dens, 7 * dens, paint)
        }

        // Marcas: números visibles todo el tiempo (todas arrastrables)
        val marcas = sampler.marcas[indice] ?: emptyList()
        val act = activaMarca()
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 11 * dens
        paint.typeface = Typeface.DEFAULT_BOLD
        // marca 1 (implícita) al inicio del rango
        if (marcas.isNotEmpty() && visible(pd.inicio)) {
            val xi = fracToPx(pd.inicio)
            etiqueta(c, dens, "1", max(14 * dens, xi + 13 * dens), false)
        }
        marcas.forEachIndexed { q, fr ->
            if (!visible(fr)) return@forEachIndexed
            val x = fracToPx(fr)
            val sel = act != null && act == q
            paint.color = if (sel) skin.acento else skin.tinta.conAlfa(0.75f)
            c.drawRect(x - (if (sel) 1f else 0.75f) * dens, 0f,
                x + (if (sel) 1f else 0.75f) * dens, h, paint)
            // Explicit marks are numbered from 2 because the start counts as 1.
            etiqueta(c, dens, "${q + 2}", x, sel)
        }
    }

    private fun etiqueta(c: Canvas, dens: Float, t: String, xx: Float, sel: Boolean) {
        paint.color = if (sel) skin.acento else skin.tinta
        c.drawRoundRect(xx - 11 * dens, 2 * dens, xx + 11 * dens, 20 * dens,
            5 * dens, 5 * dens, paint)
        paint.color = if (sel) skin.tintaAcento else skin.fondo
        c.drawText(t, xx, 15 * dens, paint)
    }

    /**
     * Pinch clears it, and so does a double-tap or a release.
     */
    private var agarre = 0 // 0 nada, 1 inicio, 2 fin, 3 pan, 10+k marca k
    private var x0 = 0f
    private var desde0 = 0.0

    override fun onTouchEvent(e: MotionEvent): Boolean {
        pellizco.onTouchEvent(e)
        // Multi-touch events go only to the pinch detector, so moves never pan or drag while two
        // fingers are down.
        if (pellizco.isInProgress || e.pointerCount > 1) return true
        val dens = context.densidad
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Claims the gesture so an enclosing scroll container cannot take horizontal
                // drags.
                parent.requestDisallowInterceptTouchEvent(true)
                x0 = e.x; desde0 = desde
                val pd = sampler.pad(indice)
                val marcas = sampler.marcas[indice] ?: emptyList()
                // Números de marca: su propia zona de arrastre (arriba)
                val enNumero = marcas.indices.firstOrNull { q ->
                    visible(marcas[q]) && abs(fracToPx(marcas[q]) - e.x) < 17 * dens && e.y < 30 * dens
                }
                agarre = when {
                    enNumero != null -> { alTocarMarca(enNumero); 10 + enNumero }
                    // Handles catch touches within 22 dp. When both are in reach, the closer one
                    // wins, and a tie goes to the start.
                    visible(pd.inicio) && abs(fracToPx(pd.inicio) - e.x) < 22 * dens &&
                        (!visible(pd.fin) || abs(fracToPx(pd.inicio) - e.x) <= abs(fracToPx(pd.fin) - e.x)) -> 1
                    visible(pd.fin) && abs(fracToPx(pd.fin) - e.x) < 22 * dens -> 2
                    else -> 3
                }
                if (agarre == 3) {
                    // Doble-tap sobre el fondo: vista completa (All)
                    val t = System.currentTimeMillis()
                    // Two background touches less than 300 ms apart reset to the full view.
                    // Clearing agarre stops the second touch from panning.
                    if (t - ultimoToque < 300) { escala = 1.0; desde = 0.0; recordar(); agarre = 0 }
                    ultimoToque = t
                }
            }
            MotionEvent.ACTION_MOVE -> when {
                agarre == 1 -> alMoverTope(true, pxToFrac(e.x))
                agarre == 2 -> alMoverTope(false, pxToFrac(e.x))
                agarre >= 10 -> alMoverMarca(agarre - 10, pxToFrac(e.x))
                // Panning needs zoom and at least 4 dp of travel, so a plain tap does not shift
                // the view.
                agarre == 3 && escala > 1.0 && abs(e.x - x0) > 4 * dens -> {
                    // Works from the values saved at touch-down, so the error does not add up over
                    // moves. For example, dragging 250 px right at width 1000 and ancho 0.5 moves
                    // desde 0.125 left.
                    desde = acotar(desde0 - (e.x - x0) / width * ancho); recordar()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Pans do not trigger alSoltar. The grab is cleared first, so a cancel that
                // alSoltar's repaint sends does not release it again.
                val a = agarre
                agarre = 0
                if (a in 1..2 || a >= 10) alSoltar()
            }
        }
        return true
    }
}
