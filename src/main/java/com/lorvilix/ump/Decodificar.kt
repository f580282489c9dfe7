/*
 * Decodes the first audio track of a file with the platform's MediaExtractor and MediaCodec into
 * interleaved stereo floats, then resamples that to the requested rate. Input and output run in
 * one loop: each pass feeds at most one compressed sample, then drains at most one decoded buffer,
 * which is converted and appended to a growing buffer. An output format change can update the
 * rate, channel count and sample encoding mid-stream. Decoding stops at end of stream or once the
 * frame count passes the ten-minute cap, and the shared ultimoCortado flag records whether that
 * cap was hit.
 */
package com.lorvilix.ump

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

/**
 * Decodificación de un audio (cualquier formato que ofrezca el sistema) a
 * flotantes estéreo, remuestreada a srSalida. Corta a los 10 minutos.
 */
object Decodificar {

    const val MAX_MIN = 10
    private const val MAX_SEGUNDOS = 600
    /** true si en la última [abrir] se cortó por los 10 minutos. */
    @Volatile var ultimoCortado = false

    /**
     * Any exception from extraction, decoding or resampling is swallowed and turns into a null
     * result.
     */
    fun abrir(f: File, srSalida: Int): Muestra? = runCatching { decodificar(f, srSalida) }.getOrNull()

    private fun decodificar(f: File, srSalida: Int): Muestra? {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(f.path)
            // Only the first track whose MIME type starts with "audio/" is used; a file with none
            // returns null.
            var pista = -1
            for (i in 0 until ex.trackCount) {
                val m = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                if (m.startsWith("audio/")) { pista = i; break }
            }
            if (pista < 0) return null
            ex.selectTrack(pista)
            val fmt = ex.getTrackFormat(pista)
            var srIn = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            // Un formato que el decodificador rechaza lo libera antes de salir.
            try { codec.configure(fmt, null, null, 0); codec.start() } catch (e: Throwable) { codec.release(); throw e }

            // Assumed 16-bit PCM until an output format change reports KEY_PCM_ENCODING.
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            var pcm = FloatArray(1 shl 16) // estéreo intercalado
            var n = 0
            val info = MediaCodec.BufferInfo()
            var finEntrada = false
            try {
                while (true) {
                    if (!finEntrada) {
                        // The timeout is in microseconds; a negative index means no input buffer
                        // was free, and the next pass retries.
                        val idx = codec.dequeueInputBuffer(10_000)
                        if (idx >= 0) {
                            val buf = codec.getInputBuffer(idx)!!
                            val leidos = ex.readSampleData(buf, 0)
                            if (leidos < 0) {
                                codec.queueInputBuffer(idx, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                finEntrada = true
                            } else {
                                codec.queueInputBuffer(idx, 0, leidos, ex.sampleTime, 0)
                                ex.advance()
                            }
                        }
                    }
                    val salida = codec.dequeueOutputBuffer(info, 10_000)
                    when {
                        salida == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val nf = codec.outputFormat
                            srIn = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            ch = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            if (nf.containsKey(MediaFormat.KEY_PCM_ENCODING))
                                pcmEncoding = nf.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        }
                        salida >= 0 -> {
                            val out = codec.getOutputBuffer(salida)!!.order(ByteOrder.nativeOrder())
                            out.position(info.offset)
                            out.limit(info.offset + info.size)
                            // Any encoding other than PCM float is read as 2-byte shorts.
                            val bytesMuestra = if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
                            val cuadros = info.size / bytesMuestra / ch
                            // Grows to at least double the size, or more if one buffer needs it,
                            // so appends stay amortized.
                            if (n + cuadros * 2 > pcm.size) {          // agranda el búfer
                                pcm = pcm.copyOf(max(pcm.size * 2, cuadros * 2 + n))
                            }
                            for (c in 0 until cuadros) {
                                var L = 0f; var R = 0f
                                // Every channel is read to advance the buffer, but only the first
                                // two are kept; mono is copied to both sides.
                                for (k in 0 until ch) {
                                    val v = if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT)
                                        out.float else out.short / 32768f
                                    when (k) { 0 -> L = v; 1 -> R = v }
                                }
                                if (ch == 1) R = L
                                pcm[n++] = L; pcm[n++] = R
                            }
                            codec.releaseOutputBuffer(salida, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                            // Frames are n / 2; at 44100 Hz the loop stops once more than
                            // 26,460,000 frames are stored.
                            if (n / 2 > srIn * MAX_SEGUNDOS) break    // tope duro de 10 min
                        }
                    }
                }
            } finally { codec.stop(); codec.release() }

            // Uses the final srIn, so it matches the check that ended the loop.
            ultimoCortado = n / 2 > srIn * MAX_SEGUNDOS
            val estereo = remuestrear(pcm, n / 2, srIn, srSalida)
            val z = estereo.size / 2
            // Splits the interleaved result into separate left and right arrays.
            return Muestra(FloatArray(z) { estereo[it * 2] }, FloatArray(z) { estereo[it * 2 + 1] }, srSalida)
        } finally { ex.release() }
    }

    /** Interpolación lineal sobre entrada estéreo intercalada. */
    fun remuestrear(x: FloatArray, cuadros: Int, de: Int, a: Int): FloatArray {
        // Equal rates still copy, which also trims the oversized decode buffer to exactly cuadros
        // frames.
        if (de == a) return x.copyOf(cuadros * 2)
        // Computed in Long because frames times rate can exceed Int range for long inputs.
        val salida = (cuadros.toLong() * a / de).toInt()
        val y = FloatArray(salida * 2)
        // Example with 44100 to 48000: paso is 0.91875, so output frame 1 sits at p 0.91875 and
        // blends input frames 0 and 1 with fr about 0.919.
        val paso = de.toDouble() / a
        for (i in 0 until salida) {
            val p = i * paso
            val k = p.toInt()
            val fr = (p - k).toFloat()
            // Clamps the right neighbour at the last input frame so the read stays in bounds.
            val k2 = min(k + 1, cuadros - 1)
            y[i * 2] = x[k * 2] + (x[k2 * 2] - x[k * 2]) * fr
            y[i * 2 + 1] = x[k * 2 + 1] + (x[k2 * 2 + 1] - x[k * 2 + 1]) * fr
        }
        return y
    }
}
