package tv.zenvilio.litritv2.monitor

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import tv.zenvilio.litritv2.firelab.FireRunningHints

/**
 * Detector de estado "appearsRunning / appearsActiveRecently".
 *
 * Fuentes de verdad:
 * 1) UsageEvents EVENT_MOVE_TO_FOREGROUND (actividad reciente)
 * 2) UsageStats: lastTimeUsed
 * 3) Activity.getRunningAppProcesses() (procesos)
 * 4) Activity.getRunningServices() (servicios)
 * 5) getRunningTasks (cuando está permitido)
 * 6) FireRunningHints (solo en Fire TV)
 *
 * LaunchGrace:
 * - Si hay un pending launch para el paquete y aún estamos dentro de la ventana de gracia,
 *   requerimos al menos UNA señal (incluye running-now/recents) para confirmar apertura y limpiar pending launch.
 *   Sin señales -> NO limpiamos; esperamos hasta confirmar o expirar.
 * - Cuando sí hay señal: marca AppOpenLog como open y limpia pending launch.
 *
 * Logging:
 * - Imprime un 'detectState' resumen con todas las señales y el estado derivado.
 */
object AppStateDetector {

    private const val TAG = "AppStateDetector"

    private const val PREFS_APP_MANAGER = "app_manager_prefs"
    private const val KEY_PENDING_LAUNCH_PKG = "pendingLaunchPackage"
    private const val KEY_PENDING_LAUNCH_UNTIL = "pendingLaunchUntil"

    // Umbral de actividad reciente (3 min)
    const val RECENT_THRESHOLD_MS = 3L * 60L * 1000L

    /**
     * Lee el pending launch persistido, calcula las señales en vivo y añade las marcas ghost.
     */
    fun detectState(context: Context, packageName: String): DetectedAppState {
        // Grace deadlines use elapsedRealtime, which keeps counting through sleep and ignores
        // wall-clock changes; usage queries below use currentTimeMillis because UsageStats
        // timestamps are wall-clock.
        val nowElapsed = SystemClock.elapsedRealtime()

        // --- LaunchGrace / pending launch persistidos ---
        val appSp = context.getSharedPreferences(PREFS_APP_MANAGER, Context.MODE_PRIVATE)
        val pendingPkg = appSp.getString(KEY_PENDING_LAUNCH_PKG, null)
        val pendingUntil = appSp.getLong(KEY_PENDING_LAUNCH_UNTIL, 0L)

        // Grace applies only while elapsedRealtime is at or below the stored deadline, so
        // pendingUntil must be written on the same clock; an absent key reads as 0 and never
        // matches once the device has been up a moment.
        val inLaunchGrace = pendingPkg == packageName && nowElapsed <= pendingUntil

        // Limpia grace vencida
        if (pendingPkg == packageName && pendingUntil != 0L && nowElapsed > pendingUntil) {
            // Clears an expired pending launch only for this package; a pending entry for another
            // package is left for that package's own call.
            appSp.edit().remove(KEY_PENDING_LAUNCH_PKG).remove(KEY_PENDING_LAUNCH_UNTIL).apply()
        }

        // --- Señales actuales ---
        val isRecent = isPackageRecentlyUsed(context, packageName)          // UsageStats lastTimeUsed
        val hasFg    = hasRecentForegroundEvent(context, packageName)       // Eventos FG
        val lastFgTs = getLastForegroundEventTs(context, packageName)       // último FG ts
        val inProcs  = isInRunningProcesses(context, packageName)           // Procesos live
        val hasSvc   = hasRunningService(context, packageName)              // Servicios live
        val inTasks  = isInRecentTasks(context, packageName)                // Tasks
        val isFire   = isFireTV(context)
        // Fire hints are queried only on Fire TV, and any Throwable from them counts as no signal
        // so detection still returns a result.
        val fireStrong = if (isFire) {
            try { FireRunningHints.isStrongLikelyRunning(packageName) } catch (e: Throwable) { false }
        } else false
        val fireWeak = if (isFire) {
            try { FireRunningHints.isWeakLikelyRunning(packageName) } catch (e: Throwable) { false }
        } else false

        // --- Confirmación en LaunchGrace ---
        if (inLaunchGrace) {
            // Any single signal, weak Fire hints included, is enough to confirm the launch; with
            // none, the pending entry stays until confirmed or expired.
            val confirmedOpen = isRecent || hasFg || inProcs || hasSvc || inTasks || fireStrong || fireWeak

            if (confirmedOpen) {
                // Marca "open" y limpia flags de lanzamiento
                AppOpenLog.markOpen(context, packageName)
                // Clearing happens after markOpen, so a confirmed launch is logged as open before
                // the pending keys disappear and later calls stop treating the package as in
                // grace.
                appSp.edit()
                    .remove(KEY_PENDING_LAUNCH_PKG)
                    .remove(KEY_PENDING_LAUNCH_UNTIL)
                    .apply()

                Log.d(TAG, "LaunchGrace CONFIRMADO para $packageName -> markOpen + clearPendingLaunch")
            } else {
                // Aún sin señales: mantenemos la grace hasta confirmar o expirar
                Log.d(TAG, "LaunchGrace activo para $packageName pero aún sin señales (esperando confirmación)")
            }
        }

        // --- Marcas ghost persistidas ---
        val ghostAlive = AppOpenLog.getGhostAlive(context, packageName)
        val ghostUserClosed = AppOpenLog.getGhostUserClosed(context, packageName)

        val result = DetectedAppState(
            packageName,
            isRecent,
            hasFg,
            lastFgTs,
            inProcs,
            hasSvc,
            inTasks,
            fireStrong,
            fireWeak,
            GhostMarks(ghostAlive, ghostUserClosed)
        )

        // Log completo y estructurado
        Log.d(
            TAG,
            "detectState($packageName): recent=$isRecent, fgEvent=$hasFg, lastFgTs=$lastFgTs, " +
                    "inProcs=$inProcs, hasService=$hasSvc, inTasks=$inTasks, " +
                    "fireStrong=$fireStrong, fireWeak=$fireWeak, " +
                    "runningNow=${result.appearsRunningNow}, activeRecently=${result.appearsActiveRecently}, " +
                    "ghostAlive=$ghostAlive, ghostUserClosed=$ghostUserClosed, " +
                    "state=${result.state}, launchGrace=$inLaunchGrace, isFire=$isFire"
        )

        return result
    }

    // ---------------------------------------------------------
    // Implementaciones de detección
    // ---------------------------------------------------------

    /**
     * ¿Usage access habilitado? MODE_ALLOWED -> sí; MODE_DEFAULT -> se comprueba
     * el permiso PACKAGE_USAGE_STATS; cualquier otro modo -> no.
     */
    @Suppress("DEPRECATION")
    fun hasUsageAccess(context: Context): Boolean {
        return try {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                context.packageName
            )
            val allowed = when (mode) {
                AppOpsManager.MODE_ALLOWED -> true
                // MODE_DEFAULT defers to the manifest permission grant; any other mode, such as
                // ignored or errored, is treated as denied.
                AppOpsManager.MODE_DEFAULT -> {
                    context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) ==
                            android.content.pm.PackageManager.PERMISSION_GRANTED
                }
                else -> false
            }
            if (!allowed) Log.d(TAG, "hasUsageAccess = false para ${context.packageName}")
            allowed
        } catch (t: Exception) {
            Log.w(TAG, "hasUsageAccess error: $t")
            false
        }
    }

    /** Usa UsageStats lastTimeUsed (no es tan fino como eventos, pero es un buen 1er filtro). */
    private fun isPackageRecentlyUsed(context: Context, packageName: String): Boolean {
        if (!hasUsageAccess(context)) {
            Log.d(TAG, "isPackageRecentlyUsed: sin acceso a UsageStats")
            return false
        }
        return try {
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val now = System.currentTimeMillis()
            val from = now - (24L * 60 * 60 * 1000) // últimas 24h
            // Daily buckets over the last 24h may return several entries for one package, so the
            // newest lastTimeUsed among them is taken.
            val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, from, now) ?: return false
            val lastUsed = stats.filter { it.packageName == packageName }
                .maxByOrNull { it.lastTimeUsed }?.lastTimeUsed ?: return false

            val deltaMs = now - lastUsed
            // Example: lastUsed 2 min ago gives deltaMs 120000, inside 0..180000; a lastTimeUsed
            // in the future gives a negative delta and is rejected.
            deltaMs in 0..RECENT_THRESHOLD_MS
        } catch (t: Exception) {
            Log.w(TAG, "isPackageRecentlyUsed error: $t")
            false
        }
    }

    /** Busca MOVE_TO_FOREGROUND reciente (<= 3 min) para el package. */
    @Suppress("DEPRECATION")
    private fun hasRecentForegroundEvent(context: Context, packageName: String): Boolean {
        if (!hasUsageAccess(context)) {
            Log.d(TAG, "hasRecentForegroundEvent: sin acceso a UsageStats")
            return false
        }
        return try {
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val now = System.currentTimeMillis()
            val begin = now - RECENT_THRESHOLD_MS
            val events = usm.queryEvents(begin, now)
            val e = UsageEvents.Event()
            var lastFg = 0L
            while (events.hasNextEvent()) {
                events.getNextEvent(e)
                if (e.packageName == packageName &&
                    e.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    lastFg = e.timeStamp
                }
            }
            val delta = now - lastFg
            // With no matching event lastFg stays 0, so delta equals now and falls outside the
            // window; a timestamp slightly ahead of now gives a negative delta and also counts as
            // not recent.
            delta in 0..RECENT_THRESHOLD_MS
        } catch (se: SecurityException) {
            Log.w(TAG, "hasRecentForegroundEvent security error (sin permiso real): $se")
            false
        } catch (t: Exception) {
            Log.w(TAG, "hasRecentForegroundEvent error: $t")
            false
        }
    }

    /** Devuelve el último timestamp (ms) de evento FG para el package (o 0 si no hay). */
    @Suppress("DEPRECATION")
    private fun getLastForegroundEventTs(context: Context, packageName: String): Long {
        if (!hasUsageAccess(context)) return 0L
        return try {
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val now = System.currentTimeMillis()
            val begin = now - RECENT_THRESHOLD_MS
            val events = usm.queryEvents(begin, now)
            val e = UsageEvents.Event()
            var lastFg = 0L
            while (events.hasNextEvent()) {
                events.getNextEvent(e)
                if (e.packageName == packageName && e.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    // Keeps the maximum rather than the last seen, so the result does not depend
                    // on event order; 0 means no foreground event in the last three minutes.
                    if (e.timeStamp > lastFg) lastFg = e.timeStamp
                }
            }
            lastFg
        } catch (se: SecurityException) {
            0L
        } catch (t: Exception) {
            0L
        }
    }

    /**
     * Procesos vivos: pkgList y/o processName igual al paquete o prefijo "pkg:".
     * Muchas apps multiproceso crean "com.app:xxx".
     */
    private fun isInRunningProcesses(context: Context, packageName: String): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val list = am.runningAppProcesses ?: return false
            list.any { p ->
                val byPkgList = p.pkgList?.any { it == packageName } == true
                val pname = p.processName.orEmpty()
                // Matches the main process and ":"-suffixed subprocesses, but not another package
                // that merely shares the name as a prefix.
                val byProcName = (pname == packageName) || pname.startsWith("$packageName:")
                byPkgList || byProcName
            }
        } catch (t: Exception) {
            Log.w(TAG, "isInRunningProcesses error: $t")
            false
        }
    }

    /** Servicios vivos: getRunningServices (puede estar limitado en builds nuevos). */
    @Suppress("DEPRECATION")
    private fun hasRunningService(context: Context, packageName: String): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Int.MAX_VALUE requests every visible service; a missing list or a SecurityException
            // is treated as no service.
            val services = am.getRunningServices(Int.MAX_VALUE) ?: return false
            services.any { it.service?.packageName == packageName }
        } catch (t: SecurityException) {
            Log.w(TAG, "hasRunningService security error: $t")
            false
        } catch (t: Exception) {
            Log.w(TAG, "hasRunningService error: $t")
            false
        }
    }

    /**
     * Tareas recientes: intenta con getRunningTasks() y mira top/base activity.
     */
    @Suppress("DEPRECATION")
    private fun isInRecentTasks(context: Context, packageName: String): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Looks at up to 50 tasks and matches either the base or the top activity, so a
            // package on top of another app's task still counts.
            val tasks = am.getRunningTasks(50) ?: return false
            tasks.any {
                (it.baseActivity?.packageName == packageName) ||
                        (it.topActivity?.packageName == packageName)
            }
        } catch (t: Throwable) {
            if (t is SecurityException) {
                Log.w(TAG, "isInRecentTasks security error: $t")
            } else {
                Log.w(TAG, "isInRecentTasks error: $t")
            }
            false
        }
    }

    /** Heurística de dispositivo Fire TV. */
    private fun isFireTV(context: Context): Boolean {
        // Either the manufacturer string or the system feature is enough to take the Fire TV path.
        return Build.MANUFACTURER.equals("Amazon", ignoreCase = true) ||
                context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
    }
}
