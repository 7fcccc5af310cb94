/*
 * Robolectric tests of AppManagerActivity's app list: which installed apps appear, in what order,
 * and with which state chip, plus the long-press and dialog actions for protecting, opening and
 * closing. Each test starts from the same fake launcher apps, fakes running processes through the
 * ActivityManager shadow, and uses pause and resume to trigger the checks the screen makes on
 * return. Protection and the pending launch and close markers live in the app_manager_prefs
 * preferences, which the tests read directly along with AppOpenLog.
 */
package tv.zenvilio.litritv2

import android.app.ActivityManager
import android.app.Application
import android.app.QueuedWork
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import tv.zenvilio.litritv2.monitor.AppOpenLog
import tv.zenvilio.litritv2.monitor.LoggedState

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class AppManagerActivityTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("app_manager_prefs", 0)

    @Before
    fun installApps() {
        // com.alpha.app is installed twice, for the normal and the leanback launcher, and must
        // still appear once. com.sys.app and com.amazon.shop are missing from the rows the first
        // test expects.
        installApp("com.beta.app", "Beta")
        installApp("com.alpha.app", "Alpha")
        installApp("com.alpha.app", "Alpha", category = Intent.CATEGORY_LEANBACK_LAUNCHER)
        installApp("com.sys.app", "System", ApplicationInfo.FLAG_SYSTEM)
        installApp("com.amazon.firebat", "Firebat", ApplicationInfo.FLAG_SYSTEM, Intent.CATEGORY_LEANBACK_LAUNCHER)
        installApp("com.amazon.shop", "Shop")
    }

    /**
     * Replaces the whole running-process list with one process per package, so calling it with no
     * packages means nothing runs.
     */
    private fun running(vararg pkgs: String) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setProcesses(pkgs.map { ActivityManager.RunningAppProcessInfo(it, 1, arrayOf(it)) })

    private fun open(): ActivityController<AppManagerActivity> =
        Robolectric.buildActivity(AppManagerActivity::class.java).setup()

    private fun row(a: AppManagerActivity, pkg: String): View {
        val list = a.findViewById<RecyclerView>(R.id.rvAppList)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvPackageName).text == pkg }
    }

    private fun chip(a: AppManagerActivity, pkg: String): String {
        // Idles the main looper first so that posted row updates are bound before the chip is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return row(a, pkg).findViewById<TextView>(R.id.tvStateChip).text.toString()
    }

    /**
     * Clicks the row, then the first option in the latest dialog whose text starts with the given
     * prefix.
     */
    private fun chooseOption(a: AppManagerActivity, pkg: String, startsWith: String) {
        row(a, pkg).performClick()
        val options = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.optionsContainer)
        (0 until options.childCount).map { options.getChildAt(it) as TextView }
            .first { it.text.startsWith(startsWith) }.performClick()
    }

    /** Comes back to the screen while the clock runs, as the close checks poll it for 1.5 s. */
    private fun comeBack(controller: ActivityController<AppManagerActivity>) {
        // Moves the fake clock 50 ms every 2 ms of real time, so a 1.5 s poll ends after about 30
        // steps while resume blocks the test thread.
        val clock = Thread {
            try {
                while (true) {
                    Thread.sleep(2)
                    ShadowSystemClock.advanceBy(50, TimeUnit.MILLISECONDS)
                }
            } catch (_: InterruptedException) {
            }
        }
        clock.start()
        try {
            controller.pause().resume()
        } finally {
            // Interrupting ends the sleep loop, and join makes sure no clock step lands after the
            // assertions start.
            clock.interrupt()
            clock.join()
        }
    }

    @Test
    fun listsUserAppsOnceSortedWithTheirStates() {
        // Only Beta runs, so Alpha is expected closed. Firebat is protected, and its chip shows
        // that instead of a run state.
        running("com.beta.app")
        prefs.edit().putStringSet("protected_packages", setOf("com.amazon.firebat")).commit()
        assertEquals(
            listOf("Alpha|com.alpha.app|Cerrada", "Beta|com.beta.app|Abierta", "Firebat|com.amazon.firebat|Protegida"),
            appRows(open().get())
        )
    }

    @Test
    fun longPressOrTheDialogTogglesProtectionAndItOutlivesARestart() {
        val a = open().get()
        row(a, "com.alpha.app").performLongClick()
        assertEquals("Protegida", chip(a, "com.alpha.app"))
        // Protection toggles per package through the long press or the dialog: Alpha goes on and
        // then off again, and Beta goes on.
        chooseOption(a, "com.beta.app", "Proteger")
        chooseOption(a, "com.alpha.app", "Quitar protección")
        assertEquals("Cerrada", chip(a, "com.alpha.app"))
        assertEquals("Protegida", chip(a, "com.beta.app"))

        // A restarted process reads the preferences back from the file.
        QueuedWork.waitToFinish()
        // Clearing ContextImpl's static cache makes the next read load the XML file that
        // waitToFinish flushed, so the check covers what was persisted rather than the copy in
        // memory.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null)
        assertEquals(setOf("com.beta.app"), prefs.getStringSet("protected_packages", null))
        val b = open().get()
        assertEquals("Cerrada", chip(b, "com.alpha.app"))
        assertEquals("Protegida", chip(b, "com.beta.app"))
    }

    @Test
    fun openLaunchesTheAppAndTheNextSignalConfirmsIt() {
        installApp("com.tv.app", "Tv", category = Intent.CATEGORY_LEANBACK_LAUNCHER)
        val controller = open()
        // Without its launch activity, Alpha can't be opened, which must end in the toast and not
        // in a started activity.
        shadowOf(app.packageManager).removeActivity(ComponentName("com.alpha.app", "com.alpha.app.Main"))
        chooseOption(controller.get(), "com.alpha.app", "Abrir")
        assertEquals("No se puede abrir esta app.", ShadowToast.getTextOfLatestToast())
        shadowOf(app).clearNextStartedActivities()
        chooseOption(controller.get(), "com.tv.app", "Abrir")
        assertEquals("com.tv.app.Main", shadowOf(app).nextStartedActivity.component!!.className)
        // The launch stays remembered as pending until a later signal confirms it.
        assertEquals("com.tv.app", prefs.getString("pendingLaunchPackage", null))

        chooseOption(controller.get(), "com.beta.app", "Abrir")
        assertEquals("com.beta.app", shadowOf(app).nextStartedActivity.component!!.packageName)
        assertEquals("com.beta.app", prefs.getString("pendingLaunchPackage", null))

        // Once Beta appears among the running processes, the return check must show it open, clear
        // the pending marker and log OPEN.
        running("com.beta.app")
        controller.pause().resume()
        assertEquals("Abierta", chip(controller.get(), "com.beta.app"))
        assertNull(prefs.getString("pendingLaunchPackage", null))
        assertEquals(LoggedState.OPEN, AppOpenLog.getEntry(app, "com.beta.app")!!.state)
    }

    @Test
    fun closeGoesThroughTheDetailsScreenAndIsVerifiedOnReturn() {
        running("com.beta.app")
        val controller = open()
        val a = controller.get()
        assertEquals("Abierta", chip(a, "com.beta.app"))
        shadowOf(app).clearNextStartedActivities()
        chooseOption(a, "com.beta.app", "Cerrar")
        // Closing hands off to the system details screen for that package, where the test then
        // plays the user force-stopping it.
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.beta.app", details.dataString)

        // Force-stopped there: closed on return, and within the verify window a new life reopens it.
        running()
        comeBack(controller)
        assertEquals("Cerrada", chip(a, "com.beta.app"))
        running("com.beta.app")
        controller.pause().resume()
        assertEquals("Abierta", chip(a, "com.beta.app"))

        // Closed again and still gone once the window is over: the close is logged.
        chooseOption(a, "com.beta.app", "Cerrar")
        running()
        comeBack(controller)
        // Six fake seconds pass between the two returns, so the second one is judged outside the
        // verify window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        comeBack(controller)
        assertEquals("Cerrada", chip(a, "com.beta.app"))
        assertEquals(LoggedState.CLOSED, AppOpenLog.getEntry(app, "com.beta.app")!!.state)
        // The pending close marker is expected to be gone once the close is logged.
        assertNull(prefs.getString("pendingCloseVerifyPackage", null))
    }

    @Test
    fun closeAllTakesEachOpenUnprotectedAppThroughItsDetailsScreen() {
        // With this manufacturer, both user apps read as open even though no processes are set, as
        // the first assertion shows.
        ShadowBuild.setManufacturer("Amazon")
        prefs.edit().putStringSet("protected_packages", setOf("com.amazon.firebat")).commit()
        val controller = open()
        val a = controller.get()
        assertEquals(listOf("Abierta", "Abierta", "Protegida"), appRows(a).map { it.substringAfterLast('|') })
        shadowOf(app).clearNextStartedActivities()
        a.findViewById<View>(R.id.btnCloseAll).performClick()
        val progress = a.findViewById<TextView>(R.id.tvProgressCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.progressContainer).visibility)

        // Each round checks that the next app's details screen was started, marks that app stopped
        // by reinstalling it with FLAG_STOPPED, and returns to the screen. The counter reads 1/2
        // after Alpha.
        for ((pkg, label, done) in listOf(Triple("com.alpha.app", "Alpha", "1/2"), Triple("com.beta.app", "Beta", "2/2"))) {
            assertEquals("package:$pkg", shadowOf(app).nextStartedActivity.dataString)
            installApp(pkg, label, ApplicationInfo.FLAG_STOPPED)
            // Cleared before the last return, so the null check below proves that no further
            // screen was started.
            if (done == "2/2") shadowOf(app).clearNextStartedActivities()
            controller.pause().resume()
            if (done == "1/2") assertEquals(done, progress.text)
        }
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressContainer).visibility)
        assertEquals("Proceso de cierre completado.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Cerrada", "Cerrada", "Protegida"), appRows(a).map { it.substringAfterLast('|') })
    }

    @Test
    fun onFireAStoppedAppIsConfirmedClosedAtOnceOnReturn() {
        ShadowBuild.setManufacturer("Amazon")
        val controller = open()
        val a = controller.get()
        assertEquals("Abierta", chip(a, "com.beta.app"))
        chooseOption(a, "com.beta.app", "Cerrar")
        // The stopped flag alone settles it on return; no clock has to run for the chip to read
        // closed.
        installApp("com.beta.app", "Beta", ApplicationInfo.FLAG_STOPPED)
        controller.pause().resume()
        assertEquals("Cerrada", chip(a, "com.beta.app"))
    }

    @Test
    fun onFireTheProcessScanMarksARunningPackageOpen() {
        ShadowBuild.setManufacturer("Amazon")
        installApp("com.example.scanned", "Scanned", ApplicationInfo.FLAG_STOPPED)
        // exec -a gives a real host process the package as its command name, so a process scan can
        // see it; sleep keeps it alive for 30 s.
        val process = ProcessBuilder("bash", "-c", "exec -a com.example.scanned sleep 30").start()
        try {
            // Gives the process time to start before the screen scans.
            Thread.sleep(200)
            val a = open().get()
            // The chip is polled until it reads open instead of being checked once.
            idleUntil { chip(a, "com.example.scanned") == "Abierta" }
        } finally {
            // Ends the host process even when the wait fails.
            process.destroy()
        }
    }
}
