/*
 * Renders a multi-touch piano keyboard and turns touches into note press and release callbacks.
 * Each touch is mapped to a MIDI note through `geo`. `dedos` records which note each pointer
 * holds, and `activos` collects the held notes for highlighting. `alSoltar` always fires for the
 * old note before `alTocar` fires for the new one. `onDraw` paints the white keys first and then
 * the black keys over them. Each key's colour follows a fixed priority: lit, then marked, then
 * root, then plain.
 */
package com.lorvilix.ump

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

/**
 * Teclado de piano multi-toque.
 */
class Teclado(ctx: Context) : View(ctx) {
    /**
     * Changing this rebuilds the geometry, because it depends on both `inicio` and `octavas`.
     */
    var inicio = 48 
        set(v) { field = v; geo = GeometriaPiano(v, octavas); invalidate() }
    var octavas = 2 
        set(v) { field = v; geo = GeometriaPiano(inicio, v); invalidate() }
    private var geo = GeometriaPiano(inicio, octavas)

    /**
     * This is read from the theme once, at construction. `onDraw` reads `Tema.actual.acento`
     * afresh on each frame, separately.
     */
    var color = Tema.actual.acento
    /** raíz; null = libre */
    var raiz: Int? = null
    /** pitch-classes de la escala (punto en la tecla) */
    var escala: Set<Int> = emptySet()
    /** pitch-classes marcadas (naranja) */
    var marcadas: Set<Int> = emptySet()
    /** nota base (borde) */
    var base: Int? = null
    /** último MIDI sonado, para iluminar su tecla */
    var sonando: Int? = null

    var alTocar: (Int) -> Unit = {}
    var alSoltar: (Int) -> Unit = {}

    /**
     * MIDI notes currently held by some finger. It only drives highlighting.
     */
    private val activos = HashSet<Int>()
    /**
     * Maps each pointer id to the MIDI note it is holding.
     */
    private val dedos = HashMap<Int, Int>()

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val letra = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    /**
     * Fires `alSoltar` for every finger's note before clearing, so the listener hears every
     * release.
     */
    fun soltarTodo() {
        dedos.values.forEach { alSoltar(it) }; dedos.clear(); activos.clear(); invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val w = width.toFloat(); val h = height.toFloat()
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Only the pointer that just went down is hit-tested. A touch outside any key
                // records nothing, so later moves of that pointer are skipped.
                val j = e.actionIndex
                geo.tecla(e.getX(j), e.getY(j), w, h)?.let { m ->
                    dedos[e.getPointerId(j)] = m; activos.add(m); alTocar(m)
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
                // Stops ancestors from intercepting the rest of the gesture. This happens even
                // when no key was hit.
                parent.requestDisallowInterceptTouchEvent(true)
            }
            // Sliding onto another key releases the old note, then presses the new one. Sliding
            // off all keys keeps the old note held.
            MotionEvent.ACTION_MOVE -> for (j in 0 until e.pointerCount) {
                val id = e.getPointerId(j); val antes = dedos[id] ?: continue
                geo.tecla(e.getX(j), e.getY(j), w, h)?.let { m ->
                    if (m != antes) {
                        activos.remove(antes); alSoltar(antes)
                        dedos[id] = m; activos.add(m); alTocar(m)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                dedos.remove(e.getPointerId(e.actionIndex))?.let { activos.remove(it); alSoltar(it) }
            }
            MotionEvent.ACTION_CANCEL -> soltarTodo()
        }
        // Always returns true so the view keeps receiving the whole event stream.
        invalidate(); return true
    }

    private fun tecla(c: Canvas, r: RectF, rad: Float, color: Int) {
        path.reset()
        // The radii come in pairs: top-left, top-right, bottom-right, bottom-left. The zeros keep
        // the top corners square, so only the bottom corners are rounded.
        path.addRoundRect(r, floatArrayOf(0f, 0f, 0f, 0f, rad, rad, rad, rad), Path.Direction.CW)
        p.style = Paint.Style.FILL; p.color = color; c.drawPath(path, p)
    }

    private fun borde(c: Canvas, r: RectF, rad: Float, color: Int, grueso: Float) {
        // Insetting by half the stroke width keeps the stroke inside `r`.
        val q = RectF(r); q.inset(grueso / 2f, grueso / 2f)
        path.reset()
        path.addRoundRect(q, floatArrayOf(0f, 0f, 0f, 0f, rad, rad, rad, rad), Path.Direction.CW)
        p.style = Paint.Style.STROKE; p.strokeWidth = grueso; p.color = color
        c.drawPath(path, p)
    }

    override fun onDraw(c: Canvas) {
        // Every size below is multiplied by `d`.
        val d = context.densidad
        val w = width.toFloat(); val h = height.toFloat()
        val acento = Tema.actual.acento

        // Blancas (orden ascendente).
        geo.blancas.forEachIndexed { i, m ->
            val r = geo.rectBlanca(i, w, h); r.left += d; r.right -= d
            // Normalises to 0..11 even for negative notes. For example, m = -1 gives -1 % 12 = -1,
            // then +12 = 11.
            val pc = ((m % 12) + 12) % 12
            val lit = m in activos || m == sonando  // tap vivo o última nota sonada
            // Matches any octave of the root. For example, with raiz 60 and m 48, ((48 - 60) % 12
            // + 12) % 12 = 0, so the key counts as a root. A null root never matches.
            val esRaiz = raiz?.let { ((m - it) % 12 + 12) % 12 == 0 } ?: false
            val marcada = pc in marcadas
            val fondo = when {
                // The view's `color` is used only when nothing is marked and a base note is set.
                // Otherwise the theme accent is used.
                lit -> if (marcadas.isEmpty() && base != null) color else acento
                marcada -> Color.rgb(255, 209, 158)
                esRaiz -> mezclar(Color.WHITE, color, 0.22f)
                else -> Color.rgb(237, 237, 237)
            }
            tecla(c, r, 6f * d, fondo)
            // The base key gets a white outline plus a thinner, half-transparent black ring inset
            // inside it.
            if (base == m) { borde(c, r, 6f * d, Color.WHITE, 3f * d)
                val q = RectF(r); q.inset(3f * d, 3f * d)
                borde(c, q, 6f * d, conAlfa(Color.BLACK, 0.5f), d) }
            // Nombre abajo; puntito opcional más arriba.
            var y = r.bottom - 6f * d
            letra.textAlign = Paint.Align.CENTER
            letra.typeface = Typeface.create("sans-serif", if (pc == 0) Typeface.BOLD else Typeface.NORMAL)
            // Keys narrower than 30·d get the smaller label size.
            letra.textSize = (if (r.width() < 30f * d) 8 else 10) * d
            letra.color = if (lit) Color.WHITE
                          else conAlfa(Color.BLACK, if (pc == 0 || marcada) 0.75f else 0.4f)
            // C keys (pc 0) are labelled with `Piano.nombre(m)` in bold. Every other key uses
            // `Piano.nombres[pc]`.
            c.drawText(if (pc == 0) Piano.nombre(m) else Piano.nombres[pc], r.centerX(), y, letra)
            // Moves the dot's baseline up by one text height plus 3·d, so the dot sits above the
            // label.
            y -= letra.textSize + 3f * d
            if (pc in escala || esRaiz) {
                val gr = if (esRaiz) 5f else 3.5f
                p.style = Paint.Style.FILL
                p.color =
                    if (lit) Color.WHITE
                    else if (esRaiz && marcadas.isNotEmpty()) Color.BLACK
                    else if (marcadas.isNotEmpty()) acento else color
                c.drawCircle(r.centerX(), y - gr * d, gr * d, p)
            }
        }
        // Negras (encima), sin etiqueta.
        geo.negras.forEach { m ->
            val r = geo.rectNegra(m, w, h)
            val pc = ((m % 12) + 12) % 12
            val lit = m in activos || m == sonando  // tap vivo o última nota sonada
            val esRaiz = raiz?.let { ((m - it) % 12 + 12) % 12 == 0 } ?: false
            val marcada = pc in marcadas
            val fondo = when {
                lit -> if (marcadas.isEmpty() && base != null) color else acento
                marcada -> Color.rgb(191, 107, 31)
                esRaiz -> conAlfa(color, 0.6f)
                else -> Color.rgb(31, 31, 31)
            }
            // The root tint is only 60% opaque. An opaque dark key is painted first so the tint
            // blends over black rather than over the white keys drawn underneath.
            if (esRaiz && !lit && !marcada) tecla(c, r, 4 * d, Color.rgb(31, 31, 31))
            tecla(c, r, 4f * d, fondo)
            if (base == m) borde(c, r, 4f * d, Color.WHITE, 2.5f * d)
            if (pc in escala || esRaiz) {
                val gr = if (esRaiz) 4f else 3f
                p.style = Paint.Style.FILL
                p.color = if (lit || (esRaiz && marcadas.isNotEmpty())) Color.WHITE
                          else if (marcadas.isNotEmpty()) acento else color
                // The dot sits 6·d above the key's bottom edge.
                c.drawCircle(r.centerX(), r.bottom - 6f * d - gr * d, gr * d, p)
            }
        }
    }
}
