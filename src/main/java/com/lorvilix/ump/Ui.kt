/*
 * Builds Android views and dialogs in code, painting each one from Tema.actual at the moment it is
 * created. Drawables from caja give rounded fills and borders sized in dp, and conRelieve stacks a
 * shadow layer under them when the theme has a maquina. fila and columna configure a LinearLayout
 * in place and return it, so children can be chained onto the result. alApretar gives every
 * tappable piece the same dimming feedback. hoja is the dialog shell that pedirTexto and confirmar
 * fill, while pantalla wraps content in a full-screen dialog. Colors are read only at build time,
 * so views built earlier keep their old theme.
 */
package com.lorvilix.ump

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

/**
 * Vocabulario visual de UMP: cajas, texto, armado de filas y columnas, hojas y
 * controles, todos pintados con el tema actual al crearse.
 */

val Context.densidad get() = resources.displayMetrics.density
/**
 * toInt truncates rather than rounds: at density 2.75, dp(5) is 13.75 and becomes 13 pixels.
 */
fun Context.dp(v: Number) = (v.toFloat() * densidad).toInt()
fun View.dp(v: Number) = context.dp(v)
// Las mismas medidas en forma de función, como las llaman muchos archivos: dp(ctx, 8), dp(vista, 8).
@JvmName("dpDe") fun dp(ctx: Context, v: Number) = ctx.dp(v)
@JvmName("dpEn") fun dp(vista: View, v: Number) = vista.dp(v)
@JvmName("densidadDe") fun getDensidad(ctx: Context) = ctx.densidad

const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

// ── Cajas. El bisel son dos capas: relleno + sombra corrida abajo ────────────

fun caja(
    color: Int, radio: Float, ctx: Context,
    borde: Int? = null, grueso: Float = 1f, capsula: Boolean = false,
    // Otros nombres con que los llamadores piden la cápsula (todos con radio 0) y el borde.
    pildora: Boolean = false, redondo: Boolean = false, homogeneo: Boolean = false, tocable: Boolean = false,
    circulo: Boolean = false, embebido: Boolean = false, presionable: Boolean = false, fill: Boolean = false,
    relleno: Boolean = false, stroke: Int? = null,
) = GradientDrawable().apply {
    setColor(color)
    val capsula = capsula || pildora || redondo || homogeneo || tocable || circulo || embebido || presionable || fill || relleno
    val borde = borde ?: stroke
    // capsula ignores radio and asks for a 999 dp radius, so both ends come out fully round.
    cornerRadius = if (capsula) 999f * ctx.densidad else radio * ctx.densidad
    if (borde != null) {
        // The stroke never drops below one pixel: grueso 0.3 at density 2 truncates to 0 and is
        // raised to 1.
        setStroke((grueso * ctx.densidad).toInt().coerceAtLeast(1), borde)
    }
}

/** Si el tema tiene máquina, agrega la sombra debajo; si no, devuelve la caja tal cual. */
fun conRelieve(d: GradientDrawable, ctx: Context, radio: Float, capsula: Boolean = false): Drawable {
    // Without a maquina there is no shadow, and the plain fill is returned unwrapped.
    val m = Tema.actual.maquina ?: return d
    val sombra = caja(m.sombra, radio, ctx, capsula = capsula)
    return LayerDrawable(arrayOf(sombra, d)).apply {
        // The shadow layer is drawn first and is pushed down by baja, while the fill is lifted by
        // the same amount. This leaves a baja-tall strip of shadow showing below the fill, about 7
        // px at density 3.
        val baja = (2.5f * ctx.densidad).toInt()
        setLayerInset(0, 0, baja, 0, 0)
        setLayerInset(1, 0, 0, 0, baja)
    }
}
@JvmName("conRelieveEn") fun GradientDrawable.conRelieve(ctx: Context, radio: Float, capsula: Boolean = false) = conRelieve(this, ctx, radio, capsula)

// ── Texto. Tamaño en sp y peso ───────────────────────────────────────────────

fun texto(
    ctx: Context, t: String, sp: Float,
    color: Int = Tema.actual.tinta, peso: Int = Typeface.NORMAL, mono: Boolean = false,
    // negrita/bold suman BOLD al peso, italic suma ITALIC, centrado centra y todas deja varias líneas.
    negrita: Boolean = false, bold: Boolean = false, italic: Boolean = false, centrado: Boolean = false, todas: Boolean = false,
) = TextView(ctx).apply {
    text = t
    textSize = sp
    setTextColor(color)
    includeFontPadding = false
    // peso is passed as the Typeface style, so it expects constants such as Typeface.BOLD.
    typeface = Typeface.create(if (mono) "monospace" else "sans-serif",
        peso or (if (negrita || bold) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0))
    isSingleLine = !todas
    if (centrado) gravity = Gravity.CENTER
}
@JvmName("textoEn") fun Context.texto(t: String, sp: Float, color: Int = Tema.actual.tinta, peso: Int = Typeface.NORMAL, mono: Boolean = false) =
    texto(this, t, sp, color, peso, mono)

fun icono(ctx: Context, nombre: String, color: Int, tam: Int, grueso: Boolean = false) =
    View(ctx).apply {
        // The icon is the view's background, so it stretches to the square tam×tam dp size set
        // below.
        background = Icono(nombre, color, grueso)
        layoutParams = LinearLayout.LayoutParams(ctx.dp(tam), ctx.dp(tam))
    }
@JvmName("iconoEn") fun Context.icono(nombre: String, color: Int, tam: Int, grueso: Boolean = false) = icono(this, nombre, color, tam, grueso)

// ── Armado. Como jQuery: div.fila().hijo().hijo() ────────────────────────────

fun LinearLayout.fila(gap: Int = 0, centro: Boolean = true) = apply {
    orientation = LinearLayout.HORIZONTAL
    if (centro) gravity = Gravity.CENTER_VERTICAL
    if (gap > 0) {
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        // The gap is a transparent divider of gap dp placed only between children, never before
        // the first child or after the last.
        dividerDrawable = GradientDrawable().apply { setSize(context.dp(gap), context.dp(gap)); setColor(0) }
    }
}

fun LinearLayout.columna(gap: Int = 0) = apply {
    orientation = LinearLayout.VERTICAL
    if (gap > 0) {
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerDrawable = GradientDrawable().apply { setSize(context.dp(gap), context.dp(gap)); setColor(0) }
    }
}
// Las mismas en forma de función, como las llaman muchos archivos: fila(LinearLayout(ctx), 8).
@JvmName("filaDe") fun fila(l: LinearLayout, gap: Int = 0, centro: Boolean = true) = l.fila(gap, centro)
@JvmName("columnaDe") fun columna(l: LinearLayout, gap: Int = 0) = l.columna(gap)

/**
 * A width or height of 0 combined with peso 1 makes siblings share the leftover space equally.
 */
fun lp(w: Int, h: Int, peso: Float = 0f) = LinearLayout.LayoutParams(w, h, peso)

// ── Interacción. Cero animaciones, se apaga al apretar ───────────────────────

fun View.alApretar(f: () -> Unit) {
    isClickable = true
    setOnClickListener { f() }
    // This listener replaces any earlier touch listener. Returning false lets the click still
    // fire, and CANCEL restores alpha so a dragged-off press does not stay dimmed.
    setOnTouchListener { v, e ->
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> v.alpha = 0.55f
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
        }
        false
    }
}
@JvmName("alApretarEn") fun alApretar(v: View, f: () -> Unit) = v.alApretar(f)

// ── La hoja. Un título, el contenido y los botones: Close si no hay acción,
// Cancel y la acción si la hay. ──────────────────────────────────────────────

fun hoja(
    ctx: Context, titulo: String, contenido: View,
    accion: String?, f: () -> Unit,
): Dialog {
    val k = Tema.actual
    val d = Dialog(ctx)
    d.requestWindowFeature(Window.FEATURE_NO_TITLE)

    // The sheet is fixed at 92% of the screen width. The same value is reused if the height is
    // capped below.
    val ancho = (ctx.resources.displayMetrics.widthPixels * .92).toInt()
    val raiz = LinearLayout(ctx).columna(gap = 12).apply {
        background = caja(k.panel, 16f, ctx)
        setPadding(ctx.dp(18), ctx.dp(16), ctx.dp(18), ctx.dp(12))
    }

    raiz.addView(texto(ctx, titulo, 17f, k.tinta, Typeface.BOLD).apply { ellipsize = TextUtils.TruncateAt.END })
    raiz.addView(contenido, lp(MATCH, WRAP))

    val botones = LinearLayout(ctx).fila(gap = 16).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    // The first button only dismisses. Its label reads Close or Cancel depending on whether a
    // second action exists.
    botones.addView(texto(ctx, if (accion == null) "Close" else "Cancel", 15f, k.acento, Typeface.BOLD).apply {
        setPadding(ctx.dp(8), ctx.dp(8), ctx.dp(8), ctx.dp(8))
        alApretar { d.dismiss() }
    })
    if (accion != null) {
        botones.addView(texto(ctx, accion, 15f, k.acento, Typeface.BOLD).apply {
            setPadding(ctx.dp(8), ctx.dp(8), ctx.dp(8), ctx.dp(8))
            // f runs before dismiss, so it can still read views inside the sheet.
            alApretar { f(); d.dismiss() }
        })
    }
    raiz.addView(botones, lp(MATCH, WRAP))

    d.setContentView(raiz)
    d.window?.apply {
        // A transparent window background lets the rounded panel corners show instead of a square
        // frame.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setLayout(ancho, WRAP)
    }
    // The dialog is shown before the post below, because the root only gets a measured height once
    // it is attached and laid out.
    d.show()

    // Si la hoja pasa del 80% del alto de pantalla, se limita a ese tope y el
    // contenido toma el espacio que sobra.
    raiz.post {
        val tope = (ctx.resources.displayMetrics.heightPixels * .80).toInt()
        // Example: with a 2400 px screen, tope is 1920. A 2100 px sheet gets contenido switched to
        // height 0 and weight 1, so the title and buttons keep their size and contenido shrinks to
        // fit. The cast holds because contenido was added with lp.
        if (raiz.height > tope) {
            (contenido.layoutParams as LinearLayout.LayoutParams)
                .apply { height = 0; weight = 1f }
            d.window?.setLayout(ancho, tope)
        }
    }
    return d
}

fun pedirTexto(
    ctx: Context, titulo: String, valor: String, accion: String = "Save",
    numero: Boolean = false, f: (String) -> Unit,
) {
    val campo = EditText(ctx).apply {
        setText(valor)
        setSelectAllOnFocus(true)
        setTextColor(Tema.actual.tinta)
        isSingleLine = true
        // Digits and a decimal point are allowed, but the text still reaches f unparsed as a
        // String.
        if (numero) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }
    // The lambda reads campo only when the action is tapped, so it gets the edited text.
    hoja(ctx, titulo, campo, accion) { f(campo.text.toString()) }
    // Focusing after the sheet is shown makes setSelectAllOnFocus select the preset value.
    campo.requestFocus()
}

fun confirmar(ctx: Context, pregunta: String, accion: String, f: () -> Unit) {
    hoja(ctx, pregunta, texto(ctx, "This can't be undone.", 13f, Tema.actual.tenue), accion, f)
}

// ── Menús. Las opciones sin acción quedan deshabilitadas.

fun menu(ancla: View, opciones: List<Pair<String, (() -> Unit)?>>) {
    val m = PopupMenu(ancla.context, ancla)
    // Each item id equals its list index, which is how the click listener finds the matching pair.
    opciones.forEachIndexed { i, (t, f) -> m.menu.add(0, i, i, t).isEnabled = f != null }
    // Returning true marks the click as handled; disabled items never reach this listener.
    m.setOnMenuItemClickListener { opciones[it.itemId].second?.invoke(); true }
    m.show()
}
/** El ancla es la vista misma: v.menu(opciones). */
@JvmName("menuEn") fun View.menu(opciones: List<Pair<String, (() -> Unit)?>>) = menu(this, opciones)

/** Etiqueta en cápsula con icono y texto opcional; atenuada y sin toque si no está activa. */
fun etiqueta(ctx: Context, t: String, ic: String, activa: Boolean = true, enabled: Boolean = true, f: (View) -> Unit): LinearLayout =
    LinearLayout(ctx).fila(gap = 5).apply {
        val activa = activa && enabled
        val k = Tema.actual
        // Because capsula overrides the radius, the 0f radius has no effect.
        background = caja(k.panel, 0f, ctx, capsula = true)
        setPadding(ctx.dp(10), 0, ctx.dp(10), 0)
        addView(icono(ctx, ic, k.tinta, 14))
        if (t.isNotEmpty()) addView(texto(ctx, t, 12f, k.tinta, Typeface.BOLD))
        alpha = if (activa) 1f else .35f
        // An inactive label gets no listener at all, so it is dimmed and ignores taps.
        if (activa) alApretar { f(this) }
    }

/** Selector segmentado: fondo tenue con la opción elegida resaltada. */
fun segmentado(ctx: Context, opciones: List<String>, sel: Int, alto: Int = 32, f: (Int) -> Unit): LinearLayout =
    LinearLayout(ctx).fila(gap = 2).apply {
        val k = Tema.actual
        background = caja(k.tinta.conAlfa(.08f), 9f, ctx)
        setPadding(ctx.dp(2), ctx.dp(2), ctx.dp(2), ctx.dp(2))
        opciones.forEachIndexed { i, t ->
            addView(texto(ctx, t, 13f, k.tinta, if (i == sel) Typeface.BOLD else Typeface.NORMAL).apply {
                gravity = Gravity.CENTER
                // On a light theme the chosen option is solid white; otherwise it is white at 18%
                // alpha.
                if (i == sel) background = caja(if (k.claro) Color.WHITE else Color.WHITE.conAlfa(.18f), 7f, ctx)
                alApretar { f(i) }
            }, lp(0, ctx.dp(alto - 4), 1f))
        }
    }

fun filaAjuste(ctx: Context, t: String, control: View, anchoNombre: Int = 82) =
    LinearLayout(ctx).fila(gap = 10).apply {
        // The name column has a fixed width, and the control takes the rest of the row.
        addView(texto(ctx, t, 12f, Tema.actual.tinta, Typeface.BOLD), lp(ctx.dp(anchoNombre), WRAP))
        addView(control, lp(0, WRAP, 1f))
    }

/** Slider con los colores del tema. `f` recibe el valor mientras se arrastra;
 *  `alSoltar` se llama al soltarlo. */
fun deslizador(
    ctx: Context, valor: Double, de: Double, a: Double,
    alSoltar: (() -> Unit)? = null,
    f: (Double) -> Unit,
) = SeekBar(ctx).apply {
    max = 1000
    // valor is mapped onto 0–1000 and clamped: valor 0.25 with de 0 and a 1 gives 250, and values
    // outside de..a pin to an end.
    progress = (((valor - de) / (a - de)) * 1000).toInt().coerceIn(0, 1000)
    progressTintList = ColorStateList.valueOf(Tema.actual.acento)
    thumbTintList = progressTintList
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(sb: SeekBar, v: Int, u: Boolean) {
            // Only user-driven changes reach f, mapped back as de + (a-de)·v/1000: v 250 gives
            // 0.25 for the range 0..1.
            if (u) f(de + (a - de) * v / 1000.0)
        }
        override fun onStartTrackingTouch(sb: SeekBar) {}
        override fun onStopTrackingTouch(sb: SeekBar) { alSoltar?.invoke() }
    })
}

fun aviso(ctx: Context, t: String) = Toast.makeText(ctx, t, Toast.LENGTH_SHORT).show()

/** La PANTALLA: un diálogo a pantalla completa cuya raíz es un FrameLayout con el
 *  fondo del tema que respeta las insets del sistema; la barra de estado se pinta
 *  del mismo fondo. */
fun pantalla(ctx: Context, contenido: View, alCerrar: () -> Unit = {}): Dialog {
    val d = Dialog(ctx, android.R.style.Theme_DeviceDefault_NoActionBar)
    val raiz = FrameLayout(ctx).apply {
        setBackgroundColor(Tema.actual.fondo)
        // fitsSystemWindows pads the root away from the system bars, while the themed background
        // still fills behind them.
        fitsSystemWindows = true
    }
    raiz.addView(contenido, FrameLayout.LayoutParams(MATCH, MATCH))
    d.setContentView(raiz)
    d.window?.statusBarColor = Tema.actual.fondo
    // alCerrar runs on every dismissal, including the back button, not only on explicit closes.
    d.setOnDismissListener { alCerrar() }
    d.show()
    return d
}
