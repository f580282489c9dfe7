package com.lorvilix.ump

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlin.math.abs

/**
 * El sampler: el beat abierto, sus pads y patrones, y todo lo que las pantallas leen y cambian.
 * Cada cambio va al proyecto, al motor y al disco, y avisa a las pantallas. Todo corre en el
 * hilo principal.
 */
object Sampler {

    // ── estado y avisos ──
    val main = Handler(Looper.getMainLooper())
    lateinit var almacen: Almacen
    lateinit var sonidos: Sonidos
    var proyecto = Proyecto();  private set
    val patron: Patron get() = proyecto.patron
    var abierto = false;  private set
    /** Banco a la vista (0..3); no repinta: quien lo cambia avisa. */
    var banco = 0
        set(v) { field = v; EntradaMIDI.sincronizar() }
    var seleccionado = 0;  private set
    /** Pad que se toca cromático desde los pads (null = ninguno). */
    var cromatico: Int? = null
        set(v) { field = v; EntradaMIDI.sincronizar() }
    /** MIDI en modo aprender: la próxima nota se asigna al pad elegido. */
    var aprender = false
        set(v) { field = v; EntradaMIDI.sincronizar(); avisar() }
    var alCambiar: (() -> Unit)? = null
    val oyentes = mutableListOf<() -> Unit>()
    val oyentesCabezal = mutableListOf<(Double) -> Unit>()

    // muestras decodificadas por pad
    private val muestras = HashMap<Int, Muestra>()

    fun pad(i: Int): Pad = proyecto.pads[i]
    fun muestra(i: Int): Muestra? = muestras[i]

    internal fun avisar() {
        alCambiar?.invoke()
        for (o in oyentes.toList()) o()
    }

    fun escoger(i: Int) {
        seleccionado = i.coerceIn(0, Proyecto.TOTAL_PADS - 1)
        if (VistaSampler.area == Area.TECLAS) detectarBase()
        EntradaMIDI.sincronizar()
        avisar()
    }
    fun setSeleccionado(i: Int) = escoger(i)

    // ── abrir y guardar ──

    /** Primer uso de la pantalla del sampler: arranca el motor y abre el último beat. */
    fun abrir(ctx: Context) {
        if (abierto) return
        Motor.arrancar(ctx.applicationContext)
        preparar(ctx)
        main.post(tic)
    }

    /** Todo lo de abrir menos el hilo de audio (el motor se oye por su camino fuera de línea). */
    internal fun preparar(c: Context) {
        val app = c.applicationContext
        almacen = Almacen(app)
        sonidos = Sonidos(app.filesDir)
        EntradaMIDI.alGolpe = { pad, vel, pulso -> grabar(pad, vel, null, pulso) }
        EntradaMIDI.alTecla = { semis, vel, pulso ->
            val pad = cromatico?.takeIf { pad(it).suena } ?: seleccionado
            ultimaNota = proyecto.teclas.base + semis
            grabar(pad, vel, semis, pulso)
        }
        EntradaMIDI.alAprender = { nota -> aprenderNota(nota) }
        EntradaMIDI.alCambiarAparatos = { avisar() }
        EntradaMIDI.arrancar(app)
        cargar(almacen.cargarUltimo())
        abierto = true
        guardar()
    }

    /** Pone p como beat abierto: muestras, efectos, pads, patrón y MIDI al motor. */
    private fun cargar(p: Proyecto) {
        Motor.transporte(false)
        enMarcha = false;  cadenaSonando = false;  cadenaPos = 0;  patronEnCola = null
        proyecto = p
        deshacer.clear();  cambio = null
        muestras.clear()
        val dir = almacen.muestras(p.nombre)
        val leidas = HashMap<String, Muestra?>()
        for (pd in p.pads) pd.archivo?.let { a ->
            val m = if (a in leidas) leidas[a] else Decodificar.abrir(File(dir, a), Motor.sr).also { leidas[a] = it }
            if (m != null) muestras[pd.id] = m
        }
        Efectos.cargar(p)
        Motor.tempo(p.bpm);  Motor.master(p.master)
        for (i in p.pads.indices) enviarPad(i, true)
        enviarPatron()
        EntradaMIDI.sincronizar()
    }

    fun guardar() {
        if (!abierto) return
        main.removeCallbacks(guardarTarde)
        Efectos.guardarEn(proyecto)
        almacen.guardar(proyecto)
    }
    private val guardarTarde = Runnable { guardar() }
    private val avisarTarde = Runnable { avisar() }
    /** Para los deslizadores: guarda cuando el dedo se queda quieto. */
    private fun guardarLuego() { main.removeCallbacks(guardarTarde); main.postDelayed(guardarTarde, 500) }

    // ── motor ──

    /** Manda el pad i al motor con su muestra, su grupo de efectos y el mute/solo resueltos. */
    internal fun enviarPad(i: Int, cambioSample: Boolean = false) {
        val p = proyecto.pads[i]
        Motor.ponerPad(proyecto.efectivo(p), p.grupo, muestras[i], cambioSample)
    }
    private fun enviarTodos() { for (i in proyecto.pads.indices) enviarPad(i) }

    internal fun enviarPatron() {
        Motor.tempo(proyecto.bpm)
        Motor.ponerPatron(patron, proyecto.bpm)
    }

    internal fun ponerMuestra(i: Int, m: Muestra?) {
        if (m != null) muestras[i] = m else muestras.remove(i)
        enviarPad(i, true)
    }

    /** Cambia el pad con el mismo índice y lo manda al motor (quien llama guarda y repinta). */
    fun actualizarPad(p: Pad) {
        alTempo(p)
        proyecto.pads[p.id] = p
        enviarPad(p.id)
    }

    /** Un pad que sigue el tempo dura sus tiempos al BPM del proyecto. */
    private fun alTempo(p: Pad) {
        val t = p.tiemposTempo ?: return
        val m = muestras[p.id] ?: return
        val seg = (p.fin - p.inicio) * m.largo / m.sr
        if (seg > 0 && t > 0) p.ponerTiempo(seg / (t * 60.0 / proyecto.bpm))
    }

    fun tocarPad(pad: Int, vel: Double = 0.85, grabar: Boolean = true) {
        Motor.golpe(pad, vel)
        if (grabar) grabar(pad, vel, null, Motor.pulsoPublicado)
    }
    fun soltarPad(pad: Int) = Motor.soltar(pad)
    /** Solo se oye, nunca se graba. */
    fun oirPad(pad: Int, vel: Double) = Motor.golpe(pad, vel)
    fun perf(fx: PerfFX, activo: Boolean, valor: Double) = Motor.perf(fx, activo, valor)

    fun ponerMaster(v: Double) {
        proyecto.master = v.coerceIn(0.0, 1.5)
        Motor.master(proyecto.master)
        guardarLuego()
    }

    fun volumen(pad: Int, v: Double) {
        pad(pad).volumen = v.coerceIn(0.0, 1.5)
        enviarPad(pad)
        guardarLuego()
    }

    fun alternarMutePad(pad: Int) {
        pad(pad).mute = !pad(pad).mute
        enviarPad(pad); guardar(); avisar()
    }

    /** Un solo cambia lo que suena en todos los pads. */
    fun alternarSoloPad(pad: Int) {
        pad(pad).solo = !pad(pad).solo
        enviarTodos(); guardar(); avisar()
    }

    // ── grupos (1..8) ──
    fun padsDelGrupo(g: Int): List<Pad> = proyecto.pads.filter { it.grupo == g }

    fun cambiarGrupo(g: Int, f: (GrupoPads) -> Unit) {
        val gr = proyecto.grupos.getOrNull(g - 1) ?: return
        f(gr)
        enviarTodos(); guardar(); avisar()
    }

    fun ponerEnGrupo(pad: Int, g: Int) {
        pad(pad).grupo = g
        enviarPad(pad); guardar(); avisar()
    }

    fun volumenGrupo(g: Int, v: Double) {
        val gr = proyecto.grupos.getOrNull(g - 1) ?: return
        gr.volumen = v.coerceIn(0.0, 1.5)
        for (p in padsDelGrupo(g)) enviarPad(p.id)
        guardarLuego()
    }

    fun modoDelGrupo(g: Int, m: ModoPad) {
        for (p in padsDelGrupo(g)) { p.modo = m; enviarPad(p.id) }
        guardar(); avisar()
    }

    // ── transporte y tempo ──
    private var enMarcha = false
    val tocando: Boolean get() = enMarcha

    fun alternarTocar() {
        if (enMarcha) parar()
        else { enviarPatron(); Motor.transporte(true); enMarcha = true }
        avisar()
    }

    private fun parar() {
        Motor.transporte(false)
        enMarcha = false;  cadenaSonando = false;  patronEnCola = null
    }

    fun ponerTempo(bpm: Double) {
        proyecto.bpm = bpm.coerceIn(30.0, 300.0)
        // los pads que siguen el tempo se estiran al nuevo BPM
        for (p in proyecto.pads) if (p.tiemposTempo != null) { alTempo(p); enviarPad(p.id) }
        enviarPatron(); guardar(); avisar()
    }

    /** Fracción del loop que suena (0 parado). */
    val cabezal: Double
        get() = if (!enMarcha) 0.0 else (Motor.pulsoPublicado / patron.pulsos).coerceIn(0.0, 0.9999)

    // ── deshacer: una foto del patrón por gesto ──
    private class Foto(val id: String, val patron: Patron)
    private val deshacer = ArrayList<Foto>()
    private var cambio: Foto? = null
    val puedeDeshacer: Boolean get() = deshacer.isNotEmpty()

    /** Abre un cambio; si quedó otro abierto (un gesto cancelado) lo cierra antes. */
    fun empezarCambio() {
        if (cambio != null) terminarCambio()
        cambio = Foto(patron.id, patron.copia())
    }

    fun terminarCambio() {
        val c = cambio ?: return
        cambio = null
        val ahora = proyecto.patrones.firstOrNull { it.id == c.id }
        // un cambio vacío no es un paso
        if (ahora != null && !(c.patron igual ahora)) {
            deshacer.add(c)
            if (deshacer.size > 50) deshacer.removeAt(0)
        }
        enviarPatron(); guardar(); avisar()
    }

    fun deshacerUltimo() {
        // un gesto que quedó abierto se cierra antes: deshacer se lleva justo ese
        if (cambio != null) terminarCambio()
        val c = deshacer.removeLastOrNull() ?: return
        val i = proyecto.patrones.indexOfFirst { it.id == c.id }
        if (i >= 0) proyecto.patrones[i] = c.patron
        enviarPatron(); guardar(); avisar()
    }

    /** Una edición: dentro de un gesto abierto solo va al motor; sola es su propio paso. */
    private fun editar(f: () -> Unit) {
        if (cambio != null) { f(); enviarPatron(); return }
        empezarCambio(); f(); terminarCambio()
    }

    // ── rejilla de pasos (la misma regla que dibuja AreaSecuencia) ──
    private fun enPaso(pad: Int, paso: Int, ancho: Double): List<NotaPatron> {
        val t = Math.rint(patron.pulsos / ancho).toInt()
        return patron.notas.filter { it.pad == pad && Math.rint(it.pulso / ancho).toInt() % t == paso }
    }
    /** El golpe que se dibuja en el paso: el simple gana a la nota con tono. */
    private fun golpe(pad: Int, paso: Int, ancho: Double): NotaPatron? =
        enPaso(pad, paso, ancho).let { l -> l.lastOrNull { it.semitonos == null } ?: l.firstOrNull() }

    private fun msAcotado(ms: Double): Double? {
        val tope = Patron.msMaximo(proyecto.bpm)
        return ms.coerceIn(-tope, tope).takeIf { it != 0.0 }
    }

    fun alternarPaso(pad: Int, paso: Int, ancho: Double) {
        val hay = enPaso(pad, paso, ancho)
        editar {
            if (hay.isNotEmpty()) patron.notas.removeAll { n -> hay.any { it === n } }
            else patron.notas.add(NotaPatron(paso * ancho, pad, 0.85))
        }
    }

    fun msGolpe(pad: Int, paso: Int, ancho: Double): Double = golpe(pad, paso, ancho)?.ms ?: 0.0
    fun velGolpe(pad: Int, paso: Int, ancho: Double): Double = golpe(pad, paso, ancho)?.vel ?: 0.85

    fun correrGolpe(pad: Int, paso: Int, ancho: Double, ms: Double) {
        val n = golpe(pad, paso, ancho) ?: return
        editar { n.ms = msAcotado(ms) }
    }

    fun cambiarVel(pad: Int, paso: Int, ancho: Double, vel: Double) {
        val n = golpe(pad, paso, ancho) ?: return
        editar { n.vel = vel.coerceIn(0.0, 1.0) }
    }

    /** Corre todos los golpes del pad en este patrón. */
    fun correrPad(pad: Int, ms: Double) = editar {
        val v = msAcotado(ms)
        if (v == null) patron.msPad.remove(pad) else patron.msPad[pad] = v
    }

    /** Al acortar, las notas que quedan fuera del loop se van (deshacer las trae). */
    fun cambiarCompases(n: Int) = editar {
        patron.compases = n.coerceIn(1, 16)
        patron.notas.removeAll { it.pulso >= patron.pulsos }
    }

    fun cambiarCuantizar(q: Double) {
        proyecto.cuantizar = q
        guardar(); avisar()
    }

    fun cambiarSwing(s: Double) {
        patron.swing = s.coerceIn(0.0, 1.0)
        enviarPatron()
        // se arrastra con un deslizador: guarda y avisa cuando se queda quieto
        guardarLuego()
        main.removeCallbacks(avisarTarde); main.postDelayed(avisarTarde, 400)
    }

    fun borrarPatron() = editar { patron.notas.clear(); patron.msPad.clear() }

    fun borrarPadDelPatron(pad: Int) = editar {
        patron.notas.removeAll { it.pad == pad }
        patron.msPad.remove(pad)
    }

    // ── notas (editor de notas): los índices no cambian al editar ──
    fun notasDe(pad: Int): List<IndexedValue<NotaPatron>> = patron.notas.withIndex().filter { it.value.pad == pad }

    fun ponerNota(pad: Int, pulso: Double, semitonos: Int?, dur: Double?): Int {
        editar { patron.notas.add(NotaPatron(dentro(pulso), pad, 0.85, semitonos, null, dur)) }
        return patron.notas.lastIndex
    }

    private fun dentro(pulso: Double): Double {
        val t = patron.pulsos
        var p = pulso % t;  if (p < 0) p += t
        return p
    }

    fun moverNota(i: Int, pulso: Double, semitonos: Int?) {
        val n = patron.notas.getOrNull(i) ?: return
        editar { n.pulso = dentro(pulso); n.semitonos = semitonos }
    }

    fun largoNota(i: Int, dur: Double?) {
        val n = patron.notas.getOrNull(i) ?: return
        editar { n.dur = dur }
    }

    fun msNota(i: Int, ms: Double) {
        val n = patron.notas.getOrNull(i) ?: return
        editar { n.ms = msAcotado(ms) }
    }

    fun velNota(i: Int, vel: Double) {
        val n = patron.notas.getOrNull(i) ?: return
        editar { n.vel = vel.coerceIn(0.0, 1.0) }
    }

    fun quitarNota(i: Int) {
        if (i !in patron.notas.indices) return
        editar { patron.notas.removeAt(i) }
    }

    /** Se oye el pad transpuesto un momento; no se graba. */
    fun oirNota(pad: Int, semitonos: Int, vel: Double = 0.85) {
        Motor.tecla(pad, semitonos, vel, true)
        main.postDelayed({ Motor.soltarTecla(pad, semitonos) }, 300)
    }

    /** Nota MIDI que el sample da tal cual: la base de Teclas, la misma desde la que suenan las teclas. */
    fun notaBase(pad: Int): Int? = proyecto.teclas.base

    // ── patrones y secciones ──
    var patronEnCola: Int? = null;  private set
    var cambioInmediato = false

    fun nuevoPatron() {
        if (proyecto.patrones.size >= 64) return
        proyecto.patrones.add(Patron("Pattern ${proyecto.patrones.size + 1}"))
        guardar(); avisar()
    }

    /** Parado: arranca. Sonando: va a la cola (o entra ya); el que suena para; el de la cola se cancela. */
    fun pedirPatron(i: Int) {
        if (i !in proyecto.patrones.indices) return
        if (cadenaSonando) { cadenaSonando = false; Motor.pararAlFinal(false); Motor.quitarSiguiente() }
        when {
            !enMarcha -> { proyecto.patronActual = i; enviarPatron(); Motor.transporte(true); enMarcha = true }
            i == patronEnCola -> { patronEnCola = null; Motor.quitarSiguiente() }
            i == proyecto.patronActual -> parar()
            cambioInmediato -> { patronEnCola = null; Motor.quitarSiguiente(); proyecto.patronActual = i; enviarPatron() }
            else -> { patronEnCola = i; Motor.ponerSiguiente(proyecto.patrones[i], proyecto.bpm) }
        }
        guardar(); avisar()
    }

    /** Nombre sin el número del final: «Verse 2» → «Verse». */
    fun baseSeccion(nombre: String): String = nombre.trim().replace(Regex("\\s+\\d+$"), "")

    fun duplicarSeccion(i: Int) {
        val o = proyecto.patrones.getOrNull(i) ?: return
        if (proyecto.patrones.size >= 64) return
        val base = baseSeccion(o.nombre)
        var n = 2
        while (proyecto.patrones.any { it.nombre == "$base $n" }) n++
        proyecto.patrones.add(i + 1, o.copia(nuevoId = true).also { it.nombre = "$base $n" })
        if (proyecto.patronActual > i) proyecto.patronActual++
        patronEnCola?.let { if (it > i) patronEnCola = it + 1 }
        guardar(); avisar()
    }

    fun renombrarSeccion(i: Int, nombre: String) {
        val n = nombre.trim()
        val p = proyecto.patrones.getOrNull(i) ?: return
        if (n.isEmpty()) return
        p.nombre = n
        guardar(); avisar()
    }

    fun borrarSeccion(i: Int) {
        if (proyecto.patrones.size <= 1 || i !in proyecto.patrones.indices) return
        val id = proyecto.patrones.removeAt(i).id
        proyecto.cadena = proyecto.cadena.filter { it != id }
        deshacer.removeAll { it.id == id }
        if (cambio?.id == id) cambio = null
        if (proyecto.patronActual > i || proyecto.patronActual == proyecto.patrones.size) proyecto.patronActual--
        patronEnCola?.let { q ->
            if (q == i) { patronEnCola = null; Motor.quitarSiguiente() } else if (q > i) patronEnCola = q - 1
        }
        enviarPatron(); guardar(); avisar()
    }

    // ── cadena: ids de patrón, en orden ──
    var cadenaSonando = false;  private set
    var cadenaPos = 0;  private set
    val cadenaIndices: List<Int>
        get() = proyecto.cadena.mapNotNull { id -> proyecto.patrones.indexOfFirst { it.id == id }.takeIf { it >= 0 } }

    fun agregarACadena(i: Int) {
        val p = proyecto.patrones.getOrNull(i) ?: return
        proyecto.cadena = proyecto.cadena + p.id
        guardar(); avisar()
    }

    fun quitarDeCadena(pos: Int) {
        if (pos !in proyecto.cadena.indices) return
        proyecto.cadena = proyecto.cadena.filterIndexed { k, _ -> k != pos }
        guardar(); avisar()
    }

    fun quitarUltimoDeCadena() = quitarDeCadena(proyecto.cadena.lastIndex)

    fun vaciarCadena() {
        proyecto.cadena = mutableListOf()
        guardar(); avisar()
    }

    /** 0 repite todo, 1 repite el que suena, 2 una vez. */
    fun cambiarRepetir(modo: Int) {
        proyecto.repetirCadena = modo
        if (cadenaSonando) encolarCadena()
        guardar(); avisar()
    }

    fun tocarCadena() {
        if (cadenaSonando) { parar(); avisar(); return }
        val c = cadenaIndices
        if (c.isEmpty()) return
        cadenaPos = 0;  patronEnCola = null
        proyecto.patronActual = c[0]
        enviarPatron()
        Motor.transporte(true)
        enMarcha = true;  cadenaSonando = true
        encolarCadena()
        guardar(); avisar()
    }

    /** Deja en la cola del motor lo que sigue a cadenaPos. */
    private fun encolarCadena() {
        val c = cadenaIndices
        Motor.pararAlFinal(false); Motor.quitarSiguiente()
        when {
            proyecto.repetirCadena == 1 -> {}   // sin cola, el patrón que suena se repite
            cadenaPos + 1 < c.size -> Motor.ponerSiguiente(proyecto.patrones[c[cadenaPos + 1]], proyecto.bpm)
            proyecto.repetirCadena == 0 && c.isNotEmpty() -> Motor.ponerSiguiente(proyecto.patrones[c[0]], proyecto.bpm)
            proyecto.repetirCadena == 2 -> Motor.pararAlFinal(true)
        }
    }

    // ── el pulso de la pantalla: cabezal, cola y cadena ──
    private var cambiosVistos = 0
    private var paradasVistas = 0
    private val tic = object : Runnable {
        override fun run() { latir(); main.postDelayed(this, 33) }
    }

    internal fun latir() {
        var hubo = false
        if (Motor.cambiosPublicados != cambiosVistos) {
            cambiosVistos = Motor.cambiosPublicados
            if (cadenaSonando) {
                val c = cadenaIndices
                cadenaPos = if (cadenaPos + 1 < c.size) cadenaPos + 1 else 0
                c.getOrNull(cadenaPos)?.let { proyecto.patronActual = it }
                encolarCadena()
            } else patronEnCola?.let { proyecto.patronActual = it; patronEnCola = null }
            hubo = true
        }
        if (Motor.paradasPublicadas != paradasVistas) {
            paradasVistas = Motor.paradasPublicadas
            enMarcha = false;  cadenaSonando = false;  patronEnCola = null
            hubo = true
        }
        val c = cabezal
        for (o in oyentesCabezal.toList()) o(c)
        if (hubo) avisar()
    }

    // ── grabar: con REC y sonando, los golpes y teclas entran al patrón ──
    var grabando = false;  private set
    // nota grabada por tecla y el pulso en que bajó, para ponerle el largo al soltarla
    private val teclaGrabada = HashMap<Int, Pair<NotaPatron, Double>>()

    fun alternarGrabar() {
        grabando = !grabando
        avisar()
    }

    private fun grabar(pad: Int, vel: Double, semitonos: Int?, pulso: Double): NotaPatron? {
        if (!grabando || !enMarcha) return null
        val q = proyecto.cuantizar
        val x = dentro(if (q > 0) Math.rint(pulso / q) * q else pulso)
        val n = NotaPatron(x, pad, vel, semitonos)
        // graba encima de lo que había en ese lugar
        editar {
            patron.notas.removeAll { it.pad == pad && it.semitonos == semitonos && abs(it.pulso - x) < 1e-6 }
            patron.notas.add(n)
        }
        // la nota recién tocada no vuelve a sonar en esta vuelta
        Motor.ponerPatron(patron, proyecto.bpm, setOf(patron.notas.lastIndex))
        return n
    }

    // ── teclas ──
    var ultimaNota: Int? = null;  private set
    var notaDetectada = false;  private set

    fun cambiarTeclas(f: (AjustesTeclas) -> Unit) {
        f(proyecto.teclas)
        guardar(); EntradaMIDI.sincronizar(); avisar()
    }

    fun ponerNotaBase(midi: Int) {
        proyecto.teclas.baseMidi = midi.coerceIn(0, 127)
        notaDetectada = false
        guardar(); EntradaMIDI.sincronizar(); avisar()
    }

    fun tocarNota(midi: Int) {
        val semis = midi - proyecto.teclas.base
        ultimaNota = midi
        Motor.tecla(seleccionado, semis, 0.85, proyecto.teclas.poli)
        val pulso = Motor.pulsoPublicado
        grabar(seleccionado, 0.85, semis, pulso)?.let { teclaGrabada[midi] = it to pulso }
    }

    fun soltarNota(midi: Int) {
        Motor.soltarTecla(seleccionado, midi - proyecto.teclas.base)
        val (n, abajo) = teclaGrabada.remove(midi) ?: return
        if (patron.notas.none { it === n }) return
        // desde que bajó la tecla (no desde el inicio cuantizado); da la vuelta solo al cruzar el final
        var d = Motor.pulsoPublicado - abajo
        if (d < 0) d += patron.pulsos
        n.dur = d
        enviarPatron(); guardar()
    }

    /** Se abrió Keys o cambió su pad: MIDI al día y, si nadie fijó la base, se detecta. */
    fun alCambiarPadTeclas() {
        detectarBase()
        EntradaMIDI.sincronizar()
    }

    private fun detectarBase() {
        val t = proyecto.teclas
        if (t.baseMidi != null && !notaDetectada) return
        val m = muestras[seleccionado] ?: return
        val p = pad(seleccionado)
        val hz = Afinador.detectar(m, (p.inicio * m.largo).toInt(), (p.fin * m.largo).toInt()) ?: return
        t.baseMidi = Afinador.midi(hz).coerceIn(0, 127)
        notaDetectada = true
        guardar()
    }

    // ── MIDI: aprender ──
    private fun aprenderNota(nota: Int) {
        // una nota por pad: la nueva reemplaza a la que tenía
        proyecto.mapaMIDI = proyecto.mapaMIDI.filterValues { it != seleccionado } + (nota to seleccionado)
        // el pad siguiente queda elegido solo
        guardar(); escoger((seleccionado + 1) % Proyecto.TOTAL_PADS)
    }

    fun olvidarMapa() {
        proyecto.mapaMIDI = mutableMapOf()
        guardar(); EntradaMIDI.sincronizar(); avisar()
    }

    // ── beats (Mis beats) ──
    fun beats(): List<String> = almacen.beats()

    fun abrirBeat(nombre: String) {
        guardar()
        val p = almacen.cargar(nombre) ?: return
        cargar(p)
        guardar(); avisar()
    }

    fun nuevoBeat() {
        guardar()
        cargar(Proyecto(nombreNuevo()))
        guardar(); avisar()
    }

    /** «Beat N» con el primer N libre. */
    private fun nombreNuevo(): String {
        val hay = almacen.beats().toSet()
        var n = 1
        while ("Beat $n" in hay) n++
        return "Beat $n"
    }

    /** Congela una copia; se sigue trabajando en este. */
    fun guardarCopia() {
        guardar()
        almacen.duplicar(proyecto.nombre)
        avisar()
    }

    fun duplicarBeat(nombre: String): String? = almacen.duplicar(nombre).also { avisar() }

    private fun nombreValido(viejo: String, nuevo: String): String? {
        val n = nuevo.trim()
        if (n.isEmpty() || n == viejo || '/' in n) return null
        return almacen.nombreLibre(n)
    }

    fun renombrarOtro(viejo: String, nuevo: String) {
        if (viejo == proyecto.nombre) return
        val n = nombreValido(viejo, nuevo) ?: return
        if (!File(almacen.raiz, viejo).renameTo(File(almacen.raiz, n))) return
        almacen.cargar(n)?.let { it.nombre = n; almacen.guardar(it, false) }
        avisar()
    }

    fun borrarOtro(nombre: String) {
        if (nombre == proyecto.nombre) return
        File(almacen.raiz, nombre).deleteRecursively()
        avisar()
    }

    fun renombrarBeat(nombre: String) {
        val n = nombreValido(proyecto.nombre, nombre) ?: return
        guardar()
        if (!File(almacen.raiz, proyecto.nombre).renameTo(File(almacen.raiz, n))) return
        proyecto.nombre = n
        guardar(); avisar()
    }

    /** Borra el beat abierto y abre el último de los otros, o uno nuevo. */
    fun borrarBeat() {
        main.removeCallbacks(guardarTarde)
        val viejo = proyecto.nombre
        File(almacen.raiz, viejo).deleteRecursively()
        val otro = almacen.beats().firstOrNull { it != viejo }?.let { almacen.cargar(it) }
        cargar(otro ?: Proyecto(nombreNuevo()))
        guardar(); avisar()
    }
}
