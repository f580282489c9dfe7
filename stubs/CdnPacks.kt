// Stand-in (not the product): the packs CDN https://packs-cdn.example/UMP/packs/, served from a folder over HTTP on localhost.
package com.lorvilix.ump

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Sirve `carpeta` (catalogo.json, catalogo-N.json, <pack id>/<archivo>) en
 * http://localhost:<puerto efímero>/UMP/packs/ y desvía a él las URLs del CDN
 * que arma Sonidos, sin tocarlas: `CdnPacks().use { ... }`.
 */
class CdnPacks(val carpeta: File = File("stubs/packs")) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext(RUTA) { x ->
            val f = File(carpeta, x.requestURI.path.removePrefix(RUTA))
            val ok = x.requestMethod == "GET" && f.isFile &&
                f.canonicalPath.startsWith(carpeta.canonicalPath + File.separator)
            val bytes = if (ok) f.readBytes() else ByteArray(0)
            x.sendResponseHeaders(if (ok) 200 else 404, if (ok) bytes.size.toLong() else -1)
            x.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        instalar()
        System.setProperty(PROPIEDAD, server.address.port.toString())
    }

    override fun close() {
        System.clearProperty(PROPIEDAD)
        server.stop(0)
    }

    companion object {
        const val HOST = "packs-cdn.example"
        const val RUTA = "/UMP/packs/"
        /** Puerto del server en marcha; sin él, las URLs del CDN siguen su camino normal. */
        const val PROPIEDAD = "ump.packs.puerto"

        /**
         * Una sola vez por JVM: el manejador de https manda los pedidos al HOST a
         * localhost:<PROPIEDAD> por http y deja pasar los demás con el manejador de siempre.
         */
        fun instalar() {
            // `defecto` se arma antes de instalar la fábrica, así guarda el manejador propio de Java.
            val defecto = URL("https://localhost/")
            val desvio = object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    val puerto = System.getProperty(PROPIEDAD)
                    return if (u.host == HOST && puerto != null)
                        URL("http", "localhost", puerto.toInt(), u.file).openConnection()
                    else URL(defecto, u.toString()).openConnection()
                }
            }
            // La segunda vez Java lanza Error ("factory already defined"): la primera sigue puesta
            // y lee el puerto de la propiedad, así que sirve igual.
            runCatching { URL.setURLStreamHandlerFactory { p -> if (p == "https") desvio else null } }
        }
    }
}
