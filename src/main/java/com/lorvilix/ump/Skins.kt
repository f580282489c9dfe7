package com.lorvilix.ump

object Skins {

    // Carcasas de las skins de maquina.
    private val beige = maquina("#7a7d78", "#8f918c", "#999e99", "#8f8773", "#a3cc5c", "#8ab545",
        labelTint = "#1a290f", padLabel = "#f5f5f5")
    /**
     * Unlike beige, which keeps the default NumeroPad.CHICO and no pad fills, crema uses centred
     * numbers and sets both padsFlat and padsLit, which go to padVacio and cuadroBoton; its other
     * optional fields stay null.
     */
    private val crema = maquina("#cfcfcb", "#e3e3df", "#c9c8c2", "#9a988f", "#1c0d0c", "#0e0606",
        labelTint = "#ff3b2f", padLabel = "#1a1a1a", pads = NumeroPad.CENTRO, padsFlat = "#151515", padsLit = "#2c2c2c")
    /**
     * Uses centred pads like crema but passes no padsFlat or padsLit, so padVacio and cuadroBoton
     * stay null for this casing.
     */
    private val aluminio = maquina("#9ca2aa", "#b6bbc2", "#7c838c", "#868b93", "#2a5ee0", "#0f2a7a",
        labelTint = "#ff4a3d", padLabel = "#12161c", pads = NumeroPad.CENTRO)
    /**
     * Set up like aluminio, with centred numbers and no pad fills; only the colours differ.
     */
    private val carbon = maquina("#c6c6c3", "#dcdcd9", "#121314", "#0b0c0d", "#1a0710", "#0b0307",
        labelTint = "#ff3aa0", padLabel = "#141414", pads = NumeroPad.CENTRO)
    /**
     * This is the only casing that uses NumeroPad.ESQUINA and the only one that passes accent,
     * which becomes botonTinta; its pad fills stay null.
     */
    private val mk2 = maquina("#1c1c1e", "#2b2b2e", "#2c2d30", "#151517", "#0f0f0f", "#050505",
        labelTint = "#f4f4f4", padLabel = "#f4f4f4", pads = NumeroPad.ESQUINA, accent = "#ff9a2e")
    /**
     * Uses NumeroPad.NINGUNO and is the only casing given padsOscuros. That value is built here
     * with hex directly, because maquina passes padsOscuros through unchanged instead of
     * converting strings; setOf(1, 2, 3) is forwarded as it is.
     */
    private val ko2 = maquina("#c7c6c1", "#d9d8d3", "#cbcac4", "#a6a59f", "#161616", "#0a0a0a",
        labelTint = "#f5f5f5", padLabel = "#1b1b1b", pads = NumeroPad.NINGUNO,
        padsOscuros = PadsOscuros(hex("#2a2a2a"), hex("#3b3b3b"), hex("#f2f2f2"), setOf(1, 2, 3)))
    /**
     * This is the only casing with gridEntre set, which maquina passes on as the frente field of
     * Maquina; otherwise it uses centred pads and no fills.
     */
    private val lapiz = maquina("#d4952c", "#e8b24c", "#353535", "#0e0e0e", "#2b2b2b", "#1c1c1c",
        labelTint = "#efe8d6", padLabel = "#1a1a1a", pads = NumeroPad.CENTRO, gridEntre = true)
    /**
     * This is the only casing that uses NumeroPad.PIXEL and the only one with accents: four hex
     * strings mapped, in order, into franjas. Like crema, it also sets padsFlat and padsLit.
     */
    private val sxc = maquina("#141415", "#1d1e20", "#2a2b2d", "#a7aaae", "#151515", "#090909",
        labelTint = "#f4f4f4", padLabel = "#f2f2f2", pads = NumeroPad.PIXEL, padsFlat = "#19191a", padsLit = "#2c2d2f",
        accents = listOf("#c6ec3a", "#3fa9ff", "#9a85ff", "#f3a443"))

    /**
     * There are eighteen entries, nine generic and nine homage, and each has six padColores. Order
     * matters because de falls back to index 0, which makes estudio the default. Every homage
     * entry attaches a casing through maquina except plano, which has none and sets plano = true
     * instead.
     */
    val todos: List<Skin> = listOf(
        // --- GENERICAS ---
        skin("estudio", "Estudio", bg = "#141416", panel = "#1c1c20", borde = "#222227", texto = "#f2f0ea",
            acento = "#ff7a1a", acentoLuz = "#ffa052", padFondo = "#141416",
            padColores = listOf("#3b82f6", "#8b5cf6", "#ff7a1a", "#10b981", "#ec4899", "#8e8e99")),
        skin("consola", "Consola", bg = "#0a0a0a", panel = "#121212", borde = "#1f1f1f", texto = "#e4dfc4",
            acento = "#e8532a", acentoLuz = "#1fb5b0", padFondo = "#0a0a0a",
            padColores = listOf("#e8532a", "#1fb5b0", "#d8d3b6", "#b8b24a", "#ff8c5a", "#6f6f6f")),
        skin("tarjeta", "Tarjeta", bg = "#f2f2f2", panel = "#e9e9e9", borde = "#ffffff", texto = "#111111",
            acento = "#111111", acentoLuz = "#444444", padFondo = "#ffffff", light = true,
            padColores = listOf("#111111", "#3d3d3d", "#6b6b6b", "#2f4858", "#8c2f2f", "#9a9a9a")),
        skin("cohete", "Cohete", bg = "#efe2c3", panel = "#e6d7b4", borde = "#f6ecd2", texto = "#1d1a16",
            acento = "#e2702a", acentoLuz = "#2d5f6e", padFondo = "#f6ecd2", light = true,
            padColores = listOf("#e2702a", "#2d5f6e", "#1d1a16", "#c9a227", "#8a3b2c", "#4a7c59")),
        skin("cbrpnk", "CBRPNK", bg = "#0c0c0c", panel = "#141414", borde = "#222222", texto = "#ededed",
            acento = "#f2a35e", acentoLuz = "#5c8a5a", padFondo = "#0c0c0c",
            padColores = listOf("#f2a35e", "#c13b2e", "#5c8a5a", "#b8b8b8", "#e9d26a", "#6d8fcf")),
        skin("rigel", "Rigel", bg = "#1b1512", panel = "#241d19", borde = "#2e2520", texto = "#efe6d6",
            acento = "#e8703a", acentoLuz = "#f0b24a", padFondo = "#1b1512",
            padColores = listOf("#e8703a", "#f0b24a", "#f0405a", "#a89c8c", "#5b8c7a", "#6b5d52")),
        skin("papel", "Papel", bg = "#f3eee2", panel = "#ebe4d3", borde = "#fbf8f0", texto = "#2b2620",
            acento = "#c2412a", acentoLuz = "#d9654f", padFondo = "#fffaf0", light = true,
            padColores = listOf("#2f5d9e", "#6b4c9a", "#c2412a", "#2f8f5b", "#b03a6a", "#8a8172")),
        skin("noche", "Noche", bg = "#07070c", panel = "#0e0e17", borde = "#1a1a2a", texto = "#eae8ff",
            acento = "#b06cff", acentoLuz = "#5fe3ff", padFondo = "#07070c",
            padColores = listOf("#5fe3ff", "#b06cff", "#ff5d8f", "#5bffb0", "#ffd166", "#7d7d9c")),
        skin("terminal", "Terminal", bg = "#060806", panel = "#0a0f0a", borde = "#112011", texto = "#b9ffb9",
            acento = "#39ff14", acentoLuz = "#8dff6b", padFondo = "#031003",
            padColores = listOf("#39ff14", "#8dff6b", "#ffe14d", "#4fd1ff", "#ff5d5d", "#4f8a4f")),

        // --- HOMENAJE MAQUINAS ---
        skin("beige", "MPC", bg = "#ddd6c1", panel = "#d2cab2", borde = "#ece6d4", texto = "#2c2b28",
            acento = "#c43c30", acentoLuz = "#5b9a3c", padFondo = "#f6f1e3",
            light = true, padColores = listOf("#3b6fb0", "#7a5aa6", "#d08a2a", "#5b9a3c", "#b0476e", "#6d6f6a"), maquina = beige),
        skin("crema", "303", bg = "#e4e3de", panel = "#d9d8d2", borde = "#efeeea", texto = "#1c1c1c",
            acento = "#d0312d", acentoLuz = "#7d7a72", padFondo = "#f6f1e3",
            light = true, padColores = listOf("#c8322b", "#e25b3c", "#3c6fa8", "#d9a62e", "#4f8a5c", "#8a8578"), maquina = crema),
        skin("aluminio", "404", bg = "#c6cad0", panel = "#bcc0c7", borde = "#dde0e5", texto = "#1b2230",
            acento = "#ef4b45", acentoLuz = "#2e5bd8", padFondo = "#ffffff",
            light = true, padColores = listOf("#ff6b5e", "#ef4b45", "#2e5bd8", "#5aa7ff", "#f2a33a", "#7d8590"), maquina = aluminio),
        skin("carbon", "202", bg = "#1c1d1f", panel = "#17181a", borde = "#2a2b2e", texto = "#f2f2f2",
            acento = "#ff2d95", acentoLuz = "#ff6ec7", padFondo = "#1a0010",
            padColores = listOf("#ff2d95", "#ff6ec7", "#ff9a3c", "#7cc4e0", "#a8d672", "#9a9a9a"), maquina = carbon),
        skin("mk2", "404 MKII", bg = "#3b3c3f", panel = "#323335", borde = "#26272a", texto = "#ececec",
            acento = "#ff8c1a", acentoLuz = "#e8414b", padFondo = "#1a1a1a",
            padColores = listOf("#ff8c1a", "#ffb15c", "#e8414b", "#5fb3ff", "#9ad06a", "#8a8a8a"), maquina = mk2),
        skin("ko2", "KO-II", bg = "#dcdbd6", panel = "#d2d1cb", borde = "#e9e8e3", texto = "#1b1b1b",
            acento = "#ff5a1f", acentoLuz = "#2b2b2b", padFondo = "#ffffff", light = true,
            padColores = listOf("#ff5a1f", "#2b2b2b", "#3d7be0", "#e8b52a", "#4f9a5c", "#8a8984"), maquina = ko2),
        skin("plano", "Walkman", bg = "#23558f", panel = "#1f4c82", borde = "#28609f", texto = "#f4f7fc",
            acento = "#ffffff", acentoLuz = "#a9cdf5", padFondo = "#1f4c82",
            padColores = listOf("#ffffff", "#a9cdf5", "#ffd88a", "#9be3c4", "#ffb0c0", "#c9d6e6"), plano = true),
        skin("lapiz", "Lápiz", bg = "#4a4a4a", panel = "#414141", borde = "#3a3a3a", texto = "#efe8d6",
            acento = "#d9646e", acentoLuz = "#e0a53a", padFondo = "#1a1a1a",
            padColores = listOf("#d9646e", "#e0a53a", "#b9b9b4", "#efe8d6", "#8fae6b", "#7a7a7a"), maquina = lapiz),
        skin("sxc", "SXC", bg = "#ececed", panel = "#e2e3e4", borde = "#f7f7f8", texto = "#1b1c1e",
            acento = "#7cb305", acentoLuz = "#8f7bff", padFondo = "#111111", light = true,
            padColores = listOf("#a8d81f", "#3fa9ff", "#8f7bff", "#f29a2e", "#ff5fa2", "#8a8d91"), maquina = sxc)
    )

    fun de(id: String): Skin = todos.find { it.id == id } ?: todos[0]
}

/**
 * Arma un skin con colores hex, campo a campo en el orden de Skin: panel va a barra, borde a
 * panel, texto a tinta, acentoLuz a acento2, padFondo a tintaAcento y padColores a pads.
 */
private fun skin(
    id: String, nombre: String, bg: String, panel: String, borde: String, texto: String,
    acento: String, acentoLuz: String, padFondo: String, padColores: List<String>,
    light: Boolean = false, maquina: Maquina? = null, plano: Boolean = false
) = Skin(id, nombre, hex(bg), hex(panel), hex(borde), hex(texto), hex(acento), hex(acentoLuz), hex(padFondo),
    padColores.map { hex(it) }, light, maquina, plano)

/**
 * Pasa los argumentos a los campos de Maquina por posición: goma, clara→chasis, placa→rack, sombra,
 * lcd→displayBg, lcd2→displayBg2, labelTint→displayInk, padLabel→keypad, pads→numero,
 * padsFlat→padVacio, padsLit→cuadroBoton, accent→botonTinta, padsOscuros, gridEntre→frente,
 * accents→franjas. Los opcionales nulos quedan nulos, sin leerse.
 */
private fun maquina(
    goma: String, clara: String, placa: String, sombra: String, lcd: String, lcd2: String,
    labelTint: String, padLabel: String, pads: NumeroPad = NumeroPad.CHICO,
    padsFlat: String? = null, padsLit: String? = null, accent: String? = null,
    padsOscuros: PadsOscuros? = null, gridEntre: Boolean = false, accents: List<String>? = null
) = Maquina(hex(goma), hex(clara), hex(placa), hex(sombra), hex(lcd), hex(lcd2), hex(labelTint), hex(padLabel),
    pads, padsFlat?.let { hex(it) }, padsLit?.let { hex(it) }, accent?.let { hex(it) },
    padsOscuros, gridEntre, accents?.map { hex(it) })
