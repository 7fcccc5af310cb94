/*
 * Robolectric tests of the download path. MainActivity's JavaScript bridge and its update dialog
 * both lead to DownloadsActivity, which fetches from a local test server into filesDir/Download.
 * The menu entry opens the same screen to list files and hand one to the installer.
 * openAskedDownloadsScreen takes the intent MainActivity started, builds the screen from it, and
 * waits for the progress panel to hide, which happens once the download thread has ended either
 * way.
 */
package tv.zenvilio.litritv2

import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadsActivityTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * 200,000 bytes of a repeating pattern, which takes at least four 64 KB reads, so the byte
     * comparison checks the whole copy.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    private fun startMain(): WebView {
        val web = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<WebView>(R.id.webview)
        // Drops what MainActivity started during setup, so nextStartedActivity later returns the
        // start under test.
        shadowOf(app).clearNextStartedActivities()
        return web
    }

    /** Opens the downloads screen the app asked for and waits until its download has ended. */
    private fun openAskedDownloadsScreen(): DownloadsActivity {
        // Idles first so that the start posted by MainActivity has been issued.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, DownloadsActivity::class.java), intent.component)
        val screen = Robolectric.buildActivity(DownloadsActivity::class.java, intent).setup().get()
        idleUntil { screen.findViewById<View>(R.id.downloadProgressPanel).visibility == View.GONE }
        return screen
    }

    private fun rows(screen: DownloadsActivity): List<String> {
        val list = screen.findViewById<ListView>(R.id.listDownloads)
        // Rows are built straight from the adapter, so every item counts, not only those laid out
        // on screen.
        return (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.textFileName).text.toString()
        }
    }

    /**
     * Same folder as the activity's downloadsDir.
     */
    private fun downloaded(name: String) = File(File(app.filesDir, "Download"), name)

    @Test
    fun javascriptBridgeDownloadFetchesTheFileAndListsIt() {
        LoopbackServer(mapOf("/files/movie.mp4" to apk)).use { server ->
            val bridge = shadowOf(startMain()).getJavascriptInterface("ZenvilioDownloader") as MainActivity.ZenvilioDownloaderJSInterface
            // The bridge passes the file name itself, so the file must land as movie.mp4.
            bridge.download(server.url("/files/movie.mp4"), "movie.mp4")
            val screen = openAskedDownloadsScreen()
            assertArrayEquals(apk, downloaded("movie.mp4").readBytes())
            assertEquals(listOf("movie.mp4"), rows(screen))
            assertEquals(View.GONE, screen.findViewById<View>(R.id.emptyView).visibility)
        }
    }

    @Test
    fun newerVersionOnTheMainSiteOffersTheApkAndUpdateDownloadsIt() {
        LoopbackServer(mapOf("/app-2.1.apk" to apk)).use { server ->
            val web = startMain()
            shadowOf(web).webViewClient.onPageFinished(web, "https://www.streamhub.example")
            // Version 2.0 must raise no dialog, while 2.1 on a fresh MainActivity must offer the
            // update.
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"2.0||${server.url("/app-2.1.apk")}\"")
            assertNull(ShadowAlertDialog.getLatestAlertDialog())

            val again = startMain()
            shadowOf(again).webViewClient.onPageFinished(again, "https://www.streamhub.example")
            shadowOf(again).lastEvaluatedJavascriptCallback.onReceiveValue("\"2.1||${server.url("/app-2.1.apk")}\"")
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Nueva versión disponible", shadowOf(dialog).title)
            // Accepting leads to the downloads screen, and the file is expected under the URL's
            // last segment.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

            val screen = openAskedDownloadsScreen()
            assertArrayEquals(apk, downloaded("app-2.1.apk").readBytes())
            assertEquals(listOf("app-2.1.apk"), rows(screen))
        }
    }

    @Test
    fun menuEntryListsTheFilesAndATapHandsAnApkToTheInstaller() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app).clearNextStartedActivities()
        main.findViewById<View>(R.id.menuDownloads).performClick()
        val intent = shadowOf(app).nextStartedActivity
        val empty = Robolectric.buildActivity(DownloadsActivity::class.java, intent).setup().get()
        // No files exist yet, so the empty view is shown.
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyView).visibility)

        // Writes an APK straight into the folder, so it is listed without any download.
        downloaded("tv.apk").apply { parentFile!!.mkdirs() }.writeBytes(apk)
        val screen = Robolectric.buildActivity(DownloadsActivity::class.java, intent).setup().get()
        assertEquals(listOf("tv.apk"), rows(screen))
        val list = screen.findViewById<ListView>(R.id.listDownloads)
        // The tap must produce a view intent with the installer type, a content URI and the read
        // grant.
        list.performItemClick(null, 0, 0)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        screen.findViewById<View>(R.id.buttonClose).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun urlAnsweringNotFoundAddsNoRowAndSaysSo() {
        // With no routes on the server, /missing.apk must fail. The catch deletes the partial
        // file, so no row appears and only the toast names it.
        LoopbackServer(emptyMap()).use { server ->
            val bridge = shadowOf(startMain()).getJavascriptInterface("ZenvilioDownloader") as MainActivity.ZenvilioDownloaderJSInterface
            bridge.download(server.url("/missing.apk"), "missing.apk")
            val screen = openAskedDownloadsScreen()
            assertEquals(emptyList<String>(), rows(screen))
            assertTrue(ShadowToast.getTextOfLatestToast().contains("missing.apk"))
        }
    }
}
