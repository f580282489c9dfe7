package com.lorvilix.ump

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelUuid
import android.os.Process
import android.util.Log

/**
 * Entrada MIDI por la API nativa de Android (android.media.midi): aparatos
 * USB o Bluetooth LE. Los bytes se leen en un hilo propio.
 */
object EntradaMIDI {

    /** Golpe en vivo; llega en el hilo principal con el pulso. */
    var alGolpe:   ((pad: Int, velocidad: Double, pulso: Double) -> Unit)? = null
    /** Nota en modo aprender (en principal). */
    var alAprender: ((nota: Int) -> Unit)? = null
    /** Conectó / desconectó un aparato (en principal). */
    var alCambiarAparatos: (() -> Unit)? = null
    /** Nota del teclado de sampler (semitono, velocidad 0..1, pulso). */
    var alTecla: ((semitono: Int, velocidad: Double, pulso: Double) -> Unit)? = null

    /** Teclado de sampler vivo: qué pad suena y con qué semitono. */
    class Teclas(
        val pad: Int,
        /** Semitono que toca cada nota MIDI 36..51. */
        val dieciseis: List<Int>,
        /** Semitono que toca la nota MIDI 60 (para el resto de notas). */
        val cromaticaBase: Int,
        val poli: Boolean,
    )
    @Volatile private var cfg = Config(emptyMap(), 0, false, null)
    private var midiManager: MidiManager? = null
    private var buscando: ScanCallback? = null
    private var espia: ((Int, Int, Int) -> Unit)? = null

    /** Por nota MIDI: pad * 1000 + semitono + 500 de la tecla que suena
     *  (-1 = ninguna). */
    private val sonandoTecla = IntArray(128) { -1 }
    private var corriendo = -1
    private var pendingData = -1

    /** Hilo propio para la entrada, con prioridad de audio. Se crea al
     *  usarse por primera vez. */
    private val hilo: HandlerThread by lazy { HandlerThread("UMP-MIDI", Process.THREAD_PRIORITY_URGENT_AUDIO).also { it.start() } }
    private val enHilo: Handler by lazy { Handler(hilo.looper) }
    private val principal = Handler(Looper.getMainLooper())
    private val abiertos = HashMap<Int, Pair<MidiDevice, List<MidiOutputPort>>>()

    /** Registra el aviso de aparatos y abre los que ya hay. Solo actúa la
     *  primera vez. */
    fun arrancar(ctx: Context) {
        // Later calls do nothing once a MidiManager is held.
        if (midiManager != null) return
        if (!ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI)) return
        val m = ctx.getSystemService(Context.MIDI_SERVICE) as? MidiManager ?: return
        midiManager = m
        // Abre cada aparato nuevo y cierra el que se va.
        m.registerDeviceCallback(object : MidiManager.DeviceCallback() {
            override fun onDeviceAdded(d: MidiDeviceInfo) = abrir(d)
            override fun onDeviceRemoved(d: MidiDeviceInfo) = cerrar(d.id)
        }, enHilo)
        // Opening is posted to enHilo so that abiertos is only touched on that thread, the same
        // thread as the device callbacks.
        enHilo.post { m.devices.forEach { abrir(it) } }
    }

    /** ¿Está la plataforma MIDI de Android disponible? */
    val hayMIDI: Boolean get() = midiManager != null

    fun sincronizar() {
        val s = Sampler
        val teclas = if (VistaSampler.area == Area.TECLAS && s.pad(s.seleccionado).suena) {
            val a = s.proyecto.teclas
            Teclas(
                pad = s.seleccionado,
                dieciseis = a.escala.dieciseis().map { a.inicio + a.raiz + it - a.base },
                cromaticaBase = a.inicio + 12 - a.base,
                poli = a.poli,
            )
        } else null
        // El cromático también se toca en vivo: un semitono por pad, contado
        // desde la posición del pad dentro de su bloque de 16. Tiene prioridad.
        val q = s.cromatico
        val teclasCromatico = if (q != null && s.pad(q).suena) {
            // The pad's position within its block of 16 sets the offset. For q = 21, base is 5, so
            // the note that falls on that position plays semitone 0.
            val base = q % 16
            Teclas(
                pad = q,
                dieciseis = (0 until 16).map { it - base },
                cromaticaBase = 24 - base,
                poli = s.pad(q).poli,
            )
        } else null
        // The whole Config is built first and published through one volatile write. The input
        // thread therefore never sees a map from one state mixed with a bank from another. The map
        // is copied so later edits to mapaMIDI don't reach it.
        cfg = Config(HashMap(s.proyecto.mapaMIDI), s.banco, s.aprender, teclasCromatico ?: teclas)
    }

    private fun abrir(info: MidiDeviceInfo) {
        // A device with no output ports sends nothing to read. The id check avoids opening a
        // device twice when the initial list and onDeviceAdded overlap.
        if (info.outputPortCount == 0 || abiertos.containsKey(info.id)) return
        midiManager?.openDevice(info, { dev -> dev?.let { conectado(it) } }, enHilo)
    }

    private fun conectado(dev: MidiDevice) {
        val info = dev.info
        // Dos aperturas del mismo aparato en vuelo: la segunda se cierra y queda la primera.
        if (abiertos.containsKey(info.id)) { runCatching { dev.close() }; return }
        val puertos = (0 until info.outputPortCount).mapNotNull {
            dev.openOutputPort(it)?.also { p -> p.connect(nuevoReceptor()) }
        }
        abiertos[info.id] = dev to puertos
        Log.i("UMPMIDI", "conectado ${nombre(dev)} (${puertos.size} puertos)")
        avisarAparatos()
    }

    private fun cerrar(id: Int) {
        abiertos.remove(id)?.let { (d, ps) ->
            ps.forEach { runCatching { it.close() } }
            runCatching { d.close() }
        }
        avisarAparatos()
    }

    private fun nombre(d: MidiDevice): String {
        val p = d.info.properties
        return p.getString(MidiDeviceInfo.PROPERTY_NAME)
            ?: p.getString(MidiDeviceInfo.PROPERTY_PRODUCT) ?: "MIDI"
    }

    val aparatos = ArrayList<String>()

    private fun avisarAparatos() {
        // Names are gathered on the input thread, but aparatos is only changed on the main thread.
        val n = abiertos.values.map { nombre(it.first) }
        principal.post {
            aparatos.clear()
            aparatos.addAll(n)
            alCambiarAparatos?.invoke()
        }
    }

    // Cada puerto (y la inyección) lleva su propio running status y dato pendiente: se cargan
    // en el parser bajo el mismo candado, así los bytes de dos fuentes no se mezclan.
    private fun nuevoReceptor() = object : MidiReceiver() {
        var corr = -1; var pend = -1
        override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
            synchronized(EntradaMIDI) {
                corriendo = corr; pendingData = pend
                // Masking turns the signed byte into 0..255 so status comparisons work.
                for (k in offset until offset + count) leerByte(msg[k].toInt() and 0xFF)
                corr = corriendo; pend = pendingData
            }
        }
    }
    private val inyectado = nuevoReceptor()

    // Parseo en el hilo de entrada, byte a byte con running status. Los
    // bytes de tiempo real (0xF8..0xFF) se ignoran sin tocar el estado; los
    // de sistema (0xF0..0xF7) anulan el status hasta el siguiente. Program
    // change y presión de canal se consumen en silencio; el resto de
    // mensajes de dos bytes de datos va a procesar.
    private fun leerByte(b: Int) {
        if (b >= 0xF8) return                        // real-time (reloj/start/stop/active sense)
        if (b >= 0x80) {                             // status (F0..F7 resetean a -1)
            // After 0xF0..0xF7, data bytes are dropped until the next channel status arrives. This
            // also discards any SysEx payload.
            corriendo = if (b >= 0xF0) -1 else b; pendingData = -1; return
        }
        val st = corriendo
        if (st < 0) return                           // data sin status previo: ignorar
        val tipo = st and 0xF0
        // Program change / presión de canal llevan un solo byte de datos:
        // se ignoran.
        if (tipo == 0xC0 || tipo == 0xD0) return
        // The first data byte waits here, and the second completes the message. corriendo is not
        // cleared, so running status lets the next pair reuse the same status.
        if (pendingData < 0) { pendingData = b; return }
        val nota = pendingData; pendingData = -1
        // While espia is set, messages only go to the self-test and never reach Motor.
        espia?.let { it(tipo, nota, b); return }     // modo autoprueba: no toca Motor
        procesar(tipo, nota, b)
    }

    /** Mensaje MIDI → acción. Corre en el hilo de entrada. */
    private fun procesar(tipo: Int, nota: Int, valor: Int) {
        val c = cfg
        // Teclado del sampler: Note On/Off de esa nota MIDI a su semitono.
        if (tipo == 0x90 || tipo == 0x80) {
            // A Note On with velocity 0 counts as a release, like Note Off.
            if (procesarTecla(c, tipo == 0x90 && valor > 0, nota, valor)) return
        }
        if (tipo == 0x90 && valor > 0) {
            if (c.aprendiendo) {
                principal.post { alAprender?.invoke(nota) }
                return
            }
            // An explicit mapping takes precedence over the bank default. Unmapped notes outside
            // 36..51 are ignored.
            val pad = c.mapa[nota] ?: padPorDefecto(c, nota) ?: return
            val vel = valor / 127.0
            Motor.golpe(pad, vel)
            Log.i("UMPMIDI", "nota $nota → pad $pad vel=$valor")
            // The pulse is read after the hit, so the UI gets the same pulse the hit used.
            val pulso = Motor.pulsoPublicado
            principal.post { alGolpe?.invoke(pad, vel, pulso) }
        } else if (tipo == 0x80 || tipo == 0x90) {
            // Note Off (o Note On con velocidad 0): suelta el pad.
            (c.mapa[nota] ?: padPorDefecto(c, nota))?.let { Motor.soltar(it) }
        }
    }

    /** Teclado del sampler. true = la nota era del teclado (la consume). */
    private fun procesarTecla(c: Config, prende: Boolean, nota: Int, valor: Int): Boolean {
        // El Note Off de una tecla que suena la suelta aunque el teclado ya no esté a la vista.
        if (!prende && sonandoTecla[nota] >= 0) {
            val suena = sonandoTecla[nota]
            sonandoTecla[nota] = -1
            // Unpacks the value stored at Note On. 3498 / 1000 = 3 is the pad, and 3498 % 1000 -
            // 500 = -2 is the semitone.
            Motor.soltarTecla(suena / 1000, suena % 1000 - 500)
            return true
        }
        val t = c.teclas ?: return false
        // In learn mode the note is not consumed, so procesar can report it to alAprender.
        if (c.aprendiendo) return false
        if (!prende) return true
        // Notes 36..51 index dieciseis 0..15. Any other note counts chromatically from note 60.
        // With cromaticaBase 5, note 62 plays semitone 7.
        val semis = if (nota in 36..51) t.dieciseis[nota - 36] else nota - 60 + t.cromaticaBase
        // Packs pad and semitone into one int so Note Off can release exactly what Note On
        // started, even if the config changes in between. Pad 3 with semitone -2 gives 3 * 1000 -
        // 2 + 500 = 3498. This only decodes correctly while the semitone stays within -500..499.
        sonandoTecla[nota] = t.pad * 1000 + semis + 500
        val vel = valor / 127.0
        Motor.tecla(t.pad, semis, vel, t.poli)
        val pulso = Motor.pulsoPublicado
        principal.post { alTecla?.invoke(semis, vel, pulso) }
        return true
    }

    /**
     * Bank 1 maps note 36 to pad 16 and note 51 to pad 31.
     */
    private fun padPorDefecto(c: Config, nota: Int): Int? =
        if (nota in 36..51) c.banco * 16 + (nota - 36) else null

    // ----------------------------------------------------------------------

    /** Servicio BLE-MIDI. */
    private val SERVICIO: ParcelUuid = ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")

    /** Busca controles BLE-MIDI durante 10 s. Devuelve null si la búsqueda
     *  empezó, o el motivo si no; `alTerminar` corre al acabar el tiempo. */
    fun buscarBluetooth(ctx: Context, alVer: (String, BluetoothDevice) -> Unit,
                        alTerminar: () -> Unit): String? {
        if (midiManager == null) return "This phone doesn't support MIDI."
        val ad = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return "This phone has no Bluetooth."
        if (!ad.isEnabled) return "Turn on Bluetooth first."
        val sc = ad.bluetoothLeScanner ?: return "Bluetooth LE isn't available."
        // Any earlier scan is stopped first, so only one callback is ever active.
        pararBusqueda(ctx)
        val vistos = HashSet<String>()
        val cb = object : ScanCallback() {
            override fun onScanResult(tipo: Int, r: ScanResult) {
                // Scans report the same device repeatedly, so each address is announced once.
                if (vistos.add(r.device.address)) principal.post {
                    alVer(r.device.name ?: r.scanRecord?.deviceName
                        ?: r.device.address, r.device)
                }
            }
            override fun onScanFailed(code: Int) {
                Log.w("UMPMIDI", "búsqueda BLE falló $code")
            }
        }
        buscando = cb
        sc.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(SERVICIO).build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb)
        // The identity check keeps a timer from an older search from stopping a newer one or
        // calling its alTerminar.
        principal.postDelayed({ if (buscando === cb) { pararBusqueda(ctx); alTerminar() } }, 10_000)
        return null
    }

    fun pararBusqueda(ctx: Context) {
        val cb = buscando ?: return
        buscando = null
        runCatching {
            (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .adapter.bluetoothLeScanner?.stopScan(cb)
        }
    }

    fun conectarBluetooth(ctx: Context, d: BluetoothDevice) {
        pararBusqueda(ctx)
        midiManager?.openBluetoothDevice(d, { dev ->
            if (dev != null) conectado(dev)
            else principal.post { aviso(ctx,
                "Couldn't connect. Turn the controller off and on, then try again.") }
        }, enHilo)
    }

    // ----------------------------------------------------------------------

    /** Mete bytes MIDI como si llegaran de un aparato. */
    fun inyectar(b: List<Int>) {
        Log.i("UMPMIDI", "inyecto $b")
        enHilo.post { inyectado.send(ByteArray(b.size) { b[it].toByte() }, 0, b.size) }
    }

    // ----------------------------------------------------------------------
    // Autoprueba
    // ----------------------------------------------------------------------

    /** Diagnóstico sin hardware: parser por bytes (notas con running status
     *  intercalado + reloj 0xF8, que debe ignorarse) y el mapa nota→pad.
     *  Devuelve "" si todo va bien, o la lista de fallos. */
    fun autoprueba(): String {
        val leidos = ArrayList<Triple<Int, Int, Int>>()
        // Bajo el candado de los receptores: lo que llega de un aparato espera y no cae en la prueba.
        synchronized(this) {
            espia = { t, n, v -> leidos.add(Triple(t, n, v)) }
            // Parser state is reset before and after the test so leftover bytes can't shift the
            // sequence.
            corriendo = -1; pendingData = -1
            // ON(36,100) · reloj · ON(37,90) running status · OFF(36) · PC suelto · CC(7,64)
            for (b in intArrayOf(0x90, 36, 100, 0xF8, 37, 90, 0x80, 36, 0, 0xC0, 5, 0xB0, 7, 64))
                leerByte(b)
            espia = null; corriendo = -1; pendingData = -1
        }
        val esperado = listOf(
            Triple(0x90, 36, 100), Triple(0x90, 37, 90), Triple(0x80, 36, 0), Triple(0xB0, 7, 64))
        var fallo = if (leidos == esperado) "" else "bytes $leidos; "
        // mapa nota→pad: banco 1 = notas 36..51 → pads 16..31
        val c = Config(emptyMap(), 1, false, null)
        if (padPorDefecto(c, 36) != 16 || padPorDefecto(c, 51) != 31 || padPorDefecto(c, 60) != null)
            fallo += "notas→pads; "
        return fallo
    }

    /** Lo que el hilo de entrada lee, inmutable. Se publica entero en
     *  sincronizar(). */
    private class Config(
        val mapa: Map<Int, Int>,
        val banco: Int,
        val aprendiendo: Boolean,
        val teclas: Teclas?,
    )
}
