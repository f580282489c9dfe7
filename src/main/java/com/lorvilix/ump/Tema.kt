package com.lorvilix.ump

import android.content.Context
import android.content.SharedPreferences

/** Tema actual, con persistencia y observadores para redibujar al cambiar. */
object Tema {
    lateinit var actual: Skin
        private set
    val alCambiar = mutableListOf<() -> Unit>()
    private var prefs: SharedPreferences? = null

    fun iniciar(ctx: Context) {
        // Only the first call loads the preference; later calls are ignored.
        if (prefs != null) return
        prefs = ctx.getSharedPreferences("ump", Context.MODE_PRIVATE)
        actual = Skins.de(prefs!!.getString("skin", "estudio")!!)
    }

    fun poner(id: String) {
        // An unknown or unchanged id is neither saved nor announced.
        if (id == actual.id || Skins.todos.none { it.id == id }) return
        actual = Skins.de(id)
        prefs?.edit()?.putString("skin", id)?.apply()
        // Iterating over a copy lets observers add or remove themselves while being notified.
        alCambiar.toList().forEach { it() }
    }
}
