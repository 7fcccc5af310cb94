package tv.zenvilio.litritv2.firelab

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot (NO-LOOP) para leer /proc y encontrar PKGs presentes.
 */
object FireProcOneShot {

    private const val TAG = "FireProcOneShot"

    // Tiempo máximo para recorrer /proc en 1 pasada (millis).
    private const val TIME_BUDGET_MS = 70L

    // Máximo de PIDs a inspeccionar.
    private const val MAX_PIDS = 220

    // Máximo de bytes a leer de cmdline.
    private const val MAX_CMDLINE_BYTES = 256

    private val running = AtomicBoolean(false)
    private val exec = Executors.newSingleThreadExecutor()

    /**
     * Solo Fire (Amazon). Best-effort.
     */
    fun isFireDevice(): Boolean {
        val manu = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
        val brand = (Build.BRAND ?: "").lowercase(Locale.ROOT)
        return manu.contains("amazon") || brand.contains("amazon")
    }

    /**
     * Recorre /proc una sola vez y devuelve packages detectados por cmdline.
     * IMPORTANTE: una pasada.
     */
    fun scanPackagesOneShot(): Set<String> {
        val out = LinkedHashSet<String>()
        val t0 = SystemClock.elapsedRealtime()

        val proc = File("/proc")
        val files = proc.listFiles() ?: return emptySet()

        var pidCount = 0
        for (f in files) {
            // Stops at whichever comes first: 70 ms elapsed or 220 numeric /proc entries
            // inspected; entries after that are skipped, so the result can be partial.
            if (SystemClock.elapsedRealtime() - t0 > TIME_BUDGET_MS || pidCount >= MAX_PIDS) break
            val name = f.name
            // Only purely numeric directory names are process ids; other /proc entries are skipped
            // without counting.
            if (!f.isDirectory || name.any { it !in '0'..'9' }) continue
            pidCount++

            val cmdline = readCmdline(File(f, "cmdline")) ?: continue
            val pkg = extractPackage(cmdline) ?: continue
            out.add(pkg)
        }

        Log.d(TAG, "one-shot inspected=$pidCount found=${out.size}")
        return out
    }

    private fun readCmdline(file: File): String? {
        return try {
            FileInputStream(file).use { fis ->
                val buf = ByteArray(MAX_CMDLINE_BYTES)
                val n = fis.read(buf)
                // An empty or unreadable cmdline gives null, as do kernel threads with no cmdline.
                if (n <= 0) return null

                // cmdline suele estar separado por \0 (args). Nos vamos al primer \0.
                var end = 0
                // Keeps only the first argument; with a 256-byte buffer a longer argument is cut
                // at 256 bytes.
                while (end < n && buf[end] != 0.toByte()) end++

                String(buf, 0, end, Charsets.UTF_8).trim()
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun extractPackage(cmdline: String): String? {
        // Drops a process suffix after ':', so "com.example.app:remote" yields "com.example.app".
        val cleaned = cmdline.substringBefore('\u0000').substringBefore(':').trim()
        // Requires at least 6 characters and a dot, so a bare name like "init" is rejected.
        if (cleaned.length < 6) return null
        if (!cleaned.contains('.')) return null

        // filtro simple: solo caracteres de package
        for (c in cleaned) {
            // Any character other than letters, digits, '.' or '_' rejects the whole name.
            if (!(c.isLetterOrDigit() || c == '.' || c == '_')) return null
        }
        return cleaned
    }

    /**
     * Ejecuta 1 scan en background y devuelve set a callback.
     * No crea loops, no timers.
     */
    fun scanAsync(callback: (Set<String>) -> Unit) {
        // If a scan is already running the request is dropped and its callback is never called.
        if (!running.compareAndSet(false, true)) return

        exec.execute {
            try {
                val pkgs = scanPackagesOneShot()
                callback(pkgs)
            } catch (_: Throwable) {
                // A failing scan still calls back, with an empty set.
                callback(emptySet())
            } finally {
                // Cleared in finally so a throwing callback cannot block later scans.
                running.set(false)
            }
        }
    }

    fun scanAndIngestToGhostWeak(context: Context, reason: String = "PROC_ONE_SHOT") {
        scanAndIngestToGhostWeak(context, reason, null)
    }

    /**
     * Mete lo encontrado en FireRunningHints como señal ghost débil (por cmdline).
     * Best-effort.
     */
    fun scanAndIngestToGhostWeak(context: Context, reason: String = "PROC_ONE_SHOT", onDone: ((Set<String>) -> Unit)?) {
        scanAsync { pkgs ->
            try {
                // Uses elapsedRealtime, the same clock as the scan's time budget, not wall time.
                val now = SystemClock.elapsedRealtime()
                FireRunningHints.ingestProcSnapshotAndMarkGhostWeak(
                    context.applicationContext,
                    pkgs,
                    reason,
                    now
                )
                Log.d(TAG, "scanAndIngestToGhostWeak reason=$reason pkgs=${pkgs.size}")
            } catch (t: Throwable) {
                Log.w(TAG, "scanAndIngestToGhostWeak failed: ${t.message}")
            } finally {
                try {
                    // onDone always runs with the scanned set, even when ingestion failed; its own
                    // errors are ignored.
                    onDone?.invoke(pkgs)
                } catch (_: Throwable) {
                    // no-op
                }
            }
        }
    }
}
