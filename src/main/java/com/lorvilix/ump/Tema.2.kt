package com.lorvilix.ump

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Parses "#RGB", "#RRGGBB" or "#RRGGBBAA" into an ARGB int. The leading '#' is optional, and any
 * length other than 8 is made fully opaque. Non-hex text throws NumberFormatException from toLong.
 */
fun hex(s: String): Int {
    val h = s.trimStart('#')
    // Each digit of a 3-digit form is doubled, so "F80" becomes "FF8800" and then 0xFFFF8800.
    val full = if (h.length == 3) h.map { "$it$it" }.joinToString("") else h
    // 8 dígitos: RRGGBBAA
    return if (full.length == 8)
        // The alpha comes from the lowest byte and moves to the front. For example, "11223344"
        // gives alpha 0x44, red 0x11, green 0x22 and blue 0x33.
        Color.argb(full.toLong(16).let { (it and 0xff).toInt() }, (full.toLong(16) shr 24 and 0xff).toInt(),
            (full.toLong(16) shr 16 and 0xff).toInt(), (full.toLong(16) shr 8 and 0xff).toInt())
    else (full.toLong(16) or 0xff000000L).toInt()
}
/**
 * Scales the existing alpha rather than replacing it. An opaque colour with a = 0.15 gets alpha
 * 38, and a colour already at alpha 128 gets 19.
 */
fun conAlfa(c: Int, a: Float) = Color.argb((Color.alpha(c) * a).toInt().coerceIn(0, 255), Color.red(c), Color.green(c), Color.blue(c))
/**
 * Interpolates each channel linearly. t = 0 gives a, t = 1 gives b, and t = 0.5 of 0 and 255 gives
 * 127, because the result is truncated.
 */
fun mezclar(a: Int, b: Int, t: Float) = Color.argb(
    (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t).toInt(),
    (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
    (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
    (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt())

/**
 * pistas is read cyclically by Tema.colorPista, so it must not be empty.
 */
data class Skin(
    val id: String, val nombre: String,
    val bg: Int, val bg2: Int, val panel: Int, val tinta: Int,
    val acento: Int, val acento2: Int, val acentoTinta: Int,
    val pistas: List<Int>, val claro: Boolean = false,
    val maquina: Maquina? = null,
    val caretaLineal: Boolean = false
)

/** Colores del hardware de un estilo. */
data class Maquina(
    val aparato: Int,        // cara del aparato
    val chasis: Int,         // borde / cara lateral
    val rack: Int,
    val sombra: Int,
    val displayBg: Int,      // pantalla LCD (fondo)
    val displayBg2: Int,
    val displayInk: Int,     // texto LCD
    val keypad: Int,
    val numeroKeypad: NumeroPad = NumeroPad.CHICO,
    val cheves: Int? = null,
    val teclaFallback: Int? = null,
    val labelTecla: Int? = null,
    val pads: PadsOscuros? = null,
    val frente: Boolean = false,
    val franjas: List<Int>? = null
)
enum class NumeroPad { GRANDE, CHICO }
data class PadsOscuros(val cuerpo: Int, val borde: Int, val bisel: Int, val numero: Int, val lineas: Int, val plop: Int)

/** Construye una skin desde colores hex; las pistas van entre el acento y el acento 2. */
private fun skin(
    id: String, nombre: String, bg: String, bg2: String, card: String, ink: String,
    acc: String, acc2: String, accInk: String, p: List<String>,
    claro: Boolean = false, maquina: Maquina? = null, linea: Boolean = false
) = Skin(id, nombre, hex(bg), hex(bg2), hex(card), hex(ink), hex(acc), hex(acc2), hex(accInk),
    (listOf(acc) + p + listOf(acc2)).map { hex(it) }, claro, maquina, linea)

/**
 * Maps the arguments to Maquina fields by position: goma→aparato, clara→chasis, placa→rack. Null
 * optional strings stay null instead of being parsed.
 */
private fun maquina(
    goma: String, clara: String, placa: String, sombra: String, lcd: String, lcd2: String,
    lcdTinta: String, padTinta: String, numero: NumeroPad = NumeroPad.CHICO,
    cuadro: String? = null, cuadroBoton: String? = null, botonTinta: String? = null,
    oscuros: PadsOscuros? = null, rayado: Boolean = false, filas: List<String>? = null
) = Maquina(hex(goma), hex(clara), hex(placa), hex(sombra), hex(lcd), hex(lcd2), hex(lcdTinta), hex(padTinta),
    numero, cuadro?.let { hex(it) }, cuadroBoton?.let { hex(it) }, botonTinta?.let { hex(it) },
    oscuros, rayado, filas?.map { hex(it) })

/** Dibuja rayones y manchas pseudoaleatorios (reproducibles por semilla) dentro de [r]. */
fun rayones(c: Canvas, r: RectF, semilla: Int, tinta: Int, cantidad: Int, manchas: Int, largo: Float = 0.45f) {
    // Only the seed determines the sequence. The order and number of rnd() calls below are part of
    // the output, so adding or removing a call changes every mark drawn after it.
    var s = semilla * 2654435761L + 97
    // LCG de 64 bits → valor en [0, 1)
    fun rnd(): Float {
        s = s * 6364136223846793005L + 1442695040888963407L
        // The high bits of the state, reduced mod 10000, give values 0.0000–0.9999 in steps of
        // 0.0001.
        return ((s ushr 33) % 10000).toFloat() / 10000
    }
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    val path = Path()
    val corto = min(r.width(), r.height())
    // Only each stroke's start point is kept inside r. The end and the curve can extend past r
    // unless the canvas is clipped.
    repeat(cantidad) {
        val x = r.left + rnd() * r.width()
        val y = r.top + rnd() * r.height()
        // Length is 25–100% of largo times the shorter side. With a 200 px short side and largo
        // 0.45, strokes run from 22.5 to 90 px.
        val l = (rnd() * 0.75f + 0.25f) * largo * corto
        // Angles are near-horizontal or near-vertical (π/2), each tilted up to ±0.7 rad.
        val ang = (rnd() - 0.5f) * 1.4f + (if (rnd() > 0.5f) 0f else 1.5707964f)
        val dx = cos(ang) * l
        val dy = sin(ang) * l
        path.reset()
        path.moveTo(x, y)
        // The control point is jittered up to ±5 px off the midpoint, which bends the stroke
        // slightly.
        path.quadTo(x + dx / 2 + (rnd() - 0.5f) * 10, y + dy / 2 + (rnd() - 0.5f) * 10, x + dx, y + dy)
        // Alpha factor is 0.18–0.43 of the alpha of tinta. Stroke width is 0.6–1.8 px.
        p.color = conAlfa(tinta, rnd() * 0.25f + 0.18f)
        p.strokeWidth = rnd() * 1.2f + 0.6f
        c.drawPath(path, p)
    }
    // The strokes must be drawn first, because the shared paint switches to fill for the spots.
    p.style = Paint.Style.FILL
    val o = RectF()
    repeat(manchas) {
        val d = 1 + rnd() * 3.5f
        val x = r.left + rnd() * r.width()
        val y = r.top + rnd() * r.height()
        // Spots are 1–4.5 px wide, with a height of 0.6–1.4 times that width.
        o.set(x, y, x + d, y + (rnd() * 0.8f + 0.6f) * d)
        p.color = conAlfa(tinta, rnd() * 0.2f + 0.12f)
        c.drawOval(o, p)
    }
}

/** Skin activa, accesos a su paleta y color estable por pista. */
object Tema {
    /**
     * Index 0 is both the starting skin and the fallback for unknown ids, so the order matters.
     */
    private val Skins = listOf(
        skin("jmas", "O.P. (Estudio)", "#05070B", "#0B0F15", "#14181F", "#EEF2F6",
            "#E2382A", "#3659FF", "#FFFFFF",
            listOf("#E2382A", "#FFB000", "#21D19F", "#3659FF", "#C724B1", "#A084DC",
                "#FF7AA2", "#FFD166", "#0CC0DF", "#7CC242", "#3DAFFF", "#EEF2F6")),
        skin("amber", "Ámbar", "#07100C", "#0E1813", "#16221C", "#CFF5DE",
            "#21D19F", "#EBFFF6", "#021510",
            listOf("#21D19F", "#FFB000", "#E2382A", "#3659FF", "#C724B1", "#A084DC",
                "#FF7AA2", "#FFD166", "#0CC0DF", "#7CC242", "#3DAFFF", "#CFF5DE")),
        skin("hardware", "Hardware", "#090909", "#100E10", "#1B1820", "#F6EADF",
            "#FF8A2A", "#6E5BE8", "#FFFFFF",
            listOf("#FF8A2A", "#8A9388", "#21D19F", "#3659FF", "#E2382A", "#E6C446",
                "#7A8192", "#5A6F82", "#866B50", "#4E1E1A", "#2A3550", "#F6EADF"),
            maquina = Maquina(0xFF1E1B1F.toInt(), 0xFF0A080D.toInt(), 0xFF55606E.toInt(), 0xFF16631E.toInt(),
                displayBg = 0xFF0F0F12.toInt(), displayBg2 = 0xFF0A080D.toInt(), displayInk = 0xFFCFD2E2.toInt(),
                keypad = 0xFF241E24.toInt(), numeroKeypad = NumeroPad.CHICO,
                cheves = 0xFF16631E.toInt(), teclaFallback = 0xFF14181F.toInt(),
                labelTecla = 0xFF55606E.toInt(),
                pads = PadsOscuros(0xFF070707.toInt(), 0xFF3A3A40.toInt(), 0xFF1C1C20.toInt(),
                    0xFF6E6E76.toInt(), Color.argb(61, 255, 255, 255), Color.argb(72, 255, 80, 60)))),
        skin("sampler", "Sampler", "#07080B", "#0E1015", "#161A22", "#EEF2F6",
            "#DBA50F", "#3659FF", "#FFFFFF",
            listOf("#3659FF", "#E2382A", "#FF8A2A", "#DBA50F", "#C724B1", "#21D19F",
                "#7CC242", "#FF7AA2", "#0CC0DF", "#3DAFFF", "#4E1E1A", "#EEF2F6"),
            maquina = Maquina(0xFFF4EDE0.toInt(), 0xFFC9C1B2.toInt(), 0xFF7A7368.toInt(), 0xFF3A342A.toInt(),
                displayBg = 0xFF241306.toInt(), displayBg2 = 0xFF4A2A0C.toInt(), displayInk = 0xFFFFE7A6.toInt(),
                keypad = 0xFF12151A.toInt(), numeroKeypad = NumeroPad.GRANDE,
                cheves = null, teclaFallback = null, labelTecla = null,
                pads = null, frente = true,
                franjas = listOf(0xFFE2382A.toInt(), 0xFFFF8A2A.toInt(), 0xFFDBA50F.toInt(),
                    0xFF3659FF.toInt(), 0xFFC724B1.toInt(), 0xFF21D19F.toInt()))),
        skin("claro", "Claro", "#F3F0E8", "#E6E1D7", "#FFFFFF", "#0D1220",
            "#E2382A", "#3659FF", "#FFFFFF",
            listOf("#E2382A", "#DBA50F", "#18A37A", "#3659FF", "#C724B1", "#A084DC",
                "#FF7AA2", "#FFD166", "#0CC0DF", "#7CC242", "#3DAFFF", "#0D1220"),
            claro = true),
        skin("oliva", "Oliva", "#090A06", "#101409", "#181D10", "#EEF2E4",
            "#A8D54A", "#E8703A", "#101409",
            listOf("#E8703A", "#9CC9E0", "#E6D2A0", "#5E7A6A", "#B9524A", "#E5DFCE",
                "#8FAD33", "#6E8EAE", "#C9B87A", "#F0E1AE", "#7E9E8B", "#E8703A"),
            maquina = Maquina(0xFF6FA024.toInt(), 0xFF28310F.toInt(), 0xFF8A9268.toInt(), 0xFF2C330F.toInt(),
                displayBg = 0xFF131C16.toInt(), displayBg2 = 0xFF0E1410.toInt(), displayInk = 0xFF8FC43A.toInt(),
                keypad = 0xFF2A3514.toInt(), numeroKeypad = NumeroPad.CHICO,
                cheves = 0xFF4E5E14.toInt(), teclaFallback = 0xFF2B3416.toInt(),
                labelTecla = 0xFFCFD6B0.toInt(), frente = true)),
        skin("redonda", "Redonda", "#110E0A", "#0A0A0A", "#1A1A1A", "#EFE7DA",
            "#FF8A2A", "#8A9388", "#FFFFFF",
            listOf("#FF8A2A", "#8A9388", "#E6C446", "#E2382A", "#3659FF", "#C724B1",
                "#7C7266", "#FF7AA2", "#0CC0DF", "#21D19F", "#7E1E2E", "#EFE7DA"),
            maquina = Maquina(0xFF8A9388.toInt(), 0xFF1B1818.toInt(), 0xFF55606E.toInt(), 0xFF3A342A.toInt(),
                displayBg = 0xFF1B1208.toInt(), displayBg2 = 0xFF0C0804.toInt(), displayInk = 0xFFFFC78A.toInt(),
                keypad = 0xFF1F1C1E.toInt())),
        skin("sdicad", "SDIC AD", "#0B0C0E", "#0A0A0A", "#12141A", "#EDEEF0",
            "#FFC13B", "#C0C4CC", "#2A2410",
            listOf("#FFC13B", "#B7C3D0", "#E9E661", "#E2382A", "#3EC9C1", "#7CC242",
                "#FF7AA2", "#C9B47A", "#8FC8E8", "#C0C4CC", "#7E1E2E", "#EDEEF0"),
            maquina = Maquina(0xFF3A3E44.toInt(), 0xFF0E1014.toInt(), 0xFF8A909A.toInt(), 0xFF0A0C0E.toInt(),
                displayBg = 0xFF050607.toInt(), displayBg2 = 0xFF08090B.toInt(), displayInk = 0xFFFFC13B.toInt(),
                keypad = 0xFF2E323A.toInt(), numeroKeypad = NumeroPad.CHICO,
                cheves = 0xFF000000.toInt(), teclaFallback = 0xFF15181F.toInt(),
                labelTecla = 0xFF6A707B.toInt(), frente = true)),
        skin("padrinho", "El Padrino", "#0A0907", "#0E0B0B", "#16130F", "#EFE7D9",
            "#C0323A", "#C9A23A", "#FFFFFF",
            listOf("#C0323A", "#C9A23A", "#2A7A52", "#3659FF", "#E86A2A", "#6FA6C9",
                "#9A7CC2", "#D8556E", "#A8A093", "#6FA024", "#2F242A", "#EFE7D9"),
            maquina = Maquina(0xFF17140F.toInt(), 0xFF0E0B0B.toInt(), 0xFF5A555C.toInt(), 0xFF1A1614.toInt(),
                displayBg = 0xFF140C09.toInt(), displayBg2 = 0xFF0A0806.toInt(), displayInk = 0xFFE9CC8A.toInt(),
                keypad = 0xFF1A1613.toInt(), numeroKeypad = NumeroPad.GRANDE,
                pads = PadsOscuros(0xFF0B0A0B.toInt(), 0xFF3A2118.toInt(), 0xFF0B0A0B.toInt(),
                    0xFFC9A23A.toInt(), Color.argb(46, 201, 162, 58), Color.argb(72, 110, 30, 40)))),
        skin("fabulosa", "Fabulosa", "#05070B", "#0B0F15", "#14181F", "#EEF2F6",
            "#21D19F", "#E2382A", "#021510",
            listOf("#E2382A", "#FFB000", "#21D19F", "#3659FF", "#C724B1", "#A084DC",
                "#FF7AA2", "#FFD166", "#0CC0DF", "#7CC242", "#3DAFFF", "#EEF2F6")),
        skin("amsterdam", "Amsterdam", "#0E120D", "#0A0E0A", "#182018", "#E2E8D6",
            "#FF6A00", "#C8D24A", "#0E120D",
            listOf("#FF6A00", "#7A8E3C", "#C8D24A", "#E0D9BE", "#2E6B55", "#8E9A7E",
                "#FFA047", "#5F7A66", "#B9C0A2", "#D9CFA9", "#3A5240", "#E2E8D6")),
    )

    /**
     * The getters below read this each time, so reassigning it affects only code that reads
     * afterwards.
     */
    var actual: Skin = Skins[0]
    val bg get() = actual.bg
    val panel get() = actual.panel
    val tinta get() = actual.tinta
    val acento get() = actual.acento
    val acento2 get() = actual.acento2
    val acentoTinta get() = actual.acentoTinta
    fun tenue(a: Float) = conAlfa(actual.tinta, a)
    /**
     * i must be non-negative, because a negative remainder would index out of range. Skins built
     * by skin() have 14 colours, so pista 14 reuses colour 0.
     */
    fun colorPista(i: Int) = actual.pistas[i % actual.pistas.size]
    val skins get() = Skins
    /**
     * An unknown id silently falls back to the first skin instead of failing.
     */
    fun porId(id: String) = Skins.firstOrNull { it.id == id } ?: Skins[0]
}
