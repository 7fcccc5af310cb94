/*
 * Keeps one JSON record per package in private SharedPreferences, under the key "log_" plus the
 * package name. Each record holds foreground and background times, an open count, and two ghost
 * timestamps that only move forward. Every write loads the record or creates a default one,
 * updates its fields, recomputes lastState from the ghosts, and saves with apply. Reads give OPEN
 * when ghostAlive is strictly greater than ghostUserClosed. Otherwise they give CLOSED, and they
 * use the stored lastState only when both ghosts are zero.
 */
package tv.zenvilio.litritv2.monitor

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import kotlin.math.max

object AppOpenLog {

    /**
     * Renaming this file name leaves every stored record unread.
     */
    private const val PREFS_NAME = "zenvilio_app_open_log"

    // Campos de resumen
    private const val K_PKG = "packageName"
    /**
     * getLastForegroundEntry picks its result by this field alone.
     */
    private const val K_LAST_FG = "lastForegroundTime"   // solo informativo (OPEN/CLOSED no sale de aquí)
    private const val K_LAST_BG = "lastBackgroundTime"
    private const val K_OPENED_COUNT = "openedCount"

    // Campos de timestamp ghost (¡POR PAQUETE!)
    private const val K_GHOST_ALIVE = "ghostAliveTs"
    /**
     * Only touchGhostUserClosed and markClosed write this value, so calling onBackground never
     * turns a record CLOSED.
     */
    private const val K_GHOST_USER_CLOSED = "ghostUserClosedTs"

    // Por comodidad: un único state String (para que STATS/UI lo lean fácil)
    private const val K_LAST_STATE = "lastState" // "OPEN" | "CLOSED"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * getLastForegroundEntry does not use this prefix. It tells records apart by their packageName
     * field.
     */
    private fun key(packageName: String) = "log_$packageName"

    fun clearEntry(context: Context, packageName: String) {
        // Only this method skips blank names. The writers would still store a record under "log_".
        if (packageName.isBlank()) return
        prefs(context).edit().remove(key(packageName)).apply()
    }


    // -------------------------
    // GHOST API (POR PAQUETE)
    // -------------------------

    /** Solo lectura. */
    fun getGhostAlive(context: Context, packageName: String): Long {
        // A missing or unparsable record reads as 0, the same as a record that was never touched.
        val j = getJson(context, packageName) ?: return 0L
        return j.optLong(K_GHOST_ALIVE, 0L)
    }

    fun getGhostUserClosed(context: Context, packageName: String): Long {
        val j = getJson(context, packageName) ?: return 0L
        return j.optLong(K_GHOST_USER_CLOSED, 0L)
    }

    /** Prueba de primer plano. */
    fun touchGhostAlive(context: Context, packageName: String, atMs: Long = System.currentTimeMillis()) {
        val j = getOrCreateJson(context, packageName)
        val prev = j.optLong(K_GHOST_ALIVE, 0L)
        // Older or equal times are ignored. For example, prev 5000 and atMs 4000 keeps 5000, but
        // the record is still resynced and saved.
        if (atMs > prev) j.put(K_GHOST_ALIVE, atMs)
        syncDerivedState(j)
        saveJson(context, packageName, j)
    }

    /** Prueba de que el usuario “la cerró de verdad”. */
    fun touchGhostUserClosed(context: Context, packageName: String, atMs: Long = System.currentTimeMillis()) {
        val j = getOrCreateJson(context, packageName)
        val prev = j.optLong(K_GHOST_USER_CLOSED, 0L)
        if (atMs > prev) j.put(K_GHOST_USER_CLOSED, atMs)
        syncDerivedState(j)
        saveJson(context, packageName, j)
    }

    // -------------------------
    // EXISTING TRANSITIONS
    // -------------------------

    /**
     * La app pasó a primer plano -> toca ghostAlive.
     * (El state resulta de ello: ghostAlive > ghostUserClosed => OPEN)
     */
    fun onForeground(context: Context, packageName: String) {
        val now = System.currentTimeMillis()
        val j = getOrCreateJson(context, packageName)

        // Only onForeground increments the counter. markOpen records the open without counting it.
        val prevOpened = j.optInt(K_OPENED_COUNT, 0)
        val newOpened = prevOpened + 1

        // info de resumen
        j.put(K_PKG, packageName)
        j.put(K_LAST_FG, now)
        // The has checks only fill in absent keys and never reset an existing value.
        if (!j.has(K_LAST_BG)) j.put(K_LAST_BG, 0L)
        j.put(K_OPENED_COUNT, newOpened)

        // prueba
        j.put(K_GHOST_ALIVE, max(j.optLong(K_GHOST_ALIVE, 0L), now))

        // The ghost rule sets state here: after this call, ghostAlive is at least now, so the
        // record is OPEN unless ghostUserClosed is as new or newer.
        syncDerivedState(j)
        saveJson(context, packageName, j)
    }

    /**
     * La app pasó a segundo plano.
     */
    fun onBackground(context: Context, packageName: String) {
        val now = System.currentTimeMillis()
        val j = getOrCreateJson(context, packageName)

        // Neither ghost changes here, so the state that is recomputed stays what it was. An OPEN
        // record remains OPEN.
        j.put(K_PKG, packageName)
        if (!j.has(K_LAST_FG)) j.put(K_LAST_FG, 0L)
        j.put(K_LAST_BG, now)
        if (!j.has(K_OPENED_COUNT)) j.put(K_OPENED_COUNT, 0)

        // ❗Regla: aquí NO se escribe la prueba de segundo plano en ghostUserClosed.
        syncDerivedState(j)
        saveJson(context, packageName, j)
    }

    /**
     * Marca como abierta -> prueba ghostAlive (openedCount no se incrementa).
     */
    fun markOpen(context: Context, packageName: String) {
        val now = System.currentTimeMillis()
        val j = getOrCreateJson(context, packageName)
        j.put(K_PKG, packageName)
        j.put(K_LAST_FG, now)
        if (!j.has(K_LAST_BG)) j.put(K_LAST_BG, 0L)
        if (!j.has(K_OPENED_COUNT)) j.put(K_OPENED_COUNT, 0)

        // prueba
        j.put(K_GHOST_ALIVE, max(j.optLong(K_GHOST_ALIVE, 0L), now))

        syncDerivedState(j)
        saveJson(context, packageName, j)
    }

    /**
     * Marca como cerrada -> prueba userClosed.
     */
    fun markClosed(context: Context, packageName: String) {
        val now = System.currentTimeMillis()
        val j = getOrCreateJson(context, packageName)
        j.put(K_PKG, packageName)
        if (!j.has(K_LAST_FG)) j.put(K_LAST_FG, 0L)
        // Unlike onBackground, this also moves ghostUserClosed forward, so the record becomes
        // CLOSED unless ghostAlive is later.
        j.put(K_LAST_BG, now)
        if (!j.has(K_OPENED_COUNT)) j.put(K_OPENED_COUNT, 0)

        // prueba
        j.put(K_GHOST_USER_CLOSED, max(j.optLong(K_GHOST_USER_CLOSED, 0L), now))

        // If the clock goes backwards, max keeps the closed stamp from moving back.
        syncDerivedState(j)
        saveJson(context, packageName, j)
    }

    // -------------------------
    // READ HELPERS
    // -------------------------

    fun getEntry(context: Context, packageName: String): AppLogEntry? {
        val j = getJson(context, packageName) ?: return null
        // A mistyped field can make JSONObject throw here, and in that case the caller gets null
        // instead of a partial entry.
        return try {
            // State activo: según los timestamps ghost
            val alive = j.optLong(K_GHOST_ALIVE, 0L)
            val closed = j.optLong(K_GHOST_USER_CLOSED, 0L)

            val state = if (alive == 0L && closed == 0L) {
                // sin ghost se usa lastState
                safeStateFromString(j.optString(K_LAST_STATE, LoggedState.CLOSED.name))
            } else {
                // A tie counts as closed. For example, alive 2000 and closed 2000 gives CLOSED.
                if (alive > closed) LoggedState.OPEN else LoggedState.CLOSED
            }

            AppLogEntry(
                packageName = j.optString(K_PKG, packageName),
                lastForegroundTime = j.optLong(K_LAST_FG, 0L),
                lastBackgroundTime = j.optLong(K_LAST_BG, 0L),
                openedCount = j.optInt(K_OPENED_COUNT, 0),
                state = state
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Devuelve el registro con el mayor lastForegroundTime.
     */
    fun getLastForegroundEntry(context: Context): AppLogEntry? {
        // Every stored value is scanned. Values that are not strings, are not JSON, or have no
        // packageName are skipped.
        val all = prefs(context).all
        var best: AppLogEntry? = null

        for ((_, v) in all) {
            val s = v as? String ?: continue
            try {
                val j = JSONObject(s)
                val pkg = j.optString(K_PKG, "")
                if (pkg.isEmpty()) continue

                // calcular state
                val alive = j.optLong(K_GHOST_ALIVE, 0L)
                val closed = j.optLong(K_GHOST_USER_CLOSED, 0L)

                // This repeats deriveStateFromGhosts inline. Keep both in step when changing the
                // state rule.
                val state = if (alive == 0L && closed == 0L) {
                    try {
                        LoggedState.valueOf(j.optString(K_LAST_STATE, LoggedState.CLOSED.name))
                    } catch (_: Exception) {
                        LoggedState.CLOSED
                    }
                } else {
                    if (alive > closed) LoggedState.OPEN else LoggedState.CLOSED
                }

                val e = AppLogEntry(
                    packageName = pkg,
                    lastForegroundTime = j.optLong(K_LAST_FG, 0L),
                    lastBackgroundTime = j.optLong(K_LAST_BG, 0L),
                    openedCount = j.optInt(K_OPENED_COUNT, 0),
                    state = state
                )

                // The comparison is strict, so on equal foreground times the first record in the
                // map's iteration order wins. Records never foregrounded have time 0 and can still
                // be returned.
                if (best == null || e.lastForegroundTime > best.lastForegroundTime) {
                    best = e
                }
            } catch (_: Exception) {
                // skip
            }
        }

        // The result is null when no stored record qualifies.
        return best
    }

    // -------------------------
    // INTERNALS
    // -------------------------

    private fun getJson(context: Context, packageName: String): JSONObject? {
        val raw = prefs(context).getString(key(packageName), null) ?: return null
        // Corrupt JSON counts as absent, so the next write through getOrCreateJson replaces it
        // with a fresh default record.
        return try { JSONObject(raw) } catch (e: Exception) { null }
    }

    private fun getOrCreateJson(context: Context, packageName: String): JSONObject {
        // A new record starts with every timestamp at 0 and lastState set to CLOSED. Because both
        // ghosts are zero, that CLOSED is what readers will see.
        return getJson(context, packageName) ?: JSONObject().apply {
            put(K_PKG, packageName)
            put(K_LAST_FG, 0L)
            put(K_LAST_BG, 0L)
            put(K_OPENED_COUNT, 0)
            put(K_GHOST_ALIVE, 0L)
            put(K_GHOST_USER_CLOSED, 0L)
            put(K_LAST_STATE, LoggedState.CLOSED.name)
        }
    }

    private fun saveJson(context: Context, packageName: String, j: JSONObject) {
        // apply writes to disk asynchronously. Later reads through prefs in the same process
        // already see the new string.
        prefs(context).edit().putString(key(packageName), j.toString()).apply()
    }

    private fun syncDerivedState(j: JSONObject) {
        val s = deriveStateFromGhosts(j)
        // The copy of the state stored here is what reads fall back to while both ghosts are still
        // 0.
        j.put(K_LAST_STATE, s.name)
    }

    // Un valor desconocido se toma como CLOSED
    private fun safeStateFromString(s: String): LoggedState {
        return try {
            LoggedState.valueOf(s)
        } catch (e: Exception) {
            LoggedState.CLOSED
        }
    }

    /**
     * For example, alive 1000 and closed 0 gives OPEN, while alive 1000 and closed 1500 gives
     * CLOSED.
     */
    private fun deriveStateFromGhosts(j: JSONObject): LoggedState {
        val alive = j.optLong(K_GHOST_ALIVE, 0L)
        val closed = j.optLong(K_GHOST_USER_CLOSED, 0L)

        // sin ninguna marca ghost: se recurre a lastState
        if (alive == 0L && closed == 0L) {
            // When both ghosts are zero, the stored lastState is returned unchanged, so syncing
            // does not alter it. A value that does not parse becomes CLOSED.
            return try {
                LoggedState.valueOf(j.optString(K_LAST_STATE, LoggedState.CLOSED.name))
            } catch (_: Exception) {
                LoggedState.CLOSED
            }
        }

        return if (alive > closed) LoggedState.OPEN else LoggedState.CLOSED
    }
}
