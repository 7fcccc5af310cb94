package tv.zenvilio.litritv2.monitor

import android.content.Context
import android.util.Log

/**
 * Almacén de las marcas «fantasma» (ghost) de las apps, que funciona a través de AppOpenLog.
 *
 * Clave — packageName. Valores — tiempo en ms (época).
 *
 * Lógica interna:
 *  - ghostAlive     — hora de la última actividad probable (OPEN).
 *  - ghostUserClosed — hora en que el usuario cerró la app de forma explícita (CLOSED).
 *  - Si ghostAlive > ghostUserClosed → la app está en estado OPEN.
 *  - Si ghostUserClosed > ghostAlive → la app está en estado CLOSED.
 */
object GhostStore {

    private const val TAG = "GhostStore"

    /**
     * Blank package names are ignored. A failed write is logged but not rethrown.
     */
    fun updateGhostAlive(context: Context, packageName: String, timestamp: Long) {
        if (packageName.isBlank()) return
        runCatching {
            AppOpenLog.touchGhostAlive(context, packageName, timestamp)
        }.onFailure { error ->
            Log.w(TAG, "updateGhostAlive failed for $packageName: ${error.message}")
        }
        // This is logged even when the write above failed, so it does not confirm storage.
        Log.d(TAG, "ghostAlive[$packageName] = $timestamp (via AppOpenLog)")
    }

    fun getGhostAlive(context: Context, packageName: String): Long {
        if (packageName.isBlank()) return 0L
        // A read failure or a blank name yields 0, which callers treat the same as an unset mark.
        return runCatching { AppOpenLog.getGhostAlive(context, packageName) }.getOrDefault(0L)
    }

    fun updateGhostUserClosed(context: Context, packageName: String, timestamp: Long) {
        if (packageName.isBlank()) return
        runCatching {
            AppOpenLog.touchGhostUserClosed(context, packageName, timestamp)
        }.onFailure { error ->
            Log.w(TAG, "updateGhostUserClosed failed for $packageName: ${error.message}")
        }
        Log.d(TAG, "ghostUserClosed[$packageName] = $timestamp (via AppOpenLog)")
    }

    fun getGhostUserClosed(context: Context, packageName: String): Long {
        if (packageName.isBlank()) return 0L
        return runCatching { AppOpenLog.getGhostUserClosed(context, packageName) }.getOrDefault(0L)
    }

    /**
     * @return true si la app se considera OPEN ahora según las marcas ghost.
     * Se compara ghostAlive > ghostUserClosed.
     * Si las dos marcas son cero — devuelve false (la app no se ha seguido).
     */
    fun isAppGhostOpen(context: Context, packageName: String): Boolean {
        val alive = getGhostAlive(context, packageName)
        val closed = getGhostUserClosed(context, packageName)
        // Strict comparison, so both zero or equal marks give false. This matches the tie rule in
        // DetectedAppState.state.
        return alive > closed
    }

    /**
     * Removes both marks through one entry, so the app falls back to live signals.
     */
    fun clear(context: Context, packageName: String) {
        if (packageName.isBlank()) return
        runCatching { AppOpenLog.clearEntry(context, packageName) }.onFailure { error ->
            Log.w(TAG, "clear failed for $packageName: ${error.message}")
        }
        Log.d(TAG, "ghost cleared for $packageName (via AppOpenLog.clearEntry)")
    }
}
