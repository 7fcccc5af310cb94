/*
 * Robolectric tests of the notification signals on a faked Fire device. A posted notification goes
 * through FireNotifListenerService into FireForegroundSignals, and the tests check how
 * AppStateDetector, AppManagerActivity and FireNotifAccess read it back.
 */
package tv.zenvilio.litritv2

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.os.Process
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import tv.zenvilio.litritv2.firelab.FireForegroundSignals
import tv.zenvilio.litritv2.firelab.FireNotifAccess
import tv.zenvilio.litritv2.firelab.FireNotifListenerService
import tv.zenvilio.litritv2.monitor.AppRunState
import tv.zenvilio.litritv2.monitor.AppStateDetector

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class FireSignalsTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun fireDevice() {
        // ShadowBuild reports the Fire manufacturer for every test in this class.
        ShadowBuild.setManufacturer("Amazon")
        // The app's singleton keeps signals across tests: start each test with none.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FireForegroundSignals::class.java, "latest").clear()
    }

    private fun post(pkg: String, flags: Int) {
        val notification = Notification().apply { this.flags = flags }
        // Builds the notification by hand with the given flags and posts it under the app's own
        // uid and the current time.
        val sbn = StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, notification,
            UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis())
        // A fresh service instance for each post; only its notification callback is driven.
        Robolectric.buildService(FireNotifListenerService::class.java).create().get().onNotificationPosted(sbn)
    }

    /**
     * Records the listener component as enabled in secure settings, the way the system stores a
     * granted listener.
     */
    private fun enableListener() = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        ComponentName(app, FireNotifListenerService::class.java).flattenToString())

    @Test
    fun ongoingNotificationMarksItsAppOpenInTheAppManager() {
        installApp("com.example.player", "Player", ApplicationInfo.FLAG_STOPPED)
        installApp("com.example.chat", "Chat", ApplicationInfo.FLAG_STOPPED)
        // Both apps are installed stopped. Only the ongoing notification turns Player open, while
        // Chat's plain notification leaves it closed.
        post("com.example.chat", 0)
        post("com.example.player", Notification.FLAG_ONGOING_EVENT)
        val state = AppStateDetector.detectState(app, "com.example.player")
        assertEquals(AppRunState.OPEN, state.state)
        assertTrue(state.isFireStrongSignalNow)
        assertEquals(AppRunState.CLOSED, AppStateDetector.detectState(app, "com.example.chat").state)
        assertEquals(
            listOf("Chat|com.example.chat|Cerrada", "Player|com.example.player|Abierta"),
            appRows(Robolectric.buildActivity(AppManagerActivity::class.java).setup().get())
        )
    }

    @Test
    fun listenerCountsAsAliveOnlyWhileItsLastSignalIsRecent() {
        enableListener()
        assertFalse(FireNotifAccess.isListenerReallyAlive(app))
        // A foreground-service notification also counts as a recent signal for the listener.
        post("com.example.player", Notification.FLAG_FOREGROUND_SERVICE)
        assertTrue(FireNotifAccess.isListenerReallyAlive(app))
        // 11 s later the listener no longer counts as alive, so its window is expected to be
        // shorter than that.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        assertFalse(FireNotifAccess.isListenerReallyAlive(app))
    }

    @Test
    fun startWithASilentListenerAsksTheSystemToRebindIt() {
        enableListener()
        val before = ShadowNotificationListenerService.getRebindRequestCount()
        // Starting MainActivity with the listener enabled but silent must request at least one
        // rebind.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ShadowNotificationListenerService.getRebindRequestCount() > before)
    }
}
