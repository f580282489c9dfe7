/*
 * Keeps the catalog of UMP plugins and the helpers around it, and runs a self-test of their DSP.
 * Each catalog entry pairs parameter definitions (range, default, unit, optional choice labels)
 * with UI sections and a factory lambda that builds a fresh DSP object. Section lists refer to
 * parameters by their position in params, so reordering or inserting a parameter means updating
 * every index list that points past it. def() finds an entry by its four-letter subtype.
 * autoprueba() creates each DSP, calls preparar with the sample rate, and feeds it blocks through
 * procesar with the default values, reporting output that blows up or goes quiet.
 */
package com.lorvilix.ump

import java.util.Random
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Plugins UMP: catálogo de definiciones (parámetros, secciones y fábrica del DSP),
 * tempo compartido y autoprueba de los DSP.
 */
object PluginsUMP {

    /** Código de fabricante UMP. */
    const val FABRICANTE = 0x55_4D_50_78L // 'UMPx'
    /**
     * Brand label kept as a constant next to the manufacturer code.
     */
    const val MARCA = "UMP"

    /**
     * Volatile makes a write from one thread visible to others that read the tempo. It does not
     * make read-modify-write sequences such as bpm += 1 atomic.
     */
    @Volatile
    var bpm: Float = 90f

    /**
     * The position of each name is the value of a Precise band's Type parameter, whose range 0..5
     * matches these six names. inicioPreciso indexes this list too, so 3f means "High-pass" and 4f
     * means "Low-pass". Reordering the names changes what saved values and initial types mean.
     */
    private val tiposPreciso = listOf("Bell", "Low shelf", "High shelf", "High-pass", "Low-pass", "Notch")
    /** Tipo (índice en tiposPreciso) y frecuencia iniciales de cada banda de Precise. */
    private val inicioPreciso = listOf(3f to 40f, 1f to 120f, 0f to 400f, 0f to 1500f, 2f to 6000f, 4f to 16000f)

    /** Código de cuatro caracteres: los primeros 4 bytes UTF-8 de [s], big-endian. */
    fun fcc(s: String): Long {
        // The value is built up most significant byte first, so earlier characters land in the
        // higher bits.
        var x = 0L
        // Only the first four bytes are used. A shorter string is not padded: "ab" gives 0x6162,
        // not 0x61620000. A multibyte UTF-8 character can be cut at the fourth byte.
        for (b in s.toByteArray(Charsets.UTF_8).take(4)) {
            // Masking with 0xff stops a negative byte (non-ASCII) from being sign-extended, which
            // would otherwise fill the upper bits with ones. With at most four shifts of 8, the
            // result fits in 32 bits and stays non-negative.
            x = (x shl 8) or (b.toLong() and 0xffL)
        }
        // Four bytes "UMPx" would produce the same layout as the FABRICANTE constant above.
        return x
    }

    /** El catálogo completo de los UMP, en orden. */
    val catalogo: List<DefPluginUMP> = listOf(
        // "ucan" — Channel: EQ de consola con filtros, 4 bandas y color.
        DefPluginUMP(
            subtipo = "ucan", nombre = "Channel", tipo = "Console EQ",
            resumen = "British console EQ: filters, 4 bands and color. " +
                "The bells get narrower the more you boost, just like on a console.",
            params = listOf(
                ParamUMP("High-pass", 20f, 500f, 20f, UnidadUMP.HZ),
                ParamUMP("Low-pass", 3000f, 20000f, 20000f, UnidadUMP.HZ),
                ParamUMP("Low", -15f, 15f, 0f, UnidadUMP.DB),
                ParamUMP("Frequency", 30f, 450f, 100f, UnidadUMP.HZ),
                ParamUMP("Bell", 0f, 1f, 0f, UnidadUMP.ONOFF),
                ParamUMP("Low mid", -15f, 15f, 0f, UnidadUMP.DB),
                ParamUMP("Frequency", 200f, 2500f, 600f, UnidadUMP.HZ),
                ParamUMP("Q", 0.5f, 4f, 1f, UnidadUMP.Q),
                ParamUMP("High mid", -15f, 15f, 0f, UnidadUMP.DB),
                ParamUMP("Frequency", 600f, 7000f, 2500f, UnidadUMP.HZ),
                ParamUMP("Q", 0.5f, 4f, 1f, UnidadUMP.Q),
                ParamUMP("High", -15f, 15f, 0f, UnidadUMP.DB),
                ParamUMP("Frequency", 1500f, 16000f, 8000f, UnidadUMP.HZ),
                ParamUMP("Bell", 0f, 1f, 0f, UnidadUMP.ONOFF),
                ParamUMP("Color", 0f, 100f, 0f, UnidadUMP.PCT),
                ParamUMP("Output", -12f, 12f, 0f, UnidadUMP.DB)
            ),
            secciones = listOf(
                "Filters" to listOf(0, 1),
                "Low" to listOf(2, 3, 4),
                "Low mid" to listOf(5, 6, 7),
                "High mid" to listOf(8, 9, 10),
                "High" to listOf(11, 12, 13),
                "Output" to listOf(14, 15)
            ),
            crear = { DSPCanal() }
        ),

        // "ufet" — FET: compresor rápido con 4 ratios más «All», Input/Output, attack, release y mix.
        DefPluginUMP(
            subtipo = "ufet", nombre = "FET", tipo = "Compressor",
            resumen = "Fast, punchy FET compressor, 1176 style. Turn up Input to compress " +
                "more; \"All\" is the mode that smashes. Mix = parallel compression.",
            params = listOf(
                ParamUMP("Input", 0f, 48f, 18f, UnidadUMP.DB),
                ParamUMP("Output", -24f, 24f, 0f, UnidadUMP.DB),
                ParamUMP("Attack", 0.02f, 0.8f, 0.25f, UnidadUMP.MS),
                ParamUMP("Release", 50f, 1100f, 250f, UnidadUMP.MS),
                ParamUMP("Ratio", 0f, 4f, 0f, UnidadUMP.LISTA, listOf("4:1", "8:1", "12:1", "20:1", "All")),
                ParamUMP("Mix", 0f, 100f, 100f, UnidadUMP.PCT)
            ),
            secciones = listOf(
                "Ratio" to listOf(4),
                "Compression" to listOf(0, 2, 3),
                "Output" to listOf(1, 5)
            ),
            medidor = "Reduction",
            crear = { DSPFET() }
        ),

        // "uesp" — Space: reverberación algorítmica (room, plate, hall o infinite) con freeze.
        DefPluginUMP(
            subtipo = "uesp", nombre = "Space", tipo = "Reverb",
            resumen = "Algorithmic reverb: room, plate, hall or infinite. " +
                "Freeze keeps the tail ringing forever.",
            params = listOf(
                ParamUMP("Mode", 0f, 3f, 2f, UnidadUMP.LISTA, listOf("Room", "Plate", "Hall", "Infinite")),
                ParamUMP("Size", 0f, 100f, 50f, UnidadUMP.PCT),
                ParamUMP("Decay", 0.2f, 20f, 2.5f, UnidadUMP.S),
                ParamUMP("Pre-delay", 0f, 250f, 20f, UnidadUMP.MS),
                ParamUMP("Brightness", 1500f, 16000f, 7000f, UnidadUMP.HZ),
                ParamUMP("Low cut", 20f, 600f, 90f, UnidadUMP.HZ),
                ParamUMP("Movement", 0f, 100f, 30f, UnidadUMP.PCT),
                ParamUMP("Width", 0f, 100f, 100f, UnidadUMP.PCT),
                ParamUMP("Mix", 0f, 100f, 30f, UnidadUMP.PCT),
                ParamUMP("Freeze", 0f, 1f, 0f, UnidadUMP.ONOFF)
            ),
            secciones = listOf(
                "Mode" to listOf(0),
                "Space" to listOf(1, 2, 3),
                "Color" to listOf(4, 5, 6),
                "Output" to listOf(7, 8, 9)
            ),
            crear = { DSPEspacio() }
        ),

        // "upol" — Dust: color retro (ruido de vinilo o cinta, wobble, distorsión, digital y cinta).
        DefPluginUMP(
            subtipo = "upol", nombre = "Dust", tipo = "Retro color",
            resumen = "Gives your sound some age: vinyl or tape noise, wobble, distortion, " +
                "digital (fewer bits) and tape. \"Amount\" turns everything up or down together.",
            params = listOf(
                ParamUMP("Amount", 0f, 100f, 100f, UnidadUMP.PCT),
                ParamUMP("Noise", 0f, 100f, 20f, UnidadUMP.PCT),
                ParamUMP("Type", 0f, 1f, 0f, UnidadUMP.LISTA, listOf("Vinyl", "Tape")),
                ParamUMP("Wobble", 0f, 100f, 25f, UnidadUMP.PCT),
                ParamUMP("Speed", 0f, 100f, 30f, UnidadUMP.PCT),
                ParamUMP("Distortion", 0f, 100f, 15f, UnidadUMP.PCT),
                ParamUMP("Digital", 0f, 100f, 0f, UnidadUMP.PCT),
                ParamUMP("Tape", 0f, 100f, 30f, UnidadUMP.PCT),
                ParamUMP("Tone", -100f, 100f, 0f, UnidadUMP.PCT),
                ParamUMP("Mix", 0f, 100f, 100f, UnidadUMP.PCT),
                ParamUMP("Output", -12f, 12f, 0f, UnidadUMP.DB)
            ),
            secciones = listOf(
                "Amount" to listOf(0),
                "Noise" to listOf(2, 1),
                "Wobble" to listOf(3, 4),
                "Distortion & digital" to listOf(5, 6),
                "Tape & tone" to listOf(7, 8),
                "Output" to listOf(9, 10)
            ),
            crear = { DSPPolvo() }
        ),

        // "upas" — Passive: EQ pasivo a válvula.
        DefPluginUMP(
            subtipo = "upas", nombre = "Passive", tipo = "Tube EQ",
            resumen = "Passive tube EQ, Pultec style: smooth and musical. " +
                "The trick: raise the low Boost and Atten at the same time (fat, clean low end).",
            params = listOf(
                ParamUMP("Frequency", 0f, 3f, 2f, UnidadUMP.LISTA, listOf("20", "30", "60", "100 Hz")),
                ParamUMP("Boost", 0f, 10f, 0f, UnidadUMP.Q),
                ParamUMP("Atten", 0f, 10f, 0f, UnidadUMP.Q),
                ParamUMP("Frequency", 0f, 6f, 4f, UnidadUMP.LISTA, listOf("3k", "4k", "5k", "8k", "10k", "12k", "16k")),
                ParamUMP("Boost", 0f, 10f, 0f, UnidadUMP.Q),
                ParamUMP("Width", 0f, 10f, 5f, UnidadUMP.Q),
                ParamUMP("Frequency", 0f, 2f, 1f, UnidadUMP.LISTA, listOf("5k", "10k", "20k")),
                ParamUMP("Atten", 0f, 10f, 0f, UnidadUMP.Q),
                ParamUMP("Tube", 0f, 100f, 20f, UnidadUMP.PCT),
                ParamUMP("Output", -12f, 12f, 0f, UnidadUMP.DB)
            ),
            secciones = listOf(
                "Low" to listOf(0, 1, 2),
                "High" to listOf(3, 4, 5),
                "High cut" to listOf(6, 7),
                "Tube & output" to listOf(8, 9)
            ),
            crear = { DSPPasivo() }
        ),

        // "uopt" — Optical: compresor óptico suave con un knob de reducción y otro de ganancia.
        DefPluginUMP(
            subtipo = "uopt", nombre = "Optical", tipo = "Compressor",
            resumen = "Optical compressor, LA-2A style: smooth, slow and glued. " +
                "One knob to compress and another for gain. Great on vocals and bass.",
            params = listOf(
                ParamUMP("Reduction", 0f, 100f, 40f, UnidadUMP.Q),
                ParamUMP("Gain", -12f, 24f, 0f, UnidadUMP.DB),
                ParamUMP("Mode", 0f, 1f, 0f, UnidadUMP.LISTA, listOf("Compress", "Limit")),
                ParamUMP("Character", 0f, 1f, 0f, UnidadUMP.LISTA, listOf("2A · tube", "3A · fast")),
                ParamUMP("Emphasis", 0f, 100f, 0f, UnidadUMP.PCT),
                ParamUMP("Mix", 0f, 100f, 100f, UnidadUMP.PCT)
            ),
            secciones = listOf(
                "Mode" to listOf(2, 3),
                "Compression" to listOf(0, 4),
                "Output" to listOf(1, 5)
            ),
            medidor = "Reduction",
            crear = { DSPOptico() }
        ),

        // "upre" — Precise: EQ paramétrico de 6 bandas (on/off, tipo, frecuencia, ganancia, Q) con analizador.
        DefPluginUMP(
            subtipo = "upre", nombre = "Precise", tipo = "Parametric EQ",
            resumen = "6-band parametric EQ with analyzer, Pro-Q style: tap a point to " +
                "turn it on and drag it. Bell, shelves, 24 dB high/low-pass and notch.",
            params = buildList {
                // Each band adds five parameters in a fixed order: on/off, type, frequency, gain,
                // Q. Band k therefore starts at index 5*k, with its frequency at 5*k+2.
                // inicioPreciso has six entries, so BANDAS larger than six would index past it.
                for (k in 0 until DSPPreciso.BANDAS) {
                    add(ParamUMP("Band ${k + 1}", 0f, 1f, 0f, UnidadUMP.ONOFF))
                    // The initial type and frequency come from inicioPreciso. The first band (k=0)
                    // starts as type 3, "High-pass", at 40 Hz, and the last as type 4, "Low-pass",
                    // at 16000 Hz.
                    add(ParamUMP("Type", 0f, 5f, inicioPreciso[k].first, UnidadUMP.LISTA, tiposPreciso))
                    add(ParamUMP("Frequency", 20f, 20000f, inicioPreciso[k].second, UnidadUMP.HZ))
                    add(ParamUMP("Gain", -24f, 24f, 0f, UnidadUMP.DB))
                    // The default Q of 0.707 is the Butterworth value, giving a maximally flat
                    // response for the pass filters.
                    add(ParamUMP("Q", 0.10f, 18f, 0.707f, UnidadUMP.Q))
                }
                // Output and Analyzer come after all the bands, so their indices are 5*BANDAS and
                // 5*BANDAS+1. Changing the band count moves them. Precise has an empty secciones
                // list, so no section indices need updating.
                add(ParamUMP("Output", -24f, 24f, 0f, UnidadUMP.DB))
                add(ParamUMP("Analyzer", 0f, 1f, 1f, UnidadUMP.ONOFF))
            },
            secciones = emptyList(),
            crear = { DSPPreciso() }
        ),

        // "ubus" — Bus: compresor VCA de consola para la mezcla.
        DefPluginUMP(
            subtipo = "ubus", nombre = "Bus", tipo = "Mix compressor",
            resumen = "Console VCA compressor, SSL style: the glue for your mix. " +
                "2:1 ratio and 2-4 dB on the meter so everything sounds together. " +
                "30 ms attack with Auto release is the classic.",
            params = listOf(
                ParamUMP("Threshold", -30f, 0f, -10f, UnidadUMP.DB),
                ParamUMP("Ratio", 0f, 2f, 0f, UnidadUMP.LISTA, listOf("2:1", "4:1", "10:1")),
                ParamUMP("Attack", 0f, 5f, 5f, UnidadUMP.LISTA, listOf("0.1", "0.3", "1", "3", "10", "30 ms")),
                ParamUMP("Release", 0f, 4f, 4f, UnidadUMP.LISTA, listOf("0.1", "0.3", "0.6", "1.2 s", "Auto")),
                ParamUMP("Makeup", 0f, 20f, 0f, UnidadUMP.DB),
                ParamUMP("Mix", 0f, 100f, 100f, UnidadUMP.PCT),
                ParamUMP("Detector filter", 0f, 3f, 0f, UnidadUMP.LISTA, listOf("Off", "60", "90", "150 Hz"))
            ),
            secciones = listOf(
                "Ratio" to listOf(1),
                "Attack" to listOf(2),
                "Release" to listOf(3),
                "Compression" to listOf(0, 4, 5),
                "Detector filter" to listOf(6)
            ),
            medidor = "Reduction",
            crear = { DSPBus() }
        ),

        // "ueco" — Echo: delay de cinta sincronizable al tempo o libre en ms.
        DefPluginUMP(
            subtipo = "ueco", nombre = "Echo", tipo = "Tape delay",
            resumen = "Tape delay: each repeat comes out darker and dirtier, " +
                "with the tape's wobble. Stays in time with the beat. " +
                "Feedback over 100 % runs away (just like the machine).",
            params = listOf(
                ParamUMP("Sync", 0f, 5f, 2f, UnidadUMP.LISTA, listOf("Free", "1/4", "1/8", "1/8 ·", "1/8 3", "1/16")),
                ParamUMP("Free time", 20f, 1500f, 350f, UnidadUMP.MS),
                ParamUMP("Feedback", 0f, 110f, 40f, UnidadUMP.PCT),
                ParamUMP("Stereo", 0f, 2f, 1f, UnidadUMP.LISTA, listOf("Mono", "Ping-pong", "Stereo")),
                ParamUMP("Wear", 0f, 100f, 25f, UnidadUMP.PCT),
                ParamUMP("Saturation", 0f, 100f, 30f, UnidadUMP.PCT),
                ParamUMP("Low cut", 20f, 1000f, 150f, UnidadUMP.HZ),
                ParamUMP("High cut", 1000f, 16000f, 5000f, UnidadUMP.HZ),
                ParamUMP("Mix", 0f, 100f, 30f, UnidadUMP.PCT),
                ParamUMP("Ducking", 0f, 100f, 0f, UnidadUMP.PCT)
            ),
            secciones = listOf(
                "Sync" to listOf(0),
                "Time" to listOf(1, 2),
                "Tape" to listOf(4, 5),
                "Repeat tone" to listOf(6, 7),
                "Stereo" to listOf(3),
                "Output" to listOf(8, 9)
            ),
            crear = { DSPEco() }
        ),

        // "udrv" — Drive: saturación y distorsión (cinta, válvula, transistor, fuzz).
        DefPluginUMP(
            subtipo = "udrv", nombre = "Drive", tipo = "Saturation",
            resumen = "Saturation and distortion: tape (round), tube (warm), " +
                "transistor (with bite) and fuzz (broken). " +
                "\"Protect lows\" keeps the 808 clean while the top gets dirty.",
            params = listOf(
                ParamUMP("Type", 0f, 3f, 0f, UnidadUMP.LISTA, listOf("Tape", "Tube", "Transistor", "Fuzz")),
                ParamUMP("Drive", 0f, 100f, 30f, UnidadUMP.PCT),
                ParamUMP("Tone", -100f, 100f, 0f, UnidadUMP.PCT),
                ParamUMP("Protect lows", 20f, 300f, 20f, UnidadUMP.HZ),
                ParamUMP("Mix", 0f, 100f, 100f, UnidadUMP.PCT),
                ParamUMP("Output", -24f, 12f, 0f, UnidadUMP.DB),
                ParamUMP("Auto gain", 0f, 1f, 1f, UnidadUMP.ONOFF)
            ),
            secciones = listOf(
                "Type" to listOf(0),
                "Saturation" to listOf(1, 2, 3),
                "Output" to listOf(4, 5, 6)
            ),
            crear = { DSPDrive() }
        ),

        // "uess" — Esses: de-esser con frecuencia, umbral, rango, modo y escucha de lo reducido.
        DefPluginUMP(
            subtipo = "uess", nombre = "Esses", tipo = "De-esser",
            resumen = "Takes the edge off the \"s\" and \"sh\" sounds in a vocal (and a harsh " +
                "hi-hat). Turn on \"Listen\" to hear only what gets turned down, and move " +
                "Frequency until you find the esses.",
            params = listOf(
                ParamUMP("Frequency", 2000f, 12000f, 6500f, UnidadUMP.HZ),
                ParamUMP("Threshold", -50f, 0f, -24f, UnidadUMP.DB),
                ParamUMP("Range", 0f, 24f, 10f, UnidadUMP.DB),
                ParamUMP("Mode", 0f, 1f, 0f, UnidadUMP.LISTA, listOf("Highs only", "Full band")),
                ParamUMP("Listen", 0f, 1f, 0f, UnidadUMP.ONOFF)
            ),
            secciones = listOf(
                "Mode" to listOf(3),
                "Esses" to listOf(0, 1, 2, 4)
            ),
            medidor = "Reduction",
            crear = { DSPEses() }
        )
    )

    /** Definición del plugin con ese subtipo, o null si no existe. */
    fun def(subtipo: String): DefPluginUMP? = catalogo.firstOrNull { it.subtipo == subtipo }

    /** Autocomprobación de los plugins del catálogo: estabilidad (sin NaN/Inf) y energía
     *  de salida con todos los parámetros en su valor por defecto. No es escucha: detecta DSP
     *  que se dispara o queda mudo. Devuelve "" si todo ok, o un reporte con las fallas. */
    fun autoprueba(): String {
        // One second of audio at this rate is the whole test length, because the input array below
        // has sr samples.
        val sr = 48_000
        // 48000 is not a multiple of 256: there are 187 full blocks and a final block of 128
        // samples, which minOf handles.
        val tam = 256
        // Collects one line per failing plugin.
        val fallas = StringBuilder()
        // Señal de prueba: seno 440 (30%) + un poco de ruido.
        val rnd = Random(7L)
        // The fixed seed makes the noise, and so every plugin's measured energy, the same on each
        // run.
        val entrada = FloatArray(sr) { i ->
            val s = sin(2.0 * PI * 440.0 * i / sr).toFloat()
            // Peak input is at most 0.3 + 0.05 = 0.35. The input RMS is about 0.21 (sine 0.3/√2 ≈
            // 0.212, plus uniform noise 0.05/√3 ≈ 0.029).
            s * 0.3f + (rnd.nextFloat() * 2f - 1f) * 0.05f
        }
        // One pair of buffers is shared by all plugins and blocks. procesar works on l and r in
        // place, and the result is read back from them, so they are refilled before every call.
        val l = FloatArray(tam); val r = FloatArray(tam)
        // Plugins are tested in catalog order, and each is checked on its own.
        for (plugin in catalogo) {
            // A new DSP instance per plugin means no filter or delay state carries over from an
            // earlier test.
            val dsp = plugin.crear()
            // preparar receives the rate before any processing, as processing at that rate
            // requires.
            dsp.preparar(sr.toDouble())
            // Defaults are taken from the definitions in parameter order. The same array is passed
            // unchanged to every block.
            val params = FloatArray(plugin.params.size) { plugin.params[it].def }
            var energia = 0.0
            // -1 means no non-finite sample has been seen yet. Otherwise it holds the absolute
            // sample index of the first one.
            var noFinito = -1
            var pos = 0
            // Advances through the signal in blocks until all sr samples have been processed.
            while (pos < sr) {
                // Normally 256; it is 128 for the last block (48000 − 187·256).
                val n = minOf(tam, sr - pos)
                // The same mono slice goes into both channels, so any difference between l and r
                // comes from the plugin.
                entrada.copyInto(l, 0, pos, pos + n)
                entrada.copyInto(r, 0, pos, pos + n)
                // Only the first n samples of each buffer are valid for this block.
                dsp.procesar(l, r, n, params)
                for (i in 0 until n) {
                    // A NaN or infinite sample is skipped so it cannot poison the energy sum. Only
                    // the first position is kept, so later blow-ups are not reported separately.
                    if (!l[i].isFinite() || !r[i].isFinite()) { if (noFinito < 0) noFinito = pos + i; continue }
                    // Energy is summed over both channels, in Double to avoid losing precision
                    // over 96000 additions.
                    energia += (l[i] * l[i] + r[i] * r[i]).toDouble()
                }
                // The loop ends when pos reaches sr.
                pos += n
            }
            // Dividing by 2*sr averages over every sample of both channels, including skipped
            // non-finite ones. A plugin passing the input at unity gain would give about 0.21.
            val rms = sqrt(energia / (sr * 2).toDouble())
            // The non-finite branch is checked first, so a plugin that produces NaN is reported
            // only for that, never also as silent.
            when {
                noFinito >= 0 -> fallas.append("${plugin.subtipo} (${plugin.nombre}): non-finite output at sample $noFinito\n")
                // 1e-4 is −80 dBFS, about 66 dB below the test signal, so only output that is
                // practically mute trips this check.
                rms < 1e-4 -> fallas.append("${plugin.subtipo} (${plugin.nombre}): silent output (rms $rms)\n")
            }
        }
        // trimEnd drops the final newline. With no failures the builder is still empty, so an
        // empty string means every plugin passed.
        return fallas.toString().trimEnd()
    }

}
