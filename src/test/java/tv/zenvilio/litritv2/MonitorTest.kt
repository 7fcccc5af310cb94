/*
 * Tests the app monitor. AppMonitorService runs as a foreground service that reads usage events
 * into AppOpenLog, and the boot broadcast starts it. The tests also cover the ghost marks kept in
 * AppOpenLog, how DetectedAppState weighs those marks against live signals, and the launch grace
 * that AppStateDetector applies to pendingLaunchPackage. Usage events are added to the shadow
 * UsageStatsManager at wall-clock times, while the service's periodic work is advanced by idling
 * the main looper six seconds at a time.
 */
package tv.zenvilio.litritv2

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import tv.zenvilio.litritv2.monitor.AppMonitorService
import tv.zenvilio.litritv2.monitor.AppOpenLog
import tv.zenvilio.litritv2.monitor.AppRunState
import tv.zenvilio.litritv2.monitor.AppStateDetector
import tv.zenvilio.litritv2.monitor.DetectedAppState
import tv.zenvilio.litritv2.monitor.GhostMarks
import tv.zenvilio.litritv2.monitor.LoggedState

@RunWith(RobolectricTestRunner::class)
class MonitorTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val pkg = "com.example.player"

    /** Records a usage event a moment after the last read and before the next (wall-clock ms). */
    private fun usageEvent(type: Int) {
        Thread.sleep(5)
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(pkg, System.currentTimeMillis(), type)
        Thread.sleep(5)
    }

    @Test
    fun monitorServiceRunsInTheForegroundAndLogsAppTransitions() {
        // Access is granted before create; without it the service logs nothing, as the next test
        // shows.
        setUsageAccess(true)
        val controller = Robolectric.buildService(AppMonitorService::class.java).create()
        // create() alone puts the service in the foreground with this notification.
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertNotNull(notification)
        assertEquals(R.drawable.ic_zenvilio_monitor, notification.smallIcon.resId)
        assertEquals("ZenvilioTV 2", notification.extras.getString(Notification.EXTRA_TITLE))

        usageEvent(UsageEvents.Event.MOVE_TO_FOREGROUND)
        // Six seconds of looper time let the service read the new event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val opened = AppOpenLog.getEntry(app, pkg)!!
        // One foreground event gives openedCount 1 and state OPEN. The later background event
        // leaves the count at 1 and sets lastBackgroundTime after lastForegroundTime.
        assertEquals(1, opened.openedCount)
        assertEquals(LoggedState.OPEN, opened.state)

        usageEvent(UsageEvents.Event.MOVE_TO_BACKGROUND)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val left = AppOpenLog.getEntry(app, pkg)!!
        assertEquals(1, left.openedCount)
        assertTrue(left.lastBackgroundTime > opened.lastForegroundTime)

        // The system info screen shows the last foreground package taken from the log.
        val info = Robolectric.buildActivity(SystemInfoActivity::class.java).setup().get()
        assertTrue(info.findViewById<TextView>(R.id.textAppValue).text.contains("Paquete: $pkg"))
        controller.destroy()
    }

    @Test
    fun withoutUsageAccessTheServiceLogsNothing() {
        setUsageAccess(false)
        Robolectric.buildService(AppMonitorService::class.java).create()
        usageEvent(UsageEvents.Event.MOVE_TO_FOREGROUND)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Not even a closed entry is created.
        assertNull(AppOpenLog.getEntry(app, pkg))
    }

    @Test
    fun bootCompletedStartsTheMonitorService() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ComponentName(app, AppMonitorService::class.java), shadowOf(app).nextStartedService.component)
    }

    @Test
    fun ghostMarksOnlyMoveForwardAndATieCountsAsClosed() {
        // Marks only move forward. Alive 1000 and then closed 900 stays OPEN because closed is
        // older. Alive 500 is dropped, so alive stays 1000. Closed 1000 ties with alive, and a tie
        // reads CLOSED.
        AppOpenLog.touchGhostAlive(app, pkg, 1_000)
        AppOpenLog.touchGhostUserClosed(app, pkg, 900)
        assertEquals(LoggedState.OPEN, AppOpenLog.getEntry(app, pkg)!!.state)
        AppOpenLog.touchGhostAlive(app, pkg, 500)
        assertEquals(1_000, AppOpenLog.getGhostAlive(app, pkg))
        AppOpenLog.touchGhostUserClosed(app, pkg, 1_000)
        assertEquals(LoggedState.CLOSED, AppOpenLog.getEntry(app, pkg)!!.state)

        // The 5 ms pause gives the second package a later foreground time, so it is returned as
        // the last entry.
        AppOpenLog.onForeground(app, "com.example.first")
        Thread.sleep(5)
        AppOpenLog.onForeground(app, "com.example.second")
        assertEquals("com.example.second", AppOpenLog.getLastForegroundEntry(app)!!.packageName)
    }

    @Test
    fun ghostMarksDecideTheStateBeforeLiveSignals() {
        // Only the running flag and the two marks vary; the other flags are false and the count is
        // 0.
        fun state(alive: Long, closed: Long, running: Boolean) =
            DetectedAppState(pkg, false, false, 0, running, false, false, false, false, GhostMarks(alive, closed)).state
        // With no marks, running decides the state. Closed 2000 after alive 1000 gives CLOSED even
        // while running. A 1000/1000 tie gives CLOSED. Alive 2000 after closed 1000 gives OPEN
        // even when not running.
        assertEquals(AppRunState.CLOSED, state(0, 0, running = false))
        assertEquals(AppRunState.OPEN, state(0, 0, running = true))
        assertEquals(AppRunState.CLOSED, state(1_000, 2_000, running = true))
        assertEquals(AppRunState.CLOSED, state(1_000, 1_000, running = false))
        assertEquals(AppRunState.OPEN, state(2_000, 1_000, running = false))
    }

    @Test
    fun launchGraceWaitsForASignalAndEndsWhenItExpires() {
        val prefs = app.getSharedPreferences("app_manager_prefs", 0)
        // The grace ends 8 s after now on the elapsed-realtime clock. commit() writes
        // synchronously, so detectState sees the values at once.
        fun pendLaunch() = prefs.edit().putString("pendingLaunchPackage", pkg)
            .putLong("pendingLaunchUntil", android.os.SystemClock.elapsedRealtime() + 8_000).commit()

        pendLaunch()
        // Inside the grace, with no process running, the state is CLOSED and the pending package
        // is kept.
        assertEquals(AppRunState.CLOSED, AppStateDetector.detectState(app, pkg).state)
        assertEquals(pkg, prefs.getString("pendingLaunchPackage", null))

        // A running process for the package is the awaited signal. The state turns OPEN, the
        // pending package is cleared and the log records OPEN.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setProcesses(listOf(ActivityManager.RunningAppProcessInfo(pkg, 1, arrayOf(pkg))))
        assertEquals(AppRunState.OPEN, AppStateDetector.detectState(app, pkg).state)
        assertNull(prefs.getString("pendingLaunchPackage", null))
        assertEquals(LoggedState.OPEN, AppOpenLog.getEntry(app, pkg)!!.state)

        // The processes and the log are reset, then a fresh 8 s grace is set and the clock is
        // moved 9 s, past its end.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        AppOpenLog.clearEntry(app, pkg)
        pendLaunch()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9))
        // An expired grace reads CLOSED, clears the pending package and logs nothing.
        assertEquals(AppRunState.CLOSED, AppStateDetector.detectState(app, pkg).state)
        assertNull(prefs.getString("pendingLaunchPackage", null))
        assertNull(AppOpenLog.getEntry(app, pkg))
    }
}
