package tv.zenvilio.litritv2.firelab

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Single source of truth for "maybe running" package signals.
 *
 * Sources:
 * - FireForegroundSignals (strong and weak signals)
 * - PROC_ONE_SHOT (best-effort `ps` snapshots)
 *
 * Important:
 * - PROC_ONE_SHOT is WEAK only (never STRONG).
 */
object FireRunningHints {

    private const val TAG = "FireRunningHints"

    // PROC hints expire automatically so stale ps-snapshots don't haunt the UI.
    private const val PROC_HINT_TTL_MS = 45_000L
    private const val PROC_HINT_MAX = 300

    // Default window for strong signals
    private const val RECENT_STRONG_MS = 60_000L

    // WEAK signals: listener “alive” or proc hints
    private const val RECENT_WEAK_MS = 15_000L

    // pkg -> elapsedRealtime(ms)
    private val procHints = ConcurrentHashMap<String, Long>()

    /** PROC snapshot from one-shot ps. Optional ghost bridging (explicit) can be done by the caller. */
    fun ingestProcSnapshot(
        pkgs: Set<String>,
        reason: String = "PROC_ONE_SHOT",
        nowElapsed: Long = SystemClock.elapsedRealtime()
    ) {
        // An empty set leaves the map untouched, so existing hints keep aging toward their TTL.
        if (pkgs.isEmpty()) return
        for (p in pkgs) {
            if (p.isBlank()) continue
            procHints[p] = nowElapsed
        }
        // Pruning only runs past the cap and only drops entries older than the TTL, so a burst of
        // fresh packages can leave the map above PROC_HINT_MAX.
        if (procHints.size > PROC_HINT_MAX) {
            val cut = nowElapsed - PROC_HINT_TTL_MS
            var removed = 0
            for ((k, v) in procHints.entries) {
                if (v < cut) {
                    // Two-arg remove deletes only if the timestamp is unchanged, so a concurrent
                    // re-ingest of the same package survives.
                    procHints.remove(k, v)
                    removed++
                    if (procHints.size <= PROC_HINT_MAX) break
                }
            }
            Log.d(TAG, "ingestProcSnapshot reason=$reason add=${pkgs.size} pruned=$removed size=${procHints.size}")
        } else {
            Log.d(TAG, "ingestProcSnapshot reason=$reason add=${pkgs.size} size=${procHints.size}")
        }
    }

    /**
     * WEAK-only note: also marks ghost aliveWeak=true for every non-blank package.
     *
     * No strong events may be used from PROC_ONE_SHOT.
     */
    fun ingestProcSnapshotAndMarkGhostWeak(
        context: Context,
        pkgs: Set<String>,
        reason: String = "PROC_ONE_SHOT",
        nowElapsed: Long = SystemClock.elapsedRealtime()
    ) {
        // Checked here too so an empty snapshot also skips the ghost marking loop.
        if (pkgs.isEmpty()) return
        ingestProcSnapshot(pkgs, reason, nowElapsed)

        val appCtx = context.applicationContext
        for (p in pkgs) {
            if (p.isBlank()) continue
            // A failure for one package is logged and the loop continues with the rest.
            try {
                FireGhostBridge.markAliveWeak(appCtx, p, reason)
            } catch (t: Throwable) {
                Log.w(TAG, "markAliveWeak failed for $p: ${t.message}")
            }
        }
    }

    private fun isProcHintRecent(packageName: String, nowElapsed: Long): Boolean {
        val t = procHints[packageName] ?: return false
        // Inclusive bound: a hint stamped at 1000 is still recent at 46000 and expires at 46001.
        return nowElapsed - t <= PROC_HINT_TTL_MS
    }

    fun isWeakLikelyRunning(packageName: String, nowElapsed: Long = SystemClock.elapsedRealtime()): Boolean {
        return FireForegroundSignals.isPackageAliveNow(packageName, nowElapsed) ||
            isProcHintRecent(packageName, nowElapsed)
    }

    fun isStrongLikelyRunning(packageName: String, nowElapsed: Long = SystemClock.elapsedRealtime()): Boolean {
        return FireForegroundSignals.isStrongAliveNow(packageName, nowElapsed)
    }

    fun weakNow(nowElapsed: Long = SystemClock.elapsedRealtime()): Set<String> {
        val out = LinkedHashSet<String>()
        // WEAK from FireForegroundSignals (best-effort util)
        try {
            out.addAll(FireForegroundSignals.getAlivePackagesNow(nowElapsed))
        } catch (_: Throwable) {
        }

        // PROC hints (best-effort)
        val cut = nowElapsed - PROC_HINT_TTL_MS
        // Entries older than the TTL are skipped here even if pruning has not removed them yet.
        for ((pkg, t) in procHints) {
            if (t >= cut) out.add(pkg)
        }
        return out
    }

    fun strongNow(nowElapsed: Long = SystemClock.elapsedRealtime()): Set<String> {
        return FireForegroundSignals.getStrongAlivePackagesNow(nowElapsed)
    }

    fun hasAnyStrongRecently(maxAgeMs: Long = RECENT_STRONG_MS, nowElapsed: Long = SystemClock.elapsedRealtime()): Boolean {
        return FireForegroundSignals.hasRecentStrongSignal(maxAgeMs, nowElapsed)
    }

    fun hasAnySignalsRecently(maxAgeMs: Long = RECENT_WEAK_MS, nowElapsed: Long = SystemClock.elapsedRealtime()): Boolean {
        if (FireForegroundSignals.hasRecentAnySignal(maxAgeMs, nowElapsed)) return true

        // PROC hints count as weak signals; recency is bounded by the hint TTL.
        val cut = nowElapsed - minOf(maxAgeMs, PROC_HINT_TTL_MS)
        for (t in procHints.values) {
            if (t >= cut) return true
        }
        return false
    }

    fun listenerLooksAlive(maxAgeMs: Long = RECENT_WEAK_MS, nowElapsed: Long = SystemClock.elapsedRealtime()): Boolean {
        // "Listener looks alive" == any signal (strong or weak) seen recently.
        return hasAnySignalsRecently(maxAgeMs = maxAgeMs, nowElapsed = nowElapsed)
    }

    fun debugPackages(): Set<String> {
        val out = LinkedHashSet<String>()
        try {
            out.addAll(FireForegroundSignals.getAllPackages())
        } catch (_: Throwable) {
        }
        out.addAll(procHints.keys)
        return out
    }
}
