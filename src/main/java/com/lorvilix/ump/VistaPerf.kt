/*
 * Turns a 4-by-2 grid of cells, one per PerfFX entry, into multitouch switches that each send an
 * on/off state and a 0..1 value to Motor.perf. A finger going down picks a cell with celda,
 * derives its value with valor, is recorded in dedos and switches the cell on. Moves refresh the
 * values of the cells that tracked fingers own, and lifting a finger switches its cell off unless
 * hold is set. activos and valores are read by both the touch handler and onDraw, so each change
 * ends in invalidate.
 */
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

/**
 * Panel XY de 8 efectos: varios dedos a la vez, estado por celda,
 * HOLD (bloquear) y limpieza total si el sistema cancela el gesto
 * (ACTION_CANCEL). Arriba/derecha = más fuerte.
 */
internal class VistaPerf(ctx: Context): View(ctx) {
    // interruptor HOLD (bloquear): la celda queda activa y el dedo la
    // apaga al tocarla otra vez.
    var hold = false
    private val skin = Tema.actual
    private val fx = PerfFX.values()
    /**
     * Cell i, fx[i], activos[i] and valores[i] all refer to the same effect.
     */
    val activos = BooleanArray(fx.size)
    private val valores = DoubleArray(fx.size){ 0.5 }
    // qué dedo pulsa qué celda
    private val dedos = HashMap<Int, Int>()            // pointerId -> celda
    private val esp = 8 * ctx.densidad                 // espacio entre celdas
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    private val r = RectF()
    /**
     * With width 400 and esp 8, cw is (400-24)/4 = 94, leaving three gaps between four columns; ch
     * splits the height into two rows around one gap.
     */
    private val cw get() = (width - esp*3) / 4          // ancho real de celda
    private val ch get() = (height - esp) / 2            // alto real de celda

    private fun celda(x: Float, y: Float): Int? {
        // Dividing by cell plus gap makes a touch inside a gap count as the cell before it: with
        // cw 94, x = 200 gives 200/102, so column 1. The >= 0 test is needed because toInt
        // truncates small negatives to 0.
        val c = (x / (cw+esp)).toInt(); val f = (y / (ch+esp)).toInt()
        if (x >= 0 && y >= 0 && c in 0..3 && f in 0..1) return f*4 + c
        return null
    }
    private fun valor(i: Int, x: Float, y: Float): Double {
        val c = i % 4; val f = i / 4
        // The position is measured from the cell's own corner and clamped, so a finger dragged out
        // of its cell keeps the value at the nearest edge; x = 150 in column 1 gives (150-102)/94
        // ≈ 0.51.
        val dx = ((x - c*(cw+esp)) / cw).coerceIn(0f,1f)
        val dy = ((y - f*(ch+esp)) / ch).coerceIn(0f,1f)
        return if (fx[i].lados) dx.toDouble() else (1-dy).toDouble() // arriba/derecha más fuerte
    }
    private fun poner(i: Int, on: Boolean) {
        activos[i] = on; Motor.perf(fx[i], on, valores[i]); invalidate()
    }
    fun soltarTodo() {
        for (i in fx.indices) if (activos[i]) poner(i, false)
        dedos.clear()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = e.actionIndex
                // coordenadas del dedo que acaba de bajar, no las del primero
                val idx = celda(e.getX(i), e.getY(i)) ?: return true
                // Under hold, touching a lit cell turns it off without recording the finger, so
                // that finger's later UP finds nothing in dedos.
                if (hold && activos[idx]) poner(idx, false) else {
                    dedos[e.getPointerId(i)] = idx
                    valores[idx] = valor(idx, e.getX(i), e.getY(i))
                    poner(idx, true)
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                }
            }
            // MOVE carries every pointer, so each one is looked up, and fingers missing from dedos
            // are skipped.
            MotionEvent.ACTION_MOVE -> for (mi in 0 until e.pointerCount) {
                val idx = dedos[e.getPointerId(mi)] ?: continue
                if (activos[idx]) {
                    valores[idx] = valor(idx, e.getX(mi), e.getY(mi))
                    Motor.perf(fx[idx], true, valores[idx]); invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val idx = dedos.remove(e.getPointerId(e.actionIndex))
                if (idx != null && !hold) poner(idx, false)
            }
            // Under hold, a cancel keeps the lit cells but drops the finger mapping.
            MotionEvent.ACTION_CANCEL -> if (!hold) soltarTodo() else dedos.clear()
        }
        return true
    }

    override fun onDraw(c: Canvas) {
        val rad = 10f * resources.displayMetrics.density
        for (i in fx.indices) {
            // Uses the same origin formula as celda and valor, so the drawn cells match the touch
            // areas.
            val x = (i % 4) * (cw+esp); val y = (i / 4) * (ch+esp)
            val on = activos[i]
            r.set(x, y, x + cw, y + ch)
            p.color = if (on) skin.acento else conAlfa(skin.tinta, 0.07f)
            c.drawRoundRect(r, rad, rad, p)
            val tinta = if (on) Color.BLACK else skin.tinta
            // franjas de la celda, de abajo arriba
            val fr = fx[i].franjas
            if (fr.isNotEmpty()) {
                p.textSize = 8f*resources.displayMetrics.density
                p.color = conAlfa(tinta, 0.45f)
                p.textAlign = Paint.Align.RIGHT
                // Labels stack from the bottom, each centred in its 1/n slice; with three labels
                // the first sits ch/6 above the cell's bottom edge.
                fr.forEachIndexed { fi, t ->
                    c.drawText(t, x + cw - 5*resources.displayMetrics.density,
                        y + ch - (fi+0.5f)*ch/fr.size + p.textSize/3, p)
                }
                // The paint is shared, so the alignment is restored for the name.
                p.textAlign = Paint.Align.CENTER
            }
            p.textSize = 12f*resources.displayMetrics.density
            p.color = tinta
            c.drawText(fx[i].nombre, x + cw/2f - if (fr.isEmpty()) 0f else 10f*resources.displayMetrics.density,
                y + ch/2f + p.textSize/3, p)
            if (on) {
                // barra de intensidad: vertical si lados, horizontal si no
                p.color = conAlfa(Color.BLACK, 0.5f)
                val v = valores[i].toFloat(); val w = 3f*resources.displayMetrics.density
                // The bar sits where valor maps the value, so v = 1 lands at the right edge or at
                // the top.
                if (fx[i].lados) c.drawRect(x + v*cw - w/2, y, x + v*cw + w/2, y + ch, p)
                else c.drawRect(x, y + (1-v)*ch - w/2, x + cw, y + (1-v)*ch + w/2, p)
            }
        }
    }
}
