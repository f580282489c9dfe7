package com.lorvilix.ump

import org.json.JSONArray
import org.json.JSONObject

/**
 * Un mapa de claves Int como lo escribe el JSONEncoder de Swift, el formato de los beats de las
 * otras versiones: [k1, v1, k2, v2, …], ordenado por clave para que el texto sea siempre el mismo.
 */
fun dicc(m: Map<Int, *>): JSONArray = JSONArray().also { a -> m.keys.sorted().forEach { k -> a.put(k); a.put(m[k]) } }

/** Lee lo que escribe [dicc], o un objeto {"k": v}; null o cualquier otra cosa da un mapa vacío. */
fun <T> leerDicc(v: Any?, f: (Any) -> T): MutableMap<Int, T> {
    val m = mutableMapOf<Int, T>()
    when (v) {
        is JSONArray -> for (i in 0 until v.length() - 1 step 2) m[(v.get(i) as Number).toInt()] = f(v.get(i + 1))
        is JSONObject -> v.keys().forEach { k -> m[k.toInt()] = f(v.get(k)) }
    }
    return m
}
