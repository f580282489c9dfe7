package com.lorvilix.ump

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

/** Rejilla 4x2 de efectos performance. Multitáctil: dispara varios a la vez.
 *  Toca el engrane de un efecto para poner sus valores FIJOS.
 *  El valor se controla en vivo deslizando dentro del botón. */
internal class RejillaPerf(ctx: Context) : View(ctx) {
    private val skin = Tema.actual
    private val sampler = Sampler
    private val activos = HashSet<Int>()            // índices de PerfFX activos
    private val valores = HashMap<Int, Double>()    // valor vivo por efecto
    private val fijos = cargarFijos(ctx)            // modo fijo por efecto
    private val dedos = HashMap<Int, Int>()         // pointerId -> índice botón
    private val todos = PerfFX.entries
    private val cols = 4; private val filas = 2
    private val esp = dp(8)
    // Medidas en px como Float, las que pide el Canvas.
    private fun dp(v: Number) = v.toFloat() * context.densidad

    /** Hold: al soltar el dedo el efecto SIGUE (un toque lo enciende,
     *  otro lo apaga). */
    var hold = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("sans-serif", Typeface.BOLD) }
    private val bounds = RectF()
    // Iconos por efecto (un Icono por botón, tinta cambia por estado)
    private val iconos = todos.map { Icono(it.icono, skin.tinta, true) }

    /**
     * Cell width leaves three gaps between four columns. For example, width 400 and gap 8 give
     * (400 - 24) / 4 = 94.
     */
    private val celdaW get() = (width - esp * (cols - 1)) / cols
    private val celdaH get() = (height - esp * (filas - 1)) / filas

    private fun celda(x: Float, y: Float): Int? {
        // Dividing by cell plus gap means a touch in a gap counts as the cell to its left.
        // Truncation sends small negative coordinates to 0, which is why the x and y >= 0 checks
        // are needed.
        val c = (x / (celdaW + esp)).toInt(); val f = (y / (celdaH + esp)).toInt()
        return if (c in 0 until cols && f in 0 until filas && x >= 0 && y >= 0) f * cols + c else null
    }
    /** Posición 0..1 dentro del botón (x por columna, y desde arriba). */
    private fun dentro(x: Float, y: Float, boton: Int): Pair<Double, Double> {
        val c = boton % cols; val f = boton / cols
        // Clamped to 0..1, so dragging past the edge of the button holds the extreme value.
        val nx = ((x - c * (celdaW + esp)) / celdaW).toDouble().coerceIn(0.0, 1.0)
        val ny = ((y - f * (celdaH + esp)) / celdaH).toDouble().coerceIn(0.0, 1.0)
        return nx to ny
    }

    /** Valor del efecto a partir de la posición DENTRO del botón (no de
     *  la pantalla); si el efecto tiene un valor fijo, manda ese. */
    private fun valor(fx: PerfFX, x: Double, y: Double): Double {
        val fijo = fijos[fx.ordinal]
        if (fijo != null) return fijo
        // Side-to-side effects grow to the right. The others grow upward, so the top of the button
        // gives 1.
        return if (fx.lados) x else 1.0 - y
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Keeps a scrolling parent from taking over a drag inside the grid.
        parent?.requestDisallowInterceptTouchEvent(true)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = e.actionIndex
                // Touches outside every cell are still consumed but start nothing.
                val boton = celda(e.getX(i), e.getY(i)) ?: return true
                val (nx, ny) = dentro(e.getX(i), e.getY(i), boton)
                val fx = todos[boton]
                // Engrane → menú de modo fijo
                if (fx.fijos.isNotEmpty() && nx * celdaW < dp(34) && ny * celdaH < dp(30)) {
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    ajustar(fx); return true
                }
                dedos[e.getPointerId(i)] = boton
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                // The finger stays in dedos even when it turns the effect off. ACTION_MOVE then
                // skips it because the effect is no longer active.
                if (hold && boton in activos) {
                    // Sostenido: un toque ESTANDO on lo APAGA. Si no, enciende.
                    activos.remove(boton)
                    sampler.perf(fx, false, valores[boton] ?: 0.5)
                } else {
                    val v = valor(fx, nx, ny)
                    valores[boton] = v; activos.add(boton); sampler.perf(fx, true, v)
                }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until e.pointerCount) {
                    val boton = dedos[e.getPointerId(i)] ?: continue
                    if (boton !in activos) continue   // tocado apagado: no revive
                    val (nx, ny) = dentro(e.getX(i), e.getY(i), boton)
                    val v = valor(todos[boton], nx, ny)
                    valores[boton] = v; sampler.perf(todos[boton], true, v)
                }; invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                // CANCEL ends every pointer. UP ends only the pointer that changed.
                val ids = if (e.actionMasked == MotionEvent.ACTION_CANCEL)
                    (0 until e.pointerCount).map { e.getPointerId(it) }
                else listOf(e.getPointerId(e.actionIndex))
                for (id in ids) {
                    val boton = dedos.remove(id) ?: continue
                    // In hold mode, lifting the finger only drops the pointer mapping. The effect
                    // keeps sounding until another tap.
                    if (!hold) { activos.remove(boton); sampler.perf(todos[boton], false, valores[boton] ?: 0.5) }
                }; invalidate()
            }
        }
        return true
    }

    /**
     * Sends off to every active effect, using 0.5 when no value was stored, then forgets all
     * fingers.
     */
    fun soltarTodo() {
        for (boton in activos) sampler.perf(todos[boton], false, valores[boton] ?: 0.5)
        activos.clear(); dedos.clear(); invalidate()
    }

    private fun ajustar(fx: PerfFX) {
        val actual = fijos[fx.ordinal]
        val items = buildList<Pair<String, (() -> Unit)?>> {
            add(fx.nombre + ": keep it fixed?" to null)
            add((if (actual == null) "✓ " else "") + "Follow the finger" +
                (if (fx.lados) " (side to side)" else " (higher = more)") to ({ ponerFijo(fx, null) }))
            fx.fijos.forEach { (n, v) ->
                val on = actual != null && Math.abs(actual - v) < 0.001
                add((if (on) "✓ " else "") + "Fixed: $n" to ({ ponerFijo(fx, v) }))
            }
        }
        menu(this, items)
    }

    private fun ponerFijo(fx: PerfFX, v: Double?) {
        // Null means follow the finger. Every change is saved right away.
        if (v == null) fijos.remove(fx.ordinal) else fijos[fx.ordinal] = v
        guardarFijos(context, fijos)
        // Si está activo, re-disparar con el nuevo valor fijo
        if (fx.ordinal in activos && v != null) {
            valores[fx.ordinal] = v; sampler.perf(fx, true, v)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        for (boton in todos.indices) {
            val fx = todos[boton]
            // Same layout as celda: index = row * cols + column.
            val l = (boton % cols) * (celdaW + esp); val t = (boton / cols) * (celdaH + esp)
            val on = boton in activos; val fijo = fijos[boton]
            val tinta = if (on) Color.BLACK else skin.tinta
            bounds.set(l, t, l + celdaW, t + celdaH)
            paint.style = Paint.Style.FILL
            paint.color = if (on) skin.acento else conAlfa(skin.tinta, 0.07f)
            canvas.drawRoundRect(bounds, dp(10), dp(10), paint)

            // ⚙ engrane — visible solo en efectos con opciones fijas
            if (fx.fijos.isNotEmpty()) {
                val lab = if (fijo != null) fx.nombreFijo(fijo) else null
                if (lab != null) {
                    // Chip con el valor fijo elegido
                    paint.textSize = dp(9)
                    val w = paint.measureText(lab) + dp(10)
                    // The chip grows with its text but stops 5 dp before the right edge of the
                    // cell.
                    bounds.set(l + dp(5), t + dp(5), minOf(l + dp(5) + w, l + celdaW - dp(5)), t + dp(21))
                    paint.color = if (on) conAlfa(Color.BLACK, 0.2f) else conAlfa(skin.acento, 0.9f)
                    canvas.drawRoundRect(bounds, dp(8), dp(8), paint)
                    paint.color = if (on) Color.BLACK else skin.tintaAcento
                    paint.textAlign = Paint.Align.LEFT
                    canvas.drawText(lab, l + dp(10), t + dp(16), paint)
                } else {
                    // Sin fijar: icono de puntos — el botón guarda opciones
                    Icono("ellipsis", conAlfa(tinta, 0.55f), false)
                        .apply { setBounds((l + dp(6)).toInt(), (t + dp(5)).toInt(), (l + dp(18)).toInt(), (t + dp(17)).toInt()) }
                        .draw(canvas)
                }
            }

            // Franjas en la orilla derecha; se ocultan si hay un valor fijo
            val conFranjas = fx.franjas.isNotEmpty() && fijo == null
            if (conFranjas) {
                paint.textSize = dp(8); paint.color = conAlfa(tinta, 0.45f); paint.textAlign = Paint.Align.RIGHT
                // The list is drawn reversed in quarter-height slots, so its first label ends up
                // lowest. With four labels, the last sits at 1/8 of the height.
                fx.franjas.reversed().forEachIndexed { i, f ->
                    canvas.drawText(f, l + celdaW - dp(5), t + celdaH * (i + 0.5f) / 4f + dp(3), paint)
                }
            }
            // Icono centrado con la etiqueta debajo
            val cx = l + celdaW / 2 + (if (conFranjas) -dp(10) else 0f)
            val cy = t + celdaH / 2
            val ic = iconos[boton]; ic.setColor(tinta)
            ic.setBounds((cx - dp(9)).toInt(), (cy - dp(16)).toInt(), (cx + dp(9)).toInt(), (cy + dp(2)).toInt())
            ic.draw(canvas)
            paint.textSize = dp(11); paint.color = tinta
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(fx.nombre, cx, cy + dp(16), paint)

            // Línea de valor vivo (solo con modo libre)
            if (on && fijo == null) {
                val v = (valores[boton] ?: 0.5).toFloat()
                paint.color = conAlfa(Color.BLACK, 0.5f)
                if (fx.lados) {
                    val lx = l + celdaW * v
                    canvas.drawRect(lx - dp(1.5f), t, lx + dp(1.5f), t + celdaH, paint)
                } else {
                    // Mirrors valor: v = 0.75 draws a quarter of the way down from the top.
                    val ly = t + celdaH * (1f - v)
                    canvas.drawRect(l, ly - dp(1.5f), l + celdaW, ly + dp(1.5f), paint)
                }
            }
        }
    }
}
