/*
 * Reports and manages whether FireNotifListenerService holds notification-listener access.
 * isNotifListenerEnabled reads the system's secure setting. forceRebind asks the system to
 * reconnect the listener, and openNotifListenerSettings sends the user to the grant screen.
 * isListenerReallyAlive adds a freshness check through FireForegroundSignals, which the listener
 * service feeds.
 */
package tv.zenvilio.litritv2.firelab

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.util.Log

object FireNotifAccess {

    private const val TAG = "FireNotifAccess"

    fun isNotifListenerEnabled(context: Context): Boolean {
        val cn = ComponentName(context, FireNotifListenerService::class.java)
        val flat = cn.flattenToString()

        // The setting holds flattened component names separated by colons. A null value means
        // nothing is granted, so the method returns false.
        val enabledRaw = Settings.Secure.getString(
            context.contentResolver,
            "enabled_notification_listeners"
        ) ?: return false

        val enabled = enabledRaw
            .split(":")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        // An entry counts if it matches the flattened name or ends with it, ignoring case.
        val found = enabled.any { it.equals(flat, ignoreCase = true) || it.endsWith(flat, ignoreCase = true) }
        Log.d(TAG, "isNotifListenerEnabled=$found raw=$enabledRaw")
        return found
    }

    fun forceRebind(context: Context, reason: String) {
        try {
            val cn = ComponentName(context, FireNotifListenerService::class.java)
            // Every Throwable is caught and logged. The caller gets no result and cannot tell
            // whether the rebind was accepted.
            NotificationListenerService.requestRebind(cn)
            Log.w(TAG, "forceRebind() sent reason=$reason")
        } catch (t: Throwable) {
            Log.e(TAG, "forceRebind failed: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    fun openNotifListenerSettings(context: Context) {
        val i = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
            // NEW_TASK is needed because the context passed in may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(i)
    }

    /**
     * Heurística fuerte:
     * - El servicio está habilitado en Settings
     * - Hemos recibido "alguna" señal reciente de notificación (cualquiera)
     */
    fun isListenerReallyAlive(context: Context, maxAgeMs: Long = 10_000L): Boolean {
        if (!isNotifListenerEnabled(context)) return false
        // With the default of 10_000 ms, the listener counts as alive only if some signal arrived
        // within the last ten seconds. A disabled setting returns false before this check runs.
        val alive = FireForegroundSignals.hasRecentAnySignal(maxAgeMs)
        Log.d(TAG, "isListenerReallyAlive=$alive (maxAgeMs=$maxAgeMs)")
        return alive
    }
}
