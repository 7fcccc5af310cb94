package tv.zenvilio.litritv2

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Loopback HTTP server: serves each path's bytes, 404 for any other path, and counts requests. */
class LoopbackServer(private val routes: Map<String, ByteArray>) : AutoCloseable {
    val hits = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            hits.incrementAndGet()
            val body = routes[ex.requestURI.path]
            if (body == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        start()
    }
    val port: Int get() = server.address.port
    fun url(path: String) = "http://127.0.0.1:$port$path"
    override fun close() = server.stop(0)
}

/** Runs the main looper (and what background threads post to it) until [done] holds. */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    repeat((timeoutMs / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("condition not reached in $timeoutMs ms")
}

/** Sends every https request, whatever its host, to this loopback port (the JVM allows one factory). */
fun redirectHttpsTo(port: Int) {
    System.setProperty("test.https.port", port.toString())
    if (System.getProperty("test.https.redirect") != null) return
    System.setProperty("test.https.redirect", "on")
    URL.setURLStreamHandlerFactory { protocol ->
        if (protocol != "https") null else object : URLStreamHandler() {
            override fun openConnection(u: URL) =
                URL("http", "127.0.0.1", System.getProperty("test.https.port").toInt(), u.file).openConnection()
        }
    }
}

/** Grants or denies this app usage access, as the system's app-ops do. */
fun setUsageAccess(allowed: Boolean) {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(android.app.AppOpsManager::class.java)).setMode(
        android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName,
        if (allowed) android.app.AppOpsManager.MODE_ALLOWED else android.app.AppOpsManager.MODE_IGNORED
    )
}
