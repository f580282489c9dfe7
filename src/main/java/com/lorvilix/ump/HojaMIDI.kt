package com.lorvilix.ump

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * Abre la hoja de MIDI: controladores conectados, búsqueda por Bluetooth y
 * el aprendizaje de qué pad toca cada nota.
 */
fun abrirMIDI(ctx: Context) {
    val k = Tema.actual
    val s = Sampler
    val col = columna(LinearLayout(ctx), 10)

    // Aparatos Bluetooth encontrados en la búsqueda en curso, por nombre.
    val encontrados = LinkedHashMap<String, BluetoothDevice>()
    var buscando = false

    // Declared before its body because buscar and oyente both call it, and the body needs fila and
    // titulo first.
    lateinit var pintar: () -> Unit
    // One fixed lambda, so the exact instance added to s.oyentes can be removed again on dismiss.
    val oyente: () -> Unit = { pintar() }
    fun buscar() {
        // Desde Android 12 buscar y conectar Bluetooth son dos permisos:
        // BLUETOOTH_SCAN y BLUETOOTH_CONNECT; antes bastaba la ubicación.
        val necesarios = if (Build.VERSION.SDK_INT >= 31)
            arrayOf(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val faltan = necesarios.filter {
            ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        // Without every permission the search doesn't start on this tap; the user has to tap again
        // once they are granted.
        if (faltan.isNotEmpty()) {
            (ctx as? Activity)?.requestPermissions(faltan.toTypedArray(), 77)
            aviso(ctx, "Allow Nearby devices, then tap again."); return
        }
        // A new search starts from an empty list, so devices from an earlier search aren't
        // offered.
        encontrados.clear()
        // A device found twice under the same name replaces the earlier entry; the second callback
        // runs when the search ends.
        val falla = EntradaMIDI.buscarBluetooth(ctx,
            { nombre, dev -> encontrados[nombre] = dev; pintar() },
            { buscando = false; pintar() })
        // If the search can't start, buscando stays false and the button keeps offering to
        // connect.
        if (falla != null) { aviso(ctx, falla); return }
        // Set only after the search has started, so the button switches to stopping it.
        buscando = true; pintar()
    }
    // Una fila con icono y texto.
    fun fila(t: String, ic: String, color: Int = k.tinta): LinearLayout =
        LinearLayout(ctx).fila(10).apply {
            setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
            background = caja(k.fondo, 10f, ctx)
            addView(icono(ctx, ic, color, 16))
            addView(texto(ctx, t, 15f, color), lp(0, WRAP, 1f))
        }
    // Un título de sección, en mayúsculas.
    fun titulo(t: String): TextView = texto(ctx, t.uppercase(), 11f, k.tenue, Typeface.BOLD)
    // Un texto de ayuda al pie de una sección.
    fun pie(t: String): TextView = texto(ctx, t, 12f, k.tenue).apply { setSingleLine(false) }

    // Clears and rebuilds the whole column, so it can run after every change without duplicating
    // rows.
    pintar = {
        col.removeAllViews()
        col.addView(titulo("Controllers"))
        if (EntradaMIDI.aparatos.isEmpty())
            col.addView(texto(ctx,
                if (EntradaMIDI.hayMIDI) "No controller yet." else "This phone doesn't support MIDI.",
                15f, k.tenue))
        for (ap in EntradaMIDI.aparatos)                // cada aparato conectado
            col.addView(fila(ap, "pianokeys"), lp(MATCH, WRAP))
        // Botón de buscar: empieza o para la búsqueda.
        val botonBuscar = fila(
            if (buscando) "Looking for Bluetooth controllers…" else "Connect via Bluetooth",
            "link", k.acento
        )
        botonBuscar.alApretar {
            if (buscando) { EntradaMIDI.pararBusqueda(ctx); buscando = false; pintar() }
            else buscar()
        }
        col.addView(botonBuscar, lp(MATCH, WRAP))
        // Los encontrados: tocar uno lo conecta y termina la búsqueda.
        for ((nombre, dev) in encontrados) {
            val elegir = fila("Connect $nombre", "plus", k.acento)
            elegir.alApretar {
                EntradaMIDI.conectarBluetooth(ctx, dev)
                // The chosen device is dropped from the list so it isn't offered again.
                encontrados.remove(nombre); buscando = false; pintar()
            }
            col.addView(elegir, lp(MATCH, WRAP))
        }
        col.addView(pie(
            "USB-C connects by itself when you plug it in. Bluetooth: turn on the pad (the " +
            "SMC-PAD in Bluetooth mode), tap «Connect via Bluetooth» and pick it from the list."))

        // ——— el traductor de notas → pads del banco ———
        col.addView(titulo("Which pad each note plays"))
        // Aprender: toca un pad de la pantalla y después aprieta el del
        // controlador.
        val aprend = LinearLayout(ctx).fila(10)
        aprend.setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6))
        aprend.background = caja(k.fondo, 10f, ctx)
        aprend.addView(texto(ctx, "Learn", 15f, k.tinta), lp(0, WRAP, 1f))
        aprend.addView(Switch(ctx).apply {
            isChecked = s.aprender
            setOnCheckedChangeListener { _, v -> s.aprender = v }
        })
        col.addView(aprend, lp(MATCH, WRAP))
        if (s.proyecto.mapaMIDI.isNotEmpty()) {
            val olvidar = fila("Forget what it learned (${s.proyecto.mapaMIDI.size} notes)",
                "trash", 0xFFFF453A.toInt())
            olvidar.alApretar { s.olvidarMapa() }
            col.addView(olvidar, lp(MATCH, WRAP))
        }
        col.addView(pie(
            "Without Learn, notes 36 to 51 (what almost every pad sends, like an MPC) " +
            "play the 16 pads of the bank on screen. With Learn on: pick a pad on the " +
            "screen and hit the pad on the controller; the next pad gets picked by itself."))
    }
    pintar()
    s.oyentes.add(oyente)
    hoja(ctx, "MIDI", ScrollView(ctx).apply { addView(col) }, null) {}
        .setOnDismissListener {
            // Removes the same listener added above, so the closed sheet stops repainting.
            s.oyentes.remove(oyente)
            EntradaMIDI.pararBusqueda(ctx)   // se cierra la hoja → se para la búsqueda
            s.aprender = false               // y aprender también se apaga
        }
}
