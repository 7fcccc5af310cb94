/*
 * Turns posted notifications into FireNotifSignal records pushed to FireForegroundSignals. A
 * notification is forwarded if it is ongoing or a foreground-service notification from any
 * package, or if its package is in a fixed set. Ongoing ones also mark their package strongly
 * alive through FireGhostBridge. When the listener connects, it replays the current active
 * notifications through the same path and logs one snapshot, which is repeated only when it
 * changes. Removals clear nothing and are only logged.
 */
package tv.zenvilio.litritv2.firelab

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

/**
 * Foreground signals "MUY FUERTES" usando NotificationListenerService.
 *
 * Regla base:
 * - Si hay una notificación "ongoing" (FLAG_ONGOING_EVENT / FLAG_FOREGROUND_SERVICE) de un paquete,
 *   entonces esa app está activa AHORA.
 */
class FireNotifListenerService : NotificationListenerService() {

    companion object {
        private const val TAG = "FireNotifListenerService"

        // Lista blanca / interés.
        // Aun así: si está "ongoing", lo subimos igual.
        private val interestingPkgs = setOf(
            "org.free.aceserve",
            "org.acestream.node",
            "org.videolan.vlc",
            "com.amazon.alexamediaplayer.runtime.ftv",
        )
    }

    /**
     * This flag is written by the connect and disconnect callbacks and is read only in the
     * per-signal log line.
     */
    @Volatile private var isConnected: Boolean = false
    /**
     * Stores the last snapshot key so that identical snapshots are not logged twice.
     */
    private var lastSnapshotKey: String = ""

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate()")
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy()")
        super.onDestroy()
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        isConnected = true
        Log.d(TAG, "onListenerConnected()")

        // activeNotifications may be null or may throw when access is missing. Both cases become
        // an empty array.
        val notifs = try { activeNotifications ?: emptyArray() } catch (t: Throwable) {
            Log.w(TAG, "activeNotifications failed on connect: ${t.javaClass.simpleName}: ${t.message}")
            emptyArray()
        }

        if (notifs.isNotEmpty()) {
            for (sbn in notifs) {
                // The CONNECTED_ACTIVE reason suppresses the per-signal log, since the snapshot
                // below summarises the replay.
                maybePushSignal(reason = "CONNECTED_ACTIVE", sbn = sbn)
            }
            logSnapshotOnce(prefix = "CONNECTED", notifs = notifs)
        } else {
            Log.d(TAG, "onListenerConnected(): no active notifications (or not accessible)")
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        isConnected = false
        Log.w(TAG, "onListenerDisconnected()")
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        maybePushSignal(reason = "POSTED", sbn = sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // No bajamos nada automáticamente: solo se registra.
        val pkg = sbn.packageName
        // No signal is withdrawn here, so FireForegroundSignals keeps the package's last signal.
        if (pkg in interestingPkgs) {
            Log.d(TAG, "onNotificationRemoved pkg=$pkg")
        }
    }

    private fun maybePushSignal(reason: String, sbn: StatusBarNotification) {
        val n = sbn.notification ?: return
        val pkg = sbn.packageName ?: return

        // Either flag is enough. For example, a notification with only FLAG_FOREGROUND_SERVICE set
        // still counts as ongoing.
        val isOngoing = (n.flags and Notification.FLAG_ONGOING_EVENT) != 0 ||
            (n.flags and Notification.FLAG_FOREGROUND_SERVICE) != 0

        // Si NO es ongoing y no es interesante, ni lo miramos
        if (!isOngoing && pkg !in interestingPkgs) return

        val sig = FireNotifSignal(
            packageName = pkg,
            channelId = runCatching { n.channelId }.getOrNull(),
            isOngoing = isOngoing,
            postTime = sbn.postTime
        )

        // Siempre actualizamos FireForegroundSignals:
        try {
            FireForegroundSignals.updateSignal(sig)
        } catch (t: Throwable) {
            Log.w(TAG, "updateSignal failed: ${t.javaClass.simpleName}: ${t.message}")
            // The method returns early so that a package is never marked strongly alive when its
            // signal was not recorded.
            return
        }

        // Si es ongoing => vida fuerte YA
        if (isOngoing) {
            try {
                // The reason is passed with a prefix, for example "SIGNAL_POSTED".
                FireGhostBridge.markAliveStrong(applicationContext, pkg, "SIGNAL_$reason")
            } catch (t: Throwable) {
                Log.w(TAG, "markAliveStrong failed: ${t.javaClass.simpleName}: ${t.message}")
            }
        }

        if (reason != "CONNECTED_ACTIVE") {
            Log.d(TAG, "signal[$reason] pkg=$pkg channel=${sig.channelId} ongoing=$isOngoing connected=$isConnected")
        }
    }

    private fun logSnapshotOnce(prefix: String, notifs: Array<StatusBarNotification>) {
        // The set removes duplicate packages, and sorting keeps the key independent of
        // notification order. For example, notifications from b, a and b give "N:[a, b]".
        val pkgs = notifs.map { it.packageName }.toCollection(linkedSetOf())
        // A failure here gives an empty strong set, so the snapshot is still logged.
        val strongNow = try { FireForegroundSignals.getStrongAlivePackagesNow() } catch (_: Throwable) { emptySet() }
        val key = "N:${pkgs.sorted()} | S:${strongNow.sorted()}"
        if (key != lastSnapshotKey) {
            lastSnapshotKey = key
            Log.d(TAG, "SNAPSHOT[$prefix] $key")
        }
    }
}
