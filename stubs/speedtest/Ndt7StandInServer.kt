// Stand-in for an ndt7 measurement server (none can be reached from here): a loopback HTTP server
// whose /ndt/v7/download streams NDTTest.MAX_BYTES bytes and whose /ndt/v7/upload reads what it is
// sent and answers with the byte count. `main` serves on NDTTest.DEFAULT_PORT, or on the port given.
package speedtest

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import net.measurementlab.ndt7.android.NDTTest

object Ndt7StandInServer {

    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/ndt/v7/download") { ex ->
            ex.sendResponseHeaders(200, NDTTest.MAX_BYTES)
            val chunk = ByteArray(64 * 1024)
            try {
                ex.responseBody.use { out ->
                    var left = NDTTest.MAX_BYTES
                    while (left > 0) {
                        out.write(chunk)
                        left -= chunk.size
                    }
                }
            } catch (_: java.io.IOException) {
                // The client stopped reading.
            }
        }
        server.createContext("/ndt/v7/upload") { ex ->
            val chunk = ByteArray(64 * 1024)
            var received = 0L
            ex.requestBody.use { input ->
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    received += n
                }
            }
            val body = received.toString().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return server
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: NDTTest.DEFAULT_PORT)
        println("ndt7 stand-in server on ${server.address}")
    }
}
