/*
 * Extracts the numbers stored under the key umpValores from either a binary plist or XML text, and
 * writes such a list back as XML. umpValores checks the bplist00 magic first and hands the bytes
 * to binario, which reads the 32-byte trailer and walks the object table recursively. Otherwise it
 * pulls the array out of the text with regular expressions. Any exception on either path yields
 * null through runCatching.
 */
package com.lorvilix.ump

/**
 * Lectura de calibrados de presión: plist XML, plist BINARIO (bplist00) o
 * un XML propio con la clave umpValores. Parser de bplist00 escrito a mano.
 */
object Plist {

    /** Extrae el array umpValores de cualquiera de los formatos. */
    fun umpValores(b: ByteArray): List<Double>? = runCatching {
        // Requiring more than 40 bytes leaves room for the 8-byte header plus the 32-byte trailer
        // that binario reads from the end.
        if (b.size > 40 && String(b, 0, 8, Charsets.US_ASCII) == "bplist00") {
            @Suppress("UNCHECKED_CAST")
            val root = binario(b) as? Map<Any, Any>
            // A root that is not a dictionary, or one without an umpValores list, gives null; a
            // non-numeric element throws in the map below and also ends as null.
            val vals = (root?.get("umpValores") as? List<Any>) ?: return@runCatching null
            return@runCatching vals.map { (it as Number).toDouble() }
        }
        val xml = String(b, Charsets.UTF_8)
        val m = Regex("<key>umpValores</key>\\s*<array>(.*?)</array>", RegexOption.DOT_MATCHES_ALL).find(xml)
            ?: return@runCatching null
        // Only real and integer entries are taken, in document order; any text that does not parse
        // as Double throws, so the whole result becomes null.
        Regex("<(?:real|integer)>([^<]*)</").findAll(m.groupValues[1])
            .map { it.groupValues[1].trim().toDouble() }.toList()
    }.getOrNull()

    fun xmlUmp(v: List<Double>): String =
        """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0"><dict><key>umpValores</key><array>""" +
        v.joinToString("") { "<real>$it</real>" } + "</array></dict></plist>\n"

    // ── bplist00 → estructura Kotlin (Map/List/String/Number/Boolean) ──

    private fun leerNumero(b: ByteArray, at: Int, n: Int): Long {
        var x = 0L; for (k in 0 until n) x = (x shl 8) or (b[at + k].toLong() and 0xFF); return x
    }

    private fun binario(b: ByteArray): Any? {
        val t = b.size - 32                                  // trailer de 32 bytes: tamaños de offset y referencia, raíz y offset de la tabla
        val tamOff = b[t + 6].toInt(); val tamRef = b[t + 7].toInt()
        val raiz = leerNumero(b, t + 16, 8).toInt()
        val tabla = leerNumero(b, t + 24, 8).toInt()
        fun objeto(indice: Int, hondo: Int): Any? {
            if (hondo > 16) return null                      // límite de profundidad
            var p = leerNumero(b, tabla + indice * tamOff, tamOff).toInt()
            // The high nibble is the type and the low nibble the count; for types 0x4, 0x5, 0x6,
            // 0xA and 0xD a value of 0x0F means the count follows as an integer of 2^k bytes.
            val m = b[p].toInt() and 0xFF; val tipo = m shr 4; var n = m and 0x0F; p++
            if (n == 0x0F && tipo in setOf(0x4, 0x5, 0x6, 0xA, 0xD)) { val e = 1 shl (b[p].toInt() and 0xF); p++; n = leerNumero(b, p, e).toInt(); p += e }
            return when (tipo) {
                0x0 -> if (m == 0x09) true else if (m == 0x08) false else null
                0x1 -> leerNumero(b, p, 1 shl n)
                // A real with n of 2 is a 4-byte float widened to Double; any other n reads 8
                // bytes as a double.
                0x2 -> if (n == 2) java.lang.Float.intBitsToFloat(leerNumero(b, p, 4).toInt()).toDouble()
                       else java.lang.Double.longBitsToDouble(leerNumero(b, p, 8))
                0x5 -> String(b, p, n, Charsets.US_ASCII)
                0x6 -> String(b, p, n * 2, Charsets.UTF_16BE)
                0xA -> (0 until n).map { objeto(leerNumero(b, p + it * tamRef, tamRef).toInt(), hondo + 1) }
                0xD -> LinkedHashMap<Any?, Any?>().apply {
                    for (j in 0 until n) {
                        val k = objeto(leerNumero(b, p + j * tamRef, tamRef).toInt(), hondo + 1)
                        val v = objeto(leerNumero(b, p + (n + j) * tamRef, tamRef).toInt(), hondo + 1)
                        put(k, v)
                    }
                }
                else -> null
            }
        }
        return objeto(raiz, 0)
    }
}
