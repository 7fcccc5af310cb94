package tv.zenvilio.litritv2.monitor

import android.content.Context
import android.util.Log

/**
 * Хранилище «призрачных» меток (ghost) для приложений, работающее через AppOpenLog.
 *
 * Ключ — packageName. Значения — время в мс (эпоха).
 *
 * Внутренняя логика:
 *  - ghostAlive     — время последней вероятной активности (OPEN).
 *  - ghostUserClosed — время, когда пользователь явно закрыл приложение (CLOSED).
 *  - Если ghostAlive > ghostUserClosed → приложение в состоянии OPEN.
 *  - Если ghostUserClosed > ghostAlive → приложение в состоянии CLOSED.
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
     * @return true если приложение сейчас считается OPEN по ghost-меткам.
     * Сравниваем ghostAlive > ghostUserClosed.
     * Если обе метки нулевые — возвращаем false (приложение не отслеживалось).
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
