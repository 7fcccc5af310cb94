package tv.zenvilio.litritv2.firelab

import android.os.SystemClock
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot-ish shell PROC sniffing with a time budget.
 * No watchers.
 */
object FireShellOneShot {
    private const val TAG = "FireShellOneShot"
    private val running = AtomicBoolean(false)
    private val exec = Executors.newSingleThreadExecutor()

    // Only one scan runs at a time; overlapping requests are dropped.
    fun scanAsync(callback: (Set<String>) -> Unit) {
        // A request that arrives while a scan is in flight returns without invoking its callback.
        if (!running.compareAndSet(false, true)) return
        exec.execute {
            var delivered = false
            try {
                val out = scanPackagesOneShot()
                // The callback runs on the executor thread, not the caller's.
                delivered = true
                callback(out)
            } catch (_: Throwable) {
                // A failed scan still reaches the callback as an empty set (a callback that throws
                // is not called again), and the finally clears the flag so later scans can start.
                if (!delivered) callback(emptySet())
            } finally {
                running.set(false)
            }
        }
    }

    private const val MAX_OUT = 260
    private const val TIME_BUDGET_MS = 600L

    fun scanPackagesOneShot(): Set<String> {
        val start = SystemClock.elapsedRealtime()
        val cmds = listOf(
            "toybox ps -A",
            "ps -A",
            "toybox ps",
            "ps"
        )

        for (cmd in cmds) {
            // The budget is checked only between commands; a slow command can overrun it.
            if (SystemClock.elapsedRealtime() - start > TIME_BUDGET_MS) break
            val out = runSh(cmd) ?: continue
            val pkgs = parsePackagesFromPs(out)
            // Observability: useful for diagnosing device/shell behavior.
            Log.d(TAG, "cmd='$cmd' -> pkgs=${pkgs.size}")
            // The first command that yields any package wins; the rest are not tried.
            if (pkgs.isNotEmpty()) return pkgs
        }

        return emptySet()
    }

    private fun runSh(cmd: String): String? {
        return try {
            // stderr is merged so error text is read with the output and parsed like any other
            // line.
            val p = ProcessBuilder("sh", "-c", cmd)
                .redirectErrorStream(true)
                .start()
            BufferedReader(InputStreamReader(p.inputStream)).use { br ->
                val sb = StringBuilder()
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    sb.append(line).append('\n')
                }
                sb.toString()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "runSh failed: ${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

    private fun parsePackagesFromPs(text: String): Set<String> {
        val out = LinkedHashSet<String>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            val last = line.split(Regex("\\s+")).lastOrNull() ?: continue
            // Text after ':' is dropped, so "com.example.app:remote" counts as "com.example.app".
            val main = last.substringBefore(':').trim()
            // Requires a dot, a length of at least 6 and only letters, digits, '.' or '_', which
            // rejects headers, PIDs and names like "[kthreadd]".
            if (main.length < 6) continue
            if (!main.contains('.')) continue
            if (!main.all { it.isLetterOrDigit() || it == '.' || it == '_' }) continue
            // Avoid system/Amazon noise; keep it about "apps"
            if (main.startsWith("com.amazon.") || main.startsWith("com.android.")) continue
            out.add(main)
            // Output is capped at MAX_OUT packages in first-seen order.
            if (out.size >= MAX_OUT) break
        }
        return out
    }
}
