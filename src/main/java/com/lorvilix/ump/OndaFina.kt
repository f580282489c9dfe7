package com.lorvilix.ump

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * Vista de onda con zoom: pellizcar cambia la ventana visible (segundos por pantalla)
 * y, con un dedo, arrastrar mueve la vista a lo largo de la muestra. La onda se pinta
 * centrada en la [marca]; la parte dentro del recorte del pad va con el color del pad.
 */
class OndaFina(
    ctx: Context,
    private val m: Muestra,
    private val i: Int,
    private val marca: () -> Int,            // sample que queda en el centro de la vista
    var ventana: Double                      // segundos por pantalla
) : View(ctx) {
    private val k = Tema.actual
    // Arrastre: [alMover] recibe el sample ancla desplazado por lo que se movió el dedo.
    var alMover: (Int) -> Unit = {}
    var alSoltar: () -> Unit = {}
    // Pinza: se llama con la ventana nueva en cada paso del gesto.
    var alPellizcar: (Double) -> Unit = {}
    private var desde: Int? = null           // sample ancla al apoyar el dedo (arrastre)
    private var x0 = 0f                       // posición inicial del arrastre (px)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Samples per pixel, e.g. 0.5 s × 44100 Hz / 1000 px = 22.05. The max calls avoid zero before
     * layout.
     */
    private val porPx: Double get() = Math.max(1.0, ventana * m.sr) / Math.max(1, width)
    private val pellizco = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // pellizco multiplicativo: separar dedos = zoom-in (ventana más corta).
            ventana = (ventana / d.scaleFactor).coerceIn(0.005, Math.max(0.005, Math.min(2.0, m.segundos)))
            // La ventana queda entre 5 ms y lo menor de 2 s y el largo de la muestra; con una
            // muestra de menos de 5 ms se queda en 5 ms.
            alPellizcar(ventana)
            invalidate()
            return true
        }
    })

    override fun onDraw(c: Canvas) {
        val fd = getDensidad(context)
        val w = width; val h = height.toFloat(); val mid = h / 2
        val pd = Sampler.pad(i)
        val ini = (pd.inicio * m.largo).toInt(); val fin = (pd.fin * m.largo).toInt()
        val col = k.pad(pd.color)
        p.color = k.panel
        c.drawRoundRect(RectF(0f, 0f, w.toFloat(), h), 10f * fd, 10f * fd, p)
        val aMarca = marca().toDouble()
        // Leftmost sample so the mark lands at the centre. It may be negative.
        val s0 = aMarca - ventana * m.sr / 2
        for (x in 0 until w) {
            // b is at least a+1, so every column reads one sample even when zoomed past one sample
            // per pixel.
            val a = (s0 + x * porPx).toInt(); val b = Math.max(a + 1, (s0 + (x + 1) * porPx).toInt())
            if (b <= 0 || a >= m.largo) continue
            // Starting at 0 makes each bar always span the centre line.
            var mn = 0f; var mx = 0f
            for (q in Math.max(0,a) until Math.min(m.largo,b)) {
                val v = (m.l[q] + m.r[q]) * 0.5f
                if (v < mn) mn = v; if (v > mx) mx = v
            }
            val yTop = mid - mx * mid * 0.95f; val yBot = mid - mn * mid * 0.95f
            p.color = if (ini <= a && a < fin) col else conAlfa(k.tinta, 0.22f)
            // Bars are at least 1 px tall.
            c.drawRect(x.toFloat(), yTop, x + 1f, Math.max(yTop + 1, yBot), p)
        }
        p.color = conAlfa(k.tinta, 0.15f)
        c.drawRect(0f, mid, w.toFloat(), mid + 0.5f * fd, p)
        p.color = k.tinta
        c.drawRect(w / 2f - fd, 0f, w / 2f + fd, h, p)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        pellizco.onTouchEvent(e)
        // Dropping the anchor stops the drag from jumping when one finger lifts after a pinch.
        if (pellizco.isInProgress || e.pointerCount > 1) { desde = null; return true }
        when (e.actionMasked) {
            // Al apoyar, el ancla es el sample de la marca actual.
            MotionEvent.ACTION_DOWN -> { parent.requestDisallowInterceptTouchEvent(true); desde = marca(); x0 = e.x }
            // Moving right goes to earlier samples.
            MotionEvent.ACTION_MOVE -> desde?.let { alMover(it - ((e.x - x0) * porPx).toInt()); invalidate() }
            MotionEvent.ACTION_UP -> { if (desde != null) alSoltar(); desde = null }
            MotionEvent.ACTION_CANCEL -> desde = null
        }
        return true
    }
}
