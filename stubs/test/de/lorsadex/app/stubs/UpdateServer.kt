// Stand-in for the maker's update server, which can't be had here: a small HTTPS file server on
// 127.0.0.1:443 that serves the files of a folder (update manifests and APKs that a test puts
// there) under their paths, with the self-signed certificate in stubs/update-server/server.p12.
// The JVM settings in app/pom.xml point the code's update host at this machine and trust the
// certificate. beforeBody runs for each served file after the headers are sent.
package de.lorsadex.app.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(private val folder: File, private val beforeBody: (String) -> Unit = {}) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            exchange.use {
                val file = File(folder, exchange.requestURI.path.trimStart('/'))
                if (!file.isFile || !file.canonicalPath.startsWith(folder.canonicalPath)) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.flush()
                    beforeBody(exchange.requestURI.path)
                    file.inputStream().use { it.copyTo(exchange.responseBody) }
                }
            }
        }
        start()
    }

    override fun close() = server.stop(0)

    private fun sslContext(): SSLContext {
        val password = "belegbox".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("update.server.keystore")).inputStream().use { load(it, password) }
        }
        return SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
    }
}
