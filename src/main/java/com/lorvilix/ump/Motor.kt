package com.lorvilix.ump

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

/** Motor de audio nativo: voces polifónicas con robo por edad, secuenciador por pulsos, buses de canal
 *  y FX de performance por bus. */
object Motor {

    private const val TAG = "UMPMotor"

    // ── estado leído por las capas de arriba (volátil) ──
    @Volatile var tocandoPublicado = false;  private set;  @Volatile var pulsoPublicado = 0.0;  private set
    @Volatile var cambiosPublicados = 0;  private set;  @Volatile var paradasPublicadas = 0;  private set
    // hook de grabación: recibe el bloque mezclado que va a la salida
    @Volatile var tap: ((FloatArray, FloatArray, Int) -> Unit)? = null
    // instante del último toque (nanos): el audio lo lee al escribir el bloque siguiente
    private var toqueVivo = 0L
    @Volatile var pausado = false   // mientras está en true el hilo escribe silencio
    @Volatile var ultimoToqueMs = 0.0;  private set  // toque→escrito (excluye el buffer de salida)
    private val cola = ConcurrentLinkedQueue<() -> Unit>()

    // ── estado del audio (SOLO el hilo lo toca) ──
    private val pads = Array(Proyecto.TOTAL_PADS) { PadDSP() }
    private val voces = Array(MAX_VOCES) { Voz() }
    private var edad = 0L
    private var eventos = arrayOf<EventoSeq>();  private var pulsosLoop = 8.0
    private var tocandoR = false;  private var posFrames = 0.0;  private var bpmR = 90.0
    private var sig = 0;  private var ultimaNegra = -1
    private var pendE: Array<EventoSeq>? = null;  private var pendPulsos = 8.0;  private var hayPend = false
    private var pararFinal = false
    private var cambiosR = 0;  private var paradasR = 0
    private var metroR = false;  private var clickFrec = 1000.0;  private var clickFase = 0.0;  private var clickResta = 0
    // tono de referencia: un seno continuo cuya amplitud se acerca suave a la meta (0 = apagado)
    private var refAmp = 0f;  private var refMeta = 0f;  private var refFrec = 440.0;  private var refFase = 0.0
    private val perfActivo = BooleanArray(8)
    private val perfValor = FloatArray(8) { 0.5f }
    private val perfArranque = BooleanArray(8) // se enciende al activar: el próximo bloque arranca el FX
    // mixer: cada pad/grupo rutea a un canal con su cadena de efectos; lo no asignado va al master
    const val MAX_CANALES = 12
    const val MAX_VOCES = 32
    private var nCanales = 0                  // canales en uso (0 = todo directo al master)
    /**
     * Each bus holds 4096 frames, the upper bound arrancar() accepts for bloque. Any n passed to
     * generar must not exceed it.
     */
    private val busL = Array(MAX_CANALES + 1) { FloatArray(4096) }   // bus [0] = MASTER, [1..12] = CANALES
    private val busR = Array(MAX_CANALES + 1) { FloatArray(4096) }
    // ── FX DE PERFORMANCE ── un estado por bus
    private class PerfBus {
        /**
         * Power of two, so `and mask` wraps any counter into the ring, even once the Int counter
         * goes negative. At 48000 Hz this holds about 5.46 s of history.
         */
        val ringN = 1 shl 18         // 262144 muestras de historia
        val rL = FloatArray(ringN);  val rR = FloatArray(ringN);  var w = 0
        var leerTape = 0.0;  var velTape = 1.0
        var leerRev = 0.0
        var stInicio = 0;  var stT = 0
        /**
         * Also a power of two. dfr is capped at ecoN - 1, so the echo read index never lands on
         * the slot being written.
         */
        val ecoN = 1 shl 17
        val eL = FloatArray(ecoN);  val eR = FloatArray(ecoN);  var dw = 0
        var f1L = 0f;  var f2L = 0f;  var f1R = 0f;  var f2R = 0f   // estado del SVF del filtro
        var holdL = 0f;  var holdR = 0f;  var holdC = 0              // sample&hold del lo-fi
        var gCut = 1f;  var gBomb = 1f                               // ganancias del cutter y el bombeo
        // mezcla por muestra de cada FX, que avanza hacia su meta
        var mTape = 0f;  var mRev = 0f;  var mSt = 0f;  var mLofi = 0f;  var mFiltro = 0f;  var envio = 0f
    }
    private val perf = Array(MAX_CANALES + 1) { PerfBus() }
    private val busDePad = IntArray(Proyecto.TOTAL_PADS) { 0 }   // 0 = directo al master, 1..12 = su bus
    private val busDeGrupo = IntArray(9) { 0 }
    // cadenas de efectos POR BUS, index 0 = master: reciben (L, R, nMuestras)
    @Volatile var efectos = arrayOfNulls<((FloatArray, FloatArray, Int) -> Unit)?>(MAX_CANALES + 1)
    @Volatile var nivel = FloatArray(MAX_CANALES + 1);  private set
    // nivel POR PAD: sube con el pico y cae suave
    private val nivelPad = FloatArray(Proyecto.TOTAL_PADS)
    fun nivelDePad(i: Int) = nivelPad[i]

    private val tmp = FloatArray(2)
    private var libre = 0.0   // frames generados, base del FX cuando el transporte está parado

    /** duración de UN bloque, en ms */
    val bloqueMs get() = 1000.0 * bloque / sr

    @Volatile private var callado = false

    // ── audio out ──
    var sr = 48000;  private set;  var bloque = 192;  private set  // valores por defecto hasta que arrancar() lea los del aparato
    var rapido = false;  private set
    private var track: AudioTrack? = null
    @Volatile private var hilo: Thread? = null
    @Volatile private var escritosTotal = 0L  // frames entregados al AudioTrack

    fun arrancar(ctx: Context) {
        // A second call is ignored while the audio thread exists.
        if (hilo != null) return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        sr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull() ?: 48000
        bloque = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)?.toIntOrNull()
            ?.takeIf { it in 16..4096 } ?: 192
        val fmt = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setSampleRate(sr)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        val minimo = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT)
        // capacidad: al menos dos bloques estéreo float
        val b = AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(fmt)
            .setBufferSizeInBytes(maxOf(minimo, bloque * 2 * 4 * 2)).setTransferMode(AudioTrack.MODE_STREAM)
        if (Build.VERSION.SDK_INT >= 26) b.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        val t = b.build()
        // el buffer en uso se deja en dos bloques
        t.setBufferSizeInFrames(bloque * 2)
        track = t
        rapido = Build.VERSION.SDK_INT >= 26 && t.performanceMode == AudioTrack.PERFORMANCE_MODE_LOW_LATENCY
        t.play()
        val hiloNuevo = Thread({ bucle(t) }, "UMPAudio")
        hilo = hiloNuevo   // antes de start(): el bucle corre mientras hilo no sea null
        hiloNuevo.start()
        Log.i(TAG, "arranque sr=$sr bloque=$bloque buffer=${t.bufferSizeInFrames} capacidad=${t.bufferCapacityInFrames} rapido=$rapido bajaLatenciaAparato=${ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)} pro=${ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO)}")
    }

    // ── API del hilo principal: todo entra por la cola, el audio aplica al inicio de cada bloque ──
    private fun meter(f: () -> Unit) { cola.add(f) }

    fun golpe(pad: Int, vel: Double) {
        val t = android.os.SystemClock.elapsedRealtimeNanos()
        meter { toqueVivo = t; disparar(pad, vel.toFloat(), vivo = true) }
    }
    fun soltar(pad: Int) = meter {
        soltarUno(pad)
        pads[pad].dispara.forEach { if (it != pad) soltarUno(it) }   // los pads vinculados se sueltan también
    }
    // una tecla: el mismo pad transpuesto por semitonos
    fun tecla(pad: Int, semitonos: Int, vel: Double, poli: Boolean) {
        val t = android.os.SystemClock.elapsedRealtimeNanos()
        meter { toqueVivo = t; disparar(pad, vel.toFloat(), vivo = false, nota = semitonos, tecla = true, poli = poli) }
    }
    fun soltarTecla(pad: Int, semitonos: Int) = meter {
        if (pads[pad].modo == 0) return@meter
        for (v in voces) if (v.activa && v.pad == pad && v.tecla && v.nota == semitonos) v.soltando = true
    }
    /** suelta todas las voces */
    fun callar() = meter { voces.forEach { it.soltando = true } }
    fun callarPad(pad: Int) = meter { voces.forEach { if (it.pad == pad) it.soltando = true } }
    fun transporte(on: Boolean) = meter {
        tocandoR = on; posFrames = 0.0; sig = 0; ultimaNegra = -1
        hayPend = false; pendE = null; pararFinal = false   // el patrón pendiente se descarta
        if (!on) for (v in voces) if (v.activa) v.soltando = true
    }
    fun tempo(bpm: Double) = meter {
        if (bpm > 20.0) {
            // Keeps the musical position. At 48000 Hz, 90 bpm gives 32000 frames per pulse, so
            // 48000 frames is pulse 1.5. At 120 bpm it becomes 36000 frames, still pulse 1.5.
            // Tempos of 20 bpm or less are ignored.
            posFrames *= bpmR / bpm   // el pulso se conserva, el puntero en frames se reescala
            bpmR = bpm
            PluginsUMP.bpm = bpm.toFloat()
        }
    }

    fun metronomo(on: Boolean) = meter { metroR = on }

    // referencia: Hz >0 enciende con ese tono, ≤0 apaga
    fun tonoReferencia(hz: Double) = meter {
        // Turning off leaves refFrec unchanged, so the fade-out keeps the last pitch.
        refMeta = if (hz > 0) { refFrec = hz; 0.25f } else 0f
    }

    fun quitarSiguiente() = meter { hayPend = false; pendE = null }
    fun pararAlFinal(si: Boolean) = meter { pararFinal = si }
    // FX de performance: el toque pide, el audio aplica en el bloque siguiente
    fun perf(fx: PerfFX, activo: Boolean, valor: Double) = meter {
        val k = fx.ordinal
        // The start flag is raised only on an off→on change. Repeated calls while on just update
        // the value without restarting the history read.
        if (activo && !perfActivo[k]) perfArranque[k] = true   // recién prendido: el próximo bloque arranca el FX
        perfActivo[k] = activo; perfValor[k] = valor.toFloat()
    }

    // VOLUMEN MAESTRO: multiplica la salida final
    private var volMaster = 1f
    fun master(v: Double) { volMaster = v.coerceIn(0.0, 1.5).toFloat() }
    fun silenciar(si: Boolean) { callado = si }

    fun ponerPad(p: Pad, grupoFX: Int, m: Muestra?, cambioSample: Boolean) {
        val d = PadDSP()
        if (m != null) {
            d.m = m
            // Clamps start to 0..largo-2 and end to at least start+2. For example, largo 1000 with
            // inicio 0.25 gives 250. dispararUno still refuses spans of 2 or fewer frames.
            d.inicio = (p.inicio * m.largo).toInt().coerceIn(0, max(0, m.largo - 2))
            d.fin = (p.fin * m.largo).toInt().coerceIn(d.inicio + 2, max(d.inicio + 2, m.largo))
            d.fadeIn = p.fadeIn * m.sr;  d.fadeOut = p.fadeOut * m.sr
        }
        d.modo = p.modo.ordinal;  d.reverse = p.reverse
        // Playback ratio. +12 semitones gives 2.0, and 7 semitones gives about 1.498.
        d.tono = 2.0.pow((p.semitonos + p.cents / 100.0) / 12);  d.volumen = p.volumen.toFloat();  d.grupo = p.grupo
        d.tiempo = p.tiempo
        d.juntos = p.juntos;  d.poli = p.poli;  d.fxGrupo = grupoFX.coerceIn(0, Proyecto.N_GRUPOS)
        // Links to itself or outside 0..63 are dropped, and at most four are kept.
        d.dispara = p.dispara.filter { it != p.id && it in 0 until Proyecto.TOTAL_PADS }.take(4).toIntArray()
        // The new PadDSP is built on the caller's thread and swapped in between blocks, so a block
        // never sees it half filled.
        meter {
            // Voices read pads[v.pad].m on every frame. Cutting them here stops an old position
            // from indexing the new sample.
            if (cambioSample) for (v in voces) if (v.pad == p.id) v.activa = false  // la muestra vieja deja de sonar
            pads[p.id] = d
        }
    }

    fun ponerPatron(p: Patron, bpm: Double, saltar: Set<Int> = emptySet()) {
        val e = armar(p, bpm, saltar)
        val pul = p.pulsos
        meter {
            eventos = e
            pulsosLoop = max(1.0, pul)
            // el puntero se conserva dentro del loop nuevo y se busca el próximo evento
            val fpp = sr * 60.0 / bpmR
            // The modulo keeps the pointer inside a loop that may now be shorter.
            if (posFrames >= pulsosLoop * fpp) posFrames %= pulsosLoop * fpp
            val ahora = posFrames / fpp
            // Skips events strictly before the current pulse. One exactly at `ahora` still fires.
            sig = 0;  while (sig < eventos.size && eventos[sig].pulso < ahora) sig++
        }
    }
    fun ponerSiguiente(p: Patron, bpm: Double) {
        val e = armar(p, bpm, emptySet())
        val pul = p.pulsos
        meter { pendE = e; pendPulsos = pul; hayPend = true }
    }

    fun armar(p: Patron, bpm: Double, saltar: Set<Int>): Array<EventoSeq> {
        val s = ArrayList<EventoSeq>()
        p.notas.forEachIndexed { i, n ->
            val r = p.pulsoReal(n, bpm)
            s.add(EventoSeq(r, n.pad, n.vel.toFloat(), saltar.contains(i), n.semitonos ?: 0, n.semitonos != null))
            val dur = n.dur
            if (dur != null && dur > 0) {   // con duración: evento de apagado en r+dur (con vuelta de loop)
                // Wraps the note-off past the loop end. With pulsos 8, a note at 7.5 lasting 1
                // turns off at 0.5.
                var f = r + dur;  if (f >= p.pulsos) f -= p.pulsos
                s.add(EventoSeq(max(0.0, f), n.pad, 0f, false, n.semitonos ?: 0, n.semitonos != null, apagar = true))
            }
        }
        // With the off first, a note that ends where it starts again is released before the
        // retrigger. In the other order the fresh voice would be cut.
        s.sortWith(compareBy<EventoSeq> { it.pulso }.thenBy { if (it.apagar) 0 else 1 })  // en el mismo pulso, el apagado va primero
        return s.toTypedArray()
    }

    /** Rutea pads y grupos a canales y pone la cadena de efectos de cada bus; cadenas[0] es el master. */
    fun ponerCanales(
        padACanal: Map<Int, Int>,
        grupoACanal: Map<Int, Int>,
        cadenas: Array<((FloatArray, FloatArray, Int) -> Unit)?>
    ) {
        // Pad keys must be in 0..63 and group keys in 0..8.
        val bp = IntArray(Proyecto.TOTAL_PADS);  padACanal.forEach { (p, c) -> bp[p] = c }
        val bg = IntArray(9);  grupoACanal.forEach { (gr, c) -> bg[gr] = c }
        // nCanales becomes the highest channel in use. Channels must stay within 0..MAX_CANALES,
        // because generar loops over buses 0..nCanales.
        val n = padACanal.values.maxOrNull() ?: 0
        val nG = maxOf(n, grupoACanal.values.maxOrNull() ?: 0)
        meter {
            bp.copyInto(busDePad);  bg.copyInto(busDeGrupo)
            nCanales = nG
            efectos = cadenas
        }
    }

    // ── primitivas de voz ──
    private fun soltarUno(k: Int) {
        // Only pads in modo 1 react to a release.
        if (pads[k].modo != 1) return
        for (v in voces) if (v.activa && v.pad == k) v.soltando = true
    }

    // aplica f a cada pad vinculado distinto del propio
    private fun vinculados(pad: Int, f: (Int) -> Unit) { pads[pad].dispara.forEach { if (it != pad) f(it) } }

    private fun apagar(e: EventoSeq) {
        val pad = e.pad
        // Pad events also release linked pads, but only their non-keyboard voices. Key events
        // leave linked pads alone.
        if (!e.tecla) pads[pad].dispara.forEach { if (it != pad && pads[it].modo != 0) {
            for (v in voces) if (v.activa && !v.soltando && v.pad == it && !v.tecla) v.soltando = true
        } }
        if (pads[pad].modo == 0) return
        for (v in voces) if (v.activa && !v.soltando && v.pad == pad && v.tecla == e.tecla
            && (!e.tecla || v.nota == e.nota)) v.soltando = true
    }

    private fun disparar(
        pad: Int, vel: Float, vivo: Boolean,
        nota: Int = 0, tecla: Boolean = false, poli: Boolean = false,
    ) {
        if (pad !in pads.indices) return
        dispararUno(pad, vel, vivo, nota, tecla, poli)
        if (!tecla) pads[pad].dispara.forEach { if (it != pad) dispararUno(it, vel, vivo) }
    }

    private fun dispararUno(
        pad: Int, vel: Float, vivo: Boolean,
        nota: Int = 0, tecla: Boolean = false, poli: Boolean = false,
    ) {
        val p = pads[pad]
        val m = p.m ?: return
        if (p.fin - p.inicio <= 2) return  // recorte vacío: no disparar
        // In modo 2, a live hit on a loop that is already sounding only releases it. It does not
        // retrigger.
        if (vivo && !tecla && p.modo == 2) {  // loop sonando por golpe vivo: el segundo toque lo apaga
            var matado = false
            for (v in voces) if (v.activa && !v.soltando && v.pad == pad) { v.soltando = true; matado = true }
            if (matado) return
        }
        // ── CHOKE/GRUPO ──
        for (v in voces) {
            if (!v.activa) continue
            if (v.pad == pad) {
                // A non-poli pad chokes its own voices. The exception is a poly key press, which
                // spares keyboard voices holding a different note.
                if (!p.poli && !(tecla && poli && v.tecla && v.nota != nota)) v.soltando = true
            } else if (p.grupo != 0 && pads[v.pad].grupo == p.grupo && !pads[v.pad].poli) {
                v.soltando = true
            }
        }
        // ── robo: una voz libre, o si no la más vieja ──
        val v = voces.firstOrNull { !it.activa } ?: voces.minByOrNull { it.edad }!!
        edad++
        val tono = p.tono * (if (nota == 0) 1.0 else 2.0.pow(nota / 12.0))
        val srR = m.sr.toDouble() / sr
        val dir = if (p.reverse) -1.0 else 1.0
        val inicio0 = if (p.reverse) (p.fin - 2).toDouble() else p.inicio.toDouble()
        val estira = !p.juntos && (abs(tono - 1.0) > 0.0001 || abs(p.tiempo - 1.0) > 0.0001)
        v.activa = true;  v.pad = pad;  v.pos = inicio0
        // srR adapts the sample rate to the output rate; a 44100 sample on a 48000 output gives
        // 0.91875. When stretching, position moves at the tiempo rate and tono goes to the grains
        // instead.
        v.paso = (if (estira) p.tiempo else tono) * srR * dir
        // Velocity curve 0.6v² + 0.4v. 1 stays 1, and 0.5 gives 0.35.
        v.gan = vel * vel * 0.6f + 0.4f * vel
        v.env = 0f;  v.soltando = false;  v.edad = edad
        v.nota = nota;  v.tecla = tecla
        // estira: los granos cambian el tono mientras la posición avanza según el tiempo
        v.estira = estira
        // sr * 0.06 is 60 ms in output frames, 2880 at 48000 Hz.
        v.gr = if (estira) Granos(inicio0, tono * srR * dir, sr * 0.06) else null
    }

    // ── EL MOTOR: genera n frames en los buses ──
    private fun generar(n: Int) {
        // All changes from other threads land here, at the start of a block, never mid-block.
        while (true) { val x = cola.poll() ?: break; x() }
            val L = busL[0];  val R = busR[0]
            for (b in 0..nCanales) {
                busL[b].fill(0f, 0, n);  busR[b].fill(0f, 0, n)
            }
            val fpp = sr * 60.0 / bpmR  // frames por pulso: el loop vive en PULSOS
            // At 48000 Hz the attack step is about 0.0208, so full level takes 48 frames. The
            // release takes 288 frames.
            val atkStep = (1.0 / (sr * 0.001)).toFloat()   // ataque de 1ms y salida de 6ms
            val relStep = (1.0 / (sr * 0.006)).toFloat()
            val posInicial = posFrames
            val estabaTocando = tocandoR
            for (f in 0 until n) {
                if (tocandoR) {
                    val pulso = posFrames / fpp
                    // A while loop, because several events can share one frame.
                    while (sig < eventos.size && eventos[sig].pulso <= pulso) {
                        val e = eventos[sig]
                        when {
                            e.apagar -> apagar(e)
                            // A skipped event is only re-armed at the loop restart, so the skip
                            // applies to one pass.
                            e.saltar -> e.saltar = false
                            else -> disparar(e.pad, e.vel, vivo = false, nota = e.nota, tecla = e.tecla, poli = true)
                        }
                        sig++
                    }
                    // metrónomo: click al cambiar de negra, más agudo en el 1
                    val negra = pulso.toInt()
                    if (negra != ultimaNegra) {
                        ultimaNegra = negra
                        // The click lasts 30 ms, and every fourth pulse from the loop start uses
                        // 1600 Hz.
                        if (metroR) { clickFrec = if (negra % 4 == 0) 1600.0 else 1000.0; clickResta = (sr * 0.03).toInt(); clickFase = 0.0 }
                    }
                    posFrames += 1.0
                    if (posFrames >= pulsosLoop * fpp) {  // reinicio del loop
                        posFrames -= pulsosLoop * fpp;  sig = 0;  ultimaNegra = -1
                        for (e in eventos) e.saltar = false
                        // A pending pattern wins over stop-at-end. pararFinal stays set and then
                        // stops at the end of the new pattern's first pass.
                        if (hayPend && pendE != null) { eventos = pendE!!;  pulsosLoop = max(1.0, pendPulsos); hayPend = false; pendE = null; cambiosR++ }
                        else if (pararFinal) { pararFinal = false; tocandoR = false; posFrames = 0.0; voces.forEach { if (it.activa) it.soltando = true }; paradasR++ }
                    }
                }
                var sL = 0f;  var sR = 0f
                for (v in voces) {
                    if (!v.activa) continue
                    val p = pads[v.pad]
                    val m = p.m
                    val i = v.pos.toInt()
                    // i + 1 must exist for the interpolation below.
                    if (m == null || i < 0 || i + 1 >= m.largo) { v.activa = false; continue }
                    val fL = m.l;  val fR = m.r
                    val gr0 = v.gr
                    val outL: Float; val outR: Float
                    if (v.estira && gr0 != null) {
                        gr0.muestra(fL, fR, p.inicio, p.fin, p.modo == 2, v.pos, tmp)
                        outL = tmp[0]; outR = tmp[1]
                    } else {
                        val fr = (v.pos - i).toFloat()
                        outL = fL[i] + (fL[i + 1] - fL[i]) * fr
                        outR = fR[i] + (fR[i + 1] - fR[i]) * fr
                    }
                    // A voice that reaches zero here is dropped before its sample is added.
                    if (v.soltando) { v.env -= relStep; if (v.env <= 0f) { v.activa = false; continue } }
                    else if (v.env < 1f) v.env = (v.env + atkStep).coerceAtMost(1f)
                    var g = v.gan * v.env * p.volumen
                    if (p.fadeIn > 0 || p.fadeOut > 0) {  // misma curva que Pad.fade
                        // Distances are measured from the start of the play direction, so reversed
                        // voices fade in from fin.
                        val dtIn = if (v.paso > 0) v.pos - p.inicio else p.fin - v.pos
                        val dtOut = if (v.paso > 0) p.fin - v.pos else v.pos - p.inicio
                        g *= Pad.fade(dtIn, dtOut, p.fadeIn, p.fadeOut)
                    }
                    // The meter uses the left channel only.
                    val vl = abs(outL * g); if (vl > nivelPad[v.pad]) nivelPad[v.pad] = vl
                    // RUTEO: el canal del pad; si no tiene, el de su grupo de FX; si no, directo al master
                    var bus = busDePad[v.pad]
                    if (bus <= 0 && p.fxGrupo > 0) bus = busDeGrupo[p.fxGrupo]
                    // A bus number above nCanales falls back to the direct mix.
                    if (bus in 1..nCanales) {
                        // The 0.8 matches the 0.8 applied to the direct mix, so routing does not
                        // change the level.
                        busL[bus][f] += outL * g * 0.8f;  busR[bus][f] += outR * g * 0.8f
                    } else {
                        sL += outL * g;  sR += outR * g
                    }
                    v.pos += v.paso
                    val largo = (p.fin - p.inicio).toDouble()
                    // Loops wrap by largo - 1. One-shots stop one frame before fin, which keeps i
                    // + 1 inside the clip.
                    if (v.paso > 0 && v.pos >= p.fin - 1) { if (p.modo == 2) v.pos -= largo - 1 else v.activa = false }
                    else if (v.paso < 0 && v.pos < p.inicio) { if (p.modo == 2) v.pos += largo - 1 else v.activa = false }
                }
                // metrónomo: solo a la mezcla directa, no a los canales
                if (clickResta > 0) {
                    // e falls from 1 to 0 over the click, and squaring it gives a fast decay.
                    val e = (clickResta / (sr * 0.03)).toFloat()
                    val s = sin(clickFase).toFloat() * e * e * 0.35f
                    sL += s; sR += s; clickFase += 2 * Math.PI * clickFrec / sr; clickResta--
                }
                // tono de referencia: la amplitud se acerca suave a la meta
                if (refAmp > 0f || refMeta > 0f) {
                    // One-pole glide. A 0.0015 step per sample is a time constant of about 667
                    // samples, roughly 14 ms at 48000 Hz.
                    refAmp += (refMeta - refAmp) * 0.0015f
                    // Snaps to zero so the tone fully stops and this branch is skipped afterwards.
                    if (refAmp < 1e-4f && refMeta == 0f) refAmp = 0f
                    val s = ((sin(refFase) + sin(2 * refFase) * 0.3) * refAmp).toFloat()
                    sL += s; sR += s; refFase += 2 * Math.PI * refFrec / sr
                    if (refFase > 2 * Math.PI) refFase -= 2 * Math.PI
                }
                // The direct mix is clipped here before the channel buses are added. The sum is
                // clipped again after the master gain.
                L[f] = (sL * 0.8f).coerceIn(-1f, 1f)
                R[f] = (sR * 0.8f).coerceIn(-1f, 1f)
            }
            // FX de performance en cada bus; los arranques se consumen una vez por bloque
            val base = if (estabaTocando) posInicial else libre
            for (b in 0..nCanales) perfBloque(b, busL[b], busR[b], n, base, fpp)
            // Cleared only after every bus has run, so all buses start the same FX in the same
            // block.
            java.util.Arrays.fill(perfArranque, false)
            libre += n
            // The volatile field is read once, so one chain array is used for the whole block.
            val fx = efectos
            for (b in 1..nCanales) {             // la cadena de cada canal sobre su bus, luego al master
                fx.getOrNull(b)?.invoke(busL[b], busR[b], n)
                for (f in 0 until n) { L[f] += busL[b][f];  R[f] += busR[b][f] }
            }
            fx.getOrNull(0)?.invoke(L, R, n)     // cadena del master
            val mg = if (callado) 0f else volMaster
            var pico = 0f
            for (f in 0 until n) {
                L[f] = (L[f] * mg).coerceIn(-1f, 1f);  R[f] = (R[f] * mg).coerceIn(-1f, 1f)
                pico = max(pico, max(abs(L[f]), abs(R[f])))
            }
            // The master meter decays by 0.9 per block and pad meters by 0.93.
            nivel[0] = max(pico, nivel[0] * 0.9f);  for (i in nivelPad.indices) nivelPad[i] *= 0.93f
            pulsoPublicado = posFrames / fpp
            tocandoPublicado = tocandoR
            cambiosPublicados = cambiosR;  paradasPublicadas = paradasR
        
    }

    /** avanza x hacia meta como mucho en paso, sin pasarse */
    private fun acercar(x: Float, meta: Float, paso: Float) =
        if (x < meta) min(meta, x + paso) else if (x > meta) max(meta, x - paso) else x

    // divisiones en pulsos elegidas por el valor de la perilla
    private fun divStutter(v: Float) = if (v < .25f) 1.0 else if (v < .5f) 0.5 else if (v < .75f) 0.25 else 0.125
    private fun divCutter(v: Float) = if (v < .25f) 0.5 else if (v < .5f) 0.25 else if (v < .75f) 0.125 else 0.0625

    private fun perfBloque(b: Int, L: FloatArray, R: FloatArray, n: Int, base: Double, fpp: Double) {
        val s = perf[b];  val rOn = perfActivo;  val v = perfValor
        // This fast path is taken only when nothing is on and every fade and gain has settled.
        if (!rOn.any { it } && s.mFiltro == 0f && s.mSt == 0f && s.mTape == 0f && s.mRev == 0f
            && s.mLofi == 0f && s.envio == 0f && s.gCut > 0.999f && s.gBomb > 0.999f) {
            // sin FX activos: se sigue llenando la historia y sonando la cola del eco
            val mask = s.ringN - 1;  val emask = s.ecoN - 1
            // Echo at 3/4 of a pulse. At 90 bpm and 48000 Hz that is 24000 frames.
            val dfr = min(s.ecoN - 1, max(1, (0.75 * fpp).toInt()))
            val fb = v[PerfFX.ECO.ordinal] * 0.5f + 0.35f
            for (f in 0 until n) {
                val wi = s.w and mask
                s.rL[wi] = L[f];  s.rR[wi] = R[f]
                val di = (s.dw - dfr) and emask;  val ew = s.dw and emask
                val dL = s.eL[di];  val dR = s.eR[di]
                // No new input enters the echo here; only the tail keeps crossing between
                // channels.
                s.eL[ew] = dR * fb;  s.eR[ew] = dL * fb
                L[f] = (L[f] + dL * 0.7f).coerceIn(-1f, 1f);  R[f] = (R[f] + dR * 0.7f).coerceIn(-1f, 1f)
                s.dw++;  s.w++
            }
            return
        }
        val suave = (1.0 / (sr * 0.006)).toFloat()
        // arranques: el FX empieza a leer desde la posición actual de la historia
        if (perfArranque[PerfFX.STUTTER.ordinal]) { s.stInicio = s.w;  s.stT = 0 }
        if (perfArranque[PerfFX.TAPESTOP.ordinal]) { s.leerTape = s.w.toDouble();  s.velTape = 1.0 }
        if (perfArranque[PerfFX.REVERSA.ordinal]) s.leerRev = s.w.toDouble()
        // coeficientes SVF: filtro bipolar, vF<0 = pasa bajos, vF>0 = pasa altos
        val vF = v[PerfFX.FILTRO.ordinal] * 2f - 1f
        val bajos = vF < 0f
        // Low-pass runs from 18000 Hz at center down to 120 Hz at vF = -1. High-pass runs from 25
        // Hz up to 7000 Hz at vF = 1.
        val fc = if (bajos) 18000 * Math.pow(120.0 / 18000, -vF.toDouble())
                 else 25 * Math.pow(280.0, vF.toDouble())
        // Prewarped cutoff. The cap at 0.45·sr keeps tan finite below Nyquist.
        val g = tan(min(fc, sr * 0.45) * Math.PI / sr).toFloat()
        val k = 0.75f
        val a1 = 1f / (1f + g * (g + k));  val a2 = g * a1;  val a3 = g * a2
        // Dead zone |vF| ≤ 0.06, a knob range of about 0.47..0.53, in which the filter fades out.
        val metaFiltro = if (rOn[PerfFX.FILTRO.ordinal] && abs(vF) > 0.06f) 1f else 0f
        // tiempos en frames según la división elegida
        val lenSt = max(256, (fpp * divStutter(v[PerfFX.STUTTER.ordinal])).toInt())
        val divCut = divCutter(v[PerfFX.CUTTER.ordinal]) * fpp
        // Speed falls from 1 to 0 in 0.35 s at knob 1 and 1.95 s at knob 0.
        val decTape = 1.0 / (sr * (0.35 + (1f - v[PerfFX.TAPESTOP.ordinal]) * 1.6))
        // LO-FI: retención del sample&hold (1..15 muestras) y cuantización en pasos
        val factorLo = (14 * v[PerfFX.LOFI.ordinal]).toInt() + 1
        // 4096 levels at knob 0, down to 16 at knob 1.
        val pasosLo = 2.0.pow(12.0 - 8 * v[PerfFX.LOFI.ordinal]).toFloat()
        val dfr = min(s.ecoN - 1, max(1, (fpp * .75).toInt()))                        // eco a 3/4 de pulso
        val fb = .35f + v[PerfFX.ECO.ordinal] * .5f                           // realimentación 0.35-0.85
        val hondo = .35f + v[PerfFX.BOMBEO.ordinal] * .6f
        val mask = s.ringN - 1;  val emask = s.ecoN - 1
        for (f in 0 until n) {
            var sL = L[f];  var sR = R[f]
            s.rL[s.w and mask] = sL;  s.rR[s.w and mask] = sR   // historia de la entrada (tape/reverse/stutter leen de acá)
            val posF = base + f
            // TAPE STOP: la velocidad de lectura baja hasta 0 y el volumen la sigue
            s.mTape = acercar(s.mTape, if (rOn[PerfFX.TAPESTOP.ordinal]) 1f else 0f, suave)
            if (s.mTape > 0f) {
                val i0 = floor(s.leerTape).toInt();  val fr = (s.leerTape - i0).toFloat()
                val a = i0 and mask;  val c = (i0 + 1) and mask
                // volumen = velocidad ×2.5, tope 1.0
                val gv = min(1.0, s.velTape * 2.5).toFloat()
                val tL = (s.rL[a] + (s.rL[c] - s.rL[a]) * fr) * gv
                val tR = (s.rR[a] + (s.rR[c] - s.rR[a]) * fr) * gv
                sL += (tL - sL) * s.mTape;  sR += (tR - sR) * s.mTape
                // Pointer and speed only move while the FX is on. After release the mix fades out
                // over a frozen read.
                if (rOn[PerfFX.TAPESTOP.ordinal]) { s.leerTape += s.velTape; s.velTape = max(0.0, s.velTape - decTape) }
            }
            // REVERSA: lee la historia hacia atrás; cerca del límite del anillo calla
            s.mRev = acercar(s.mRev, if (rOn[PerfFX.REVERSA.ordinal]) 1f else 0f, suave)
            if (s.mRev > 0f) {
                val i2 = s.leerRev.toInt() and mask
                // When the reader is nearly a whole ring behind, those slots are being
                // overwritten, so it outputs silence.
                val lejos = (s.w - s.leerRev.toInt()) >= s.ringN - 16
                val tL = if (lejos) 0f else s.rL[i2];  val tR = if (lejos) 0f else s.rR[i2]
                sL += (tL - sL) * s.mRev;  sR += (tR - sR) * s.mRev
                if (rOn[PerfFX.REVERSA.ordinal]) s.leerRev -= 1.0
            }
            // STUTTER: repite un trozo de lenSt muestras con fundidos de 96 muestras a partir de la segunda vuelta
            s.mSt = acercar(s.mSt, if (rOn[PerfFX.STUTTER.ordinal]) 1f else 0f, suave)
            if (s.mSt > 0f) {
                val ph = s.stT % lenSt;  val i2 = (s.stInicio + ph) and mask
                // The first pass plays without a fade so the attack is not dipped. Later passes
                // fade 96 samples at each edge.
                val borde = 96;  val e = if (s.stT >= lenSt) (if (ph < borde) ph / borde.toFloat()
                    else if (lenSt - ph < borde) (lenSt - ph) / borde.toFloat() else 1f) else 1f
                sL += (s.rL[i2] * e - sL) * s.mSt;  sR += (s.rR[i2] * e - sR) * s.mSt
                s.stT++
            }
            // LO-FI: sample & hold + cuantización
            s.mLofi = acercar(s.mLofi, if (rOn[PerfFX.LOFI.ordinal]) 1f else 0f, suave)
            if (s.mLofi > 0f) {
                if (s.holdC <= 0) { s.holdL = sL; s.holdR = sR; s.holdC = factorLo }
                s.holdC--
                val qL = Math.round(s.holdL * pasosLo) / pasosLo
                val qR = Math.round(s.holdR * pasosLo) / pasosLo
                sL += (qL - sL) * s.mLofi;  sR += (qR - sR) * s.mLofi
            }
            // FILTRO: SVF por canal
            s.mFiltro = acercar(s.mFiltro, metaFiltro, suave)
            if (s.mFiltro > 0f) {
                val v3L = sL - s.f2L;  val v1L = a1 * s.f1L + a2 * v3L;  val v2L = s.f2L + a2 * s.f1L + a3 * v3L;  s.f1L = 2f * v1L - s.f1L;  s.f2L = 2f * v2L - s.f2L
                val v3R = sR - s.f2R;  val v1R = a1 * s.f1R + a2 * v3R;  val v2R = s.f2R + a2 * s.f1R + a3 * v3R;  s.f1R = 2f * v1R - s.f1R;  s.f2R = 2f * v2R - s.f2R
                val oL = if (bajos) v2L else sL - k * v1L - v2L
                val oR = if (bajos) v2R else sR - k * v1R - v2R
                sL += (oL - sL) * s.mFiltro;  sR += (oR - sR) * s.mFiltro
            } else {   // apagado: estado del filtro a cero
                s.f1L = 0f;  s.f2L = 0f;  s.f1R = 0f;  s.f2R = 0f
            }
            // CUTTER y BOMBEO: ganancias que se acercan a su meta por muestra
            val metaCut = if (!rOn[PerfFX.CUTTER.ordinal] || (posF / divCut % 1.0) < 0.5) 1f else 0f
            s.gCut += (metaCut - s.gCut) * 0.03f
            // The gain dips to 1 - hondo at each pulse start and is back to 1 by 1/2.2 ≈ 0.45 of
            // the pulse.
            val metaBomb = if (rOn[PerfFX.BOMBEO.ordinal]) { val p = (posF / fpp % 1.0).toFloat(); 1f - hondo * (1f - min(1f, 2.2f * p)).let { it * it } } else 1f
            s.gBomb += (metaBomb - s.gBomb) * 0.01f
            sL *= s.gCut * s.gBomb;  sR *= s.gCut * s.gBomb
            // ECO: retardo con realimentación cruzada entre canales
            s.envio = acercar(s.envio, if (rOn[PerfFX.ECO.ordinal]) 1f else 0f, suave)
            val di = (s.dw - dfr) and emask;  val ew = s.dw and emask
            val dL = s.eL[di];  val dR = s.eR[di]
            // The send fades with envio, but the feedback tail keeps ringing after the echo is
            // turned off.
            s.eL[ew] = s.envio * sL + dR * fb;  s.eR[ew] = s.envio * sR + dL * fb   // cruce alternado
            sL += dL * .7f;  sR += dR * .7f;  s.dw++
            L[f] = sL.coerceIn(-1f, 1f);  R[f] = sR.coerceIn(-1f, 1f)
            s.w++
        }
    }

    // ── RENDER FUERA DE LÍNEA: genera directo y copia el master ──
    fun renderFuera(n: Int, outL: FloatArray, outR: FloatArray) {
        generar(n)
        // n must be ≤ 4096, and outL/outR must hold at least n frames.
        busL[0].copyInto(outL, 0, 0, n);  busR[0].copyInto(outR, 0, 0, n)
    }

    /** latencia de salida: frames entregados que todavía no salieron, en ms. -1 sin AudioTrack; sin
     *  timestamp del hardware, el tamaño del buffer. */
    fun latenciaSalidaMs(): Double {
        val t = track ?: return -1.0
        val ts = android.media.AudioTimestamp()
        if (!t.getTimestamp(ts)) return t.bufferSizeInFrames * 1000.0 / sr
        // Extrapolates the hardware position to now from the last timestamp.
        val saliendo = ts.framePosition + (System.nanoTime() - ts.nanoTime) * sr / 1_000_000_000L
        return (escritosTotal - saliendo) * 1000.0 / sr
    }

    private fun bucle(t: AudioTrack) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        val buf = FloatArray(bloque * 2)
        val ceros = FloatArray(bloque * 2)
        while (hilo != null) {
            // Counting the zeros keeps escritosTotal in step with the track. The queue is not
            // drained and the transport does not move.
            if (pausado) { if (t.write(ceros, 0, ceros.size, AudioTrack.WRITE_BLOCKING) <= 0) { hilo = null; break }; escritosTotal += bloque; continue }
            synchronized(this) {   // el mismo lock que fueraDeLinea
                generar(bloque)
                val L = busL[0];  val R = busR[0]
                for (f in 0 until bloque) { buf[f * 2] = L[f];  buf[f * 2 + 1] = R[f] }
                tap?.invoke(L, R, bloque)   // el bloque que va a la salida
            }
            // Read after generar, so it holds a touch applied in this block. The delay is taken
            // once the blocking write returns.
            val nuevo = toqueVivo;  val escrito = t.write(buf, 0, buf.size, AudioTrack.WRITE_BLOCKING)
            // Sin salida que acepte el bloque (sin aparato de audio, o la pista murió) el hilo se
            // detiene en vez de girar en vacío; lo que suena se ve por renderFuera.
            if (escrito <= 0) { hilo = null; break }
            escritosTotal += bloque
            if (nuevo != 0L) {
                toqueVivo = 0L;  ultimoToqueMs = (android.os.SystemClock.elapsedRealtimeNanos() - nuevo) / 1e6
                // total toque→parlante = toque→escrito + latencia de salida
                val sal = latenciaSalidaMs();  val count = voces.count { it.activa };  val s = "suena voces=$count toque→escrito=%.1fms salida≈%.1fms total≈%.1fms".format(ultimoToqueMs, sal, ultimoToqueMs + sal);  Log.i(TAG, s)
            }
        }
    }

    /** ejecuta f con el audio en pausa y bajo el mismo lock que el hilo de audio */
    fun <T> fueraDeLinea(f: () -> T): T {
        // Set before taking the lock. After its current block the audio thread writes silence
        // instead of waiting on the lock.
        pausado = true
        return try { synchronized(this) { f() } }
        finally { pausado = false }
    }
}
