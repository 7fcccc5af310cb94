package tv.zenvilio.litritv2.firelab

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import tv.zenvilio.litritv2.monitor.GhostStore

/**
 * Lleva las señales de Fire (notificaciones, /proc, ps, flag "stopped") a las marcas ghost de
 * GhostStore, con la hora de reloj (epoch ms).
 */
object FireGhostBridge {

    private const val TAG = "FireGhostBridge"

    /** Notificación ongoing: la app está viva ahora. */
    fun markAliveStrong(context: Context, packageName: String, reason: String) =
        markAlive(context, packageName, "STRONG/$reason")

    /** Escaneos de /proc y ps: el proceso existe. */
    fun markAliveWeak(context: Context, packageName: String, reason: String) =
        markAlive(context, packageName, "WEAK/$reason")

    /** Marca viva (débil) solo cuando el flag stopped se lee y es false. */
    fun markAliveIfNotStopped(context: Context, packageName: String, reason: String) {
        if (isPackageStopped(context, packageName) == false) markAliveWeak(context, packageName, reason)
    }

    /** ApplicationInfo.FLAG_STOPPED del paquete instalado; null si no se puede leer. */
    fun isPackageStopped(context: Context, packageName: String): Boolean? = try {
        val ai = context.packageManager.getApplicationInfo(packageName, 0)
        (ai.flags and ApplicationInfo.FLAG_STOPPED) != 0
    } catch (_: Exception) {
        null
    }

    private fun markAlive(context: Context, packageName: String, reason: String) {
        GhostStore.updateGhostAlive(context, packageName, System.currentTimeMillis())
        Log.d(TAG, "alive[$packageName] $reason")
    }
}
