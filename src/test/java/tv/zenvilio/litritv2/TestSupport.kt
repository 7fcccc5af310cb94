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

/** Installs an app with a launcher (or leanback) entry and the given ApplicationInfo flags. */
fun installApp(pkg: String, label: String, flags: Int = 0, category: String = android.content.Intent.CATEGORY_LAUNCHER) {
    val pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager)
    val appInfo = android.content.pm.ApplicationInfo().apply {
        packageName = pkg
        this.flags = flags
        nonLocalizedLabel = label
    }
    val activity = android.content.pm.ActivityInfo().apply {
        packageName = pkg
        name = "$pkg.Main"
        applicationInfo = appInfo
        nonLocalizedLabel = label
    }
    pm.installPackage(android.content.pm.PackageInfo().apply {
        packageName = pkg
        applicationInfo = appInfo
    })
    pm.addOrUpdateActivity(activity)
    pm.addIntentFilterForActivity(
        android.content.ComponentName(pkg, activity.name),
        android.content.IntentFilter(android.content.Intent.ACTION_MAIN).apply { addCategory(category) }
    )
}

/** The app manager's rows as "label|package|chip", in list order. */
fun appRows(activity: AppManagerActivity): List<String> {
    shadowOf(Looper.getMainLooper()).idle()
    val list = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvAppList)
    return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
        listOf(R.id.tvAppName, R.id.tvPackageName, R.id.tvStateChip)
            .joinToString("|") { row.findViewById<android.widget.TextView>(it).text }
    }
}
