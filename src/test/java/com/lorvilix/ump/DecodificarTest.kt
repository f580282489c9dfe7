package com.lorvilix.ump

import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

/** Un WAV a otra frecuencia llega a la del motor con su largo y su nivel. */
@RunWith(RobolectricTestRunner::class)
class DecodificarTest {

    @Test fun unWavSeDecodificaEnUnaMuestra() {
        val sr = 44100; val n = 4410
        val l = FloatArray(n) { 0.5f * sin(2 * PI * 440 * it / sr).toFloat() }
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "prueba.wav")
        Wav.escribir(f, l, FloatArray(n), sr, 16)
        // Robolectric has no system decoders: the extractor is handed the WAV's PCM as the
        // platform would, and the raw decoder passes it through.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.path),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sr, 2), f.readBytes().copyOfRange(44, 44 + n * 4))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })

        val m = Decodificar.abrir(f, 48000)!!
        assertEquals(48000, m.sr)
        assertEquals(n * 48000 / sr, m.largo)
        assertEquals(0.5f, m.l.max(), 0.01f)
        assertEquals(0f, m.r.max(), 0f)
    }
}
