package tv.zenvilio.litritv2.firelab

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * Última señal de notificación de cada paquete, con el elapsedRealtime en que llegó.
 * Una señal es fuerte cuando es "ongoing". El listener y los escaneos llaman desde otros hilos.
 */
object FireForegroundSignals {

    // Ventanas iguales a las de FireRunningHints: fuerte 60 s, cualquiera 15 s.
    private const val STRONG_ALIVE_MS = 60_000L
    private const val ALIVE_MS = 15_000L

    private class Received(val signal: FireNotifSignal, val atElapsed: Long)

    private val latest = ConcurrentHashMap<String, Received>()

    fun updateSignal(signal: FireNotifSignal) {
        latest[signal.packageName] = Received(signal, SystemClock.elapsedRealtime())
    }

    fun isStrongAliveNow(packageName: String, nowElapsed: Long = SystemClock.elapsedRealtime()): Boolean {
        val r = latest[packageName] ?: return false
        return r.signal.isOngoing && nowElapsed - r.atElapsed <= STRONG_ALIVE_MS
    }

    fun isPackageAliveNow(packageName: String, nowElapsed: Long = SystemClock.elapsedRealtime()): Boolean {
        val r = latest[packageName] ?: return false
        return nowElapsed - r.atElapsed <= ALIVE_MS || isStrongAliveNow(packageName, nowElapsed)
    }

    fun getAlivePackagesNow(nowElapsed: Long = SystemClock.elapsedRealtime()): Set<String> =
        latest.keys.filterTo(LinkedHashSet()) { isPackageAliveNow(it, nowElapsed) }

    fun getStrongAlivePackagesNow(nowElapsed: Long = SystemClock.elapsedRealtime()): Set<String> =
        latest.keys.filterTo(LinkedHashSet()) { isStrongAliveNow(it, nowElapsed) }

    fun hasRecentStrongSignal(maxAgeMs: Long, nowElapsed: Long = SystemClock.elapsedRealtime()): Boolean =
        latest.values.any { it.signal.isOngoing && nowElapsed - it.atElapsed <= maxAgeMs }

    fun hasRecentAnySignal(maxAgeMs: Long, nowElapsed: Long = SystemClock.elapsedRealtime()): Boolean =
        latest.values.any { nowElapsed - it.atElapsed <= maxAgeMs }

    fun getAllPackages(): Set<String> = LinkedHashSet(latest.keys)
}
