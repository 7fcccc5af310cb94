/*
 * Every five seconds on the main thread, this foreground service asks UsageStatsManager for the
 * events since its previous read and forwards each app's move to the foreground or background to
 * AppOpenLog. lastReadTs is its only state. It starts at service creation, so earlier events are
 * not replayed, and each poll moves it to the time it queried up to.
 */
package tv.zenvilio.litritv2.monitor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import tv.zenvilio.litritv2.R

/**
 * Servicio en primer plano: cada POLL_MS lee los eventos de uso desde la última lectura y pasa
 * cada paso a primer plano / segundo plano de una app a AppOpenLog.
 */
class AppMonitorService : Service() {

    companion object {
        private const val TAG = "AppMonitorService"
        private const val CHANNEL_ID = "app_monitor"
        private const val NOTIFICATION_ID = 1001
        /**
         * The first poll runs POLL_MS after onCreate, and the runnable schedules each following
         * one.
         */
        private const val POLL_MS = 5_000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var lastReadTs = 0L

    /**
     * Reschedules itself after each read, so polls never overlap and stop only when onDestroy
     * removes the callback.
     */
    private val poll = object : Runnable {
        override fun run() {
            readUsageEvents()
            handler.postDelayed(this, POLL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26, and IMPORTANCE_MIN keeps the ongoing
        // notification as quiet as possible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_zenvilio_monitor)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)

        lastReadTs = System.currentTimeMillis()
        handler.postDelayed(poll, POLL_MS)
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it; the intent itself is
     * not used.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun readUsageEvents() {
        // Without usage access the read is skipped and lastReadTs stays put, so the first read
        // after access is granted covers the whole gap.
        if (!AppStateDetector.hasUsageAccess(this)) return
        try {
            val usm = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
            val now = System.currentTimeMillis()
            val events = usm.queryEvents(lastReadTs, now)
            // Moved forward before the events are walked, so an exception while reading drops that
            // window instead of repeating it on the next poll.
            lastReadTs = now
            // One Event object is refilled by getNextEvent for each event instead of allocating
            // one per event.
            val e = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(e)
                when (e.eventType) {
                    UsageEvents.Event.MOVE_TO_FOREGROUND -> AppOpenLog.onForeground(this, e.packageName)
                    UsageEvents.Event.MOVE_TO_BACKGROUND -> AppOpenLog.onBackground(this, e.packageName)
                }
            }
        } catch (t: Exception) {
            Log.w(TAG, "readUsageEvents error: $t")
        }
    }
}
