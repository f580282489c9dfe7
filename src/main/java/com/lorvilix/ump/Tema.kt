/*
 * Holds the current skin and stores the choice in shared preferences. It notifies registered
 * listeners when the skin changes. Colour helpers parse hex strings, scale alpha and blend two
 * colours channel by channel. `rayones` draws a seeded scratch-and-spot texture: the same seed
 * always gives the same pattern.
 */
package com.lorvilix.ump

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Tema actual, con persistencia y observadores para redibujar al cambiar. */
object Tema {
    var actual: Skin = Skins.todos[0]
        private set
    val alCambiar = mutableListOf<() -> Unit>()
    private var prefs: SharedPreferences? = null

    fun iniciar(ctx: Context) {
        // Runs at most once. Before it runs, `actual` is the first skin, and `poner` stores
        // nothing because `prefs` is null.
        if (prefs != null) return
        prefs = ctx.getSharedPreferences("ump", Context.MODE_PRIVATE)
        actual = Skins.de(prefs!!.getString("skin", "estudio")!!)
    }

    fun poner(id: String) {
        // Ignores both the current id and unknown ids, so listeners fire only on a real change.
        if (id == actual.id || Skins.todos.none { it.id == id }) return
        actual = Skins.de(id)
        prefs?.edit()?.putString("skin", id)?.apply()
        // Iterates over a copy, so a listener can add or remove listeners while being notified.
        alCambiar.toList().forEach { it() }
    }
}

fun hex(s: String): Int {
    val h = s.trimStart('#')
    // A 3-digit form is expanded: "abc" becomes "aabbcc".
    val full = if (h.length == 3) h.map { "$it$it" }.joinToString("") else h
    // 8 dígitos: RRGGBBAA
    return if (full.length == 8)
        // The alpha is taken from the last byte. For example, "11223344" gives alpha 0x44, red
        // 0x11, green 0x22, blue 0x33.
        Color.argb(full.toLong(16).let { (it and 0xff).toInt() }, (full.toLong(16) shr 24 and 0xff).toInt(),
            (full.toLong(16) shr 16 and 0xff).toInt(), (full.toLong(16) shr 8 and 0xff).toInt())
    else (full.toLong(16) or 0xff000000L).toInt()
}
/**
 * Scales the existing alpha rather than replacing it. For example, opaque 255 × 0.5 gives 127.
 */
fun conAlfa(c: Int, a: Float) = Color.argb((Color.alpha(c) * a).toInt().coerceIn(0, 255), Color.red(c), Color.green(c), Color.blue(c))
@JvmName("conAlfaDe") fun Int.conAlfa(a: Float) = conAlfa(this, a)
/**
 * Interpolates linearly per channel: t = 0 gives `a`, t = 1 gives `b`, and 0.22 keeps 78% of `a`.
 */
fun mezclar(a: Int, b: Int, t: Float) = Color.argb(
    (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t).toInt(),
    (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
    (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
    (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt())

/** Dibuja rayones y manchas pseudoaleatorios (reproducibles por semilla) dentro de [r]. */
fun rayones(c: Canvas, r: RectF, semilla: Int, tinta: Int, cantidad: Int, manchas: Int, largo: Float = 0.45f) {
    // The state depends only on `semilla`. The order and number of `rnd()` calls below fix the
    // pattern, so adding a call shifts every later stroke for that seed.
    var s = semilla * 2654435761L + 97
    // LCG de 64 bits → valor en [0, 1)
    fun rnd(): Float {
        s = s * 6364136223846793005L + 1442695040888963407L
        // Yields 0.0000 to 0.9999 in steps of 1/10000.
        return ((s ushr 33) % 10000).toFloat() / 10000
    }
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    val path = Path()
    val corto = min(r.width(), r.height())
    repeat(cantidad) {
        val x = r.left + rnd() * r.width()
        val y = r.top + rnd() * r.height()
        // With largo 0.45 and a shorter side of 100, stroke lengths range from 11.25 to 45.
        val l = (rnd() * 0.75f + 0.25f) * largo * corto
        // Each stroke is jittered by up to ±0.7 rad around either horizontal or vertical, chosen
        // with equal odds.
        val ang = (rnd() - 0.5f) * 1.4f + (if (rnd() > 0.5f) 0f else 1.5707964f)
        val dx = cos(ang) * l
        val dy = sin(ang) * l
        path.reset()
        path.moveTo(x, y)
        // The control point is nudged by up to ±5 around the midpoint, which bends the scratch
        // slightly.
        path.quadTo(x + dx / 2 + (rnd() - 0.5f) * 10, y + dy / 2 + (rnd() - 0.5f) * 10, x + dx, y + dy)
        // Stroke alpha ranges from 0.18 to 0.43 of the ink colour's alpha.
        p.color = conAlfa(tinta, rnd() * 0.25f + 0.18f)
        p.strokeWidth = rnd() * 1.2f + 0.6f
        c.drawPath(path, p)
    }
    p.style = Paint.Style.FILL
    val o = RectF()
    repeat(manchas) {
        val d = 1 + rnd() * 3.5f
        val x = r.left + rnd() * r.width()
        val y = r.top + rnd() * r.height()
        // Spot widths range from 1 to 4.5, and heights from 0.6 to 1.4 times the width.
        o.set(x, y, x + d, y + (rnd() * 0.8f + 0.6f) * d)
        p.color = conAlfa(tinta, rnd() * 0.2f + 0.12f)
        c.drawOval(o, p)
    }
}
