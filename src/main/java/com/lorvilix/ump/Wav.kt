/*
 * Writes two float channels as an interleaved little-endian PCM WAV file behind a 44-byte header,
 * building it under a .tmp name first.
 */
package com.lorvilix.ump

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Escritor de WAV PCM estéreo (16 o 24 bits), streaming. */
object Wav {
    fun escribir(f: File, L: FloatArray, R: FloatArray, sr: Int, bits: Int = 24) {
        // Only the shorter channel's length is written, and the extra samples are dropped.
        val n = minOf(L.size, R.size); val bytesMuestra = bits / 8
        // For n = 1000 at 24 bits, datos is 6000, and the RIFF size adds the 36 header bytes that
        // follow that field.
        val datos = n * 2 * bytesMuestra
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + datos).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(2)
            .putInt(sr).putInt(sr * 2 * bytesMuestra).putShort((2 * bytesMuestra).toShort()).putShort(bits.toShort())
            .put("data".toByteArray()).putInt(datos)
        val tmp = File(f.path + ".tmp")
        tmp.outputStream().buffered(65536).use { o ->
            o.write(h.array()); val b = ByteArray(8192 * bytesMuestra); var k = 0
            for (i in 0 until n) for (x in floatArrayOf(L[i], R[i])) {
                val v = x.coerceIn(-1f, 1f)
                if (bits == 16) { val s = (v*32767f).toInt(); b[k++] = s.toByte(); b[k++] = (s shr 8).toByte() }
                else { val s = (v*8388607f).toInt(); b[k++] = s.toByte(); b[k++] = (s shr 8).toByte(); b[k++] = (s shr 16).toByte() }
                // The buffer holds exactly 8192 samples, so k reaches b.size exactly.
                if (k == b.size) { o.write(b); k = 0 }
            }
            o.write(b, 0, k)
        }
        // If the rename fails, the temp file is copied over the target and then deleted.
        if (!tmp.renameTo(f)) { tmp.copyTo(f, true); tmp.delete() }
    }
}
