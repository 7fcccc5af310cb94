/*
 * Drives MainActivity under Robolectric on a 960×540 dp landscape screen and checks what it does
 * through its views, the WebView shadow, shared preferences, started intents and toasts. Each test
 * builds a fresh activity with start(). Where a setting must persist, a later start() in the same
 * test reads back what an earlier one wrote: cursor mode, night mode, the once-only permission
 * prompts and the daily banner. Web client callbacks are called directly on the shadow with
 * hand-built requests. The main looper is idled by hand, so posted and timed work runs only when a
 * test allows it.
 */
package tv.zenvilio.litritv2

import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import tv.zenvilio.litritv2.monitor.AppMonitorService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class MainActivityTest {

    /**
     * Read through a getter, so each use returns the application of the test that is running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The file name must match the one the activity writes; mode 0 opens it as private.
     */
    private val prefs get() = app.getSharedPreferences("litritv2_prefs", 0)

    /**
     * setup() runs create, start, postCreate, resume and visible, so the activity is fully on
     * screen when it is returned.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Minimal request for shouldOverrideUrlLoading. Only getUrl carries data; the rest describe a
     * main-frame GET with a user gesture and no redirect.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Drains the queue of started activities, stopping at the first null, so a second call after
     * more starts sees only the new ones.
     */
    private fun startedActions(): List<String?> =
        generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()

    @Test
    fun startPageLoadsWithSplashUntilDoneAndOpensOtherSchemesOutside() {
        val activity = start()
        val web = activity.findViewById<WebView>(R.id.webview)
        val shadow = shadowOf(web)
        // The start page is loaded during create, with JavaScript and DOM storage on.
        assertEquals("https://www.streamhub.example", shadow.lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        // Starting the activity also starts the monitor service.
        assertEquals(ComponentName(app, AppMonitorService::class.java), shadowOf(app).nextStartedService.component)

        val splash = activity.findViewById<View>(R.id.splash)
        // A value below 100 keeps the splash up and is copied to the progress bar; 100 hides the
        // splash.
        shadow.webChromeClient.onProgressChanged(web, 60)
        assertEquals(View.VISIBLE, splash.visibility)
        assertEquals(60, activity.findViewById<ProgressBar>(R.id.progress).progress)
        shadow.webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.GONE, splash.visibility)

        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.tv"))
        // Registering a resolver lets the activity find the package that handles the market link.
        // The test expects that package to be stored as pendingLaunchPackage in app_manager_prefs.
        val store = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.store.app"; name = "Store" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(market, store)
        // Cleared so the next started activity read is the one the override opens, not anything
        // launched at startup.
        shadowOf(app).clearNextStartedActivities()
        // A non-http scheme returns true and is opened as an outside intent. An https URL on the
        // same site returns false and stays in the WebView.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, request(market.dataString!!)))
        assertEquals(market.data, shadowOf(app).nextStartedActivity.data)
        assertEquals("com.store.app", app.getSharedPreferences("app_manager_prefs", 0).getString("pendingLaunchPackage", null))
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(web, request("https://www.streamhub.example/tv")))
    }

    @Test
    fun menuOpensAndClosesAndBackGoesBackThenAsksThenLeaves() {
        val activity = start()
        val panel = activity.findViewById<View>(R.id.menuPanel)
        val web = activity.findViewById<WebView>(R.id.webview)
        assertTrue(activity.findViewById<TextView>(R.id.menuTitle).text.endsWith("(Versión 2.0)"))

        // MENU toggles the panel. The menu button opens it, and BACK closes an open panel before
        // doing anything else.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(View.VISIBLE, panel.visibility)
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(View.GONE, panel.visibility)
        activity.findViewById<View>(R.id.menuButton).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        activity.onBackPressed()
        assertEquals(View.GONE, panel.visibility)

        // With history, BACK goes back one page inside the WebView.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)

        // With no history and the panel closed, the first BACK opens the menu and shows the exit
        // toast. The second press, with the panel up, does not finish. The third finishes and
        // blanks the page.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals("Pulsa otra vez ATRÁS para salir", ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun cursorModeIsKeptMovesWithDpadTapsThePageAndScrollsAtTheEdge() {
        val activity = start()
        val cursor = activity.findViewById<ImageView>(R.id.cursorView)
        val web = activity.findViewById<WebView>(R.id.webview)
        // Cursor steps are in dp, so expected positions are scaled by density. After switching to
        // the fast speed, the left press goes from x0+16 dp to x0−12 dp, a step of 28 dp.
        val density = activity.resources.displayMetrics.density
        // Robolectric's WebView takes no frame from layout: give it the screen's.
        val root = activity.findViewById<View>(R.id.root)
        // Fields set directly so the WebView's width and height match the root's.
        ReflectionHelpers.setField(web, "mRight", root.width)
        ReflectionHelpers.setField(web, "mBottom", root.height)
        // Each press goes to the cursor view. Then 200 ms of looper time runs any delayed movement
        // the key handler posted before the next assertion.
        fun press(code: Int) {
            cursor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        assertEquals(View.GONE, cursor.visibility)

        // The cursor starts hidden. The menu item shows it, changes its own label and stores
        // cursor_mode as true.
        activity.findViewById<View>(R.id.menuToggleCursor).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, cursor.visibility)
        assertEquals("Modo cursor: Desactivar", activity.findViewById<TextView>(R.id.menuToggleCursor).text)
        assertTrue(prefs.getBoolean("cursor_mode", false))

        val x0 = cursor.x
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(x0 + 16 * density, cursor.x, 0.5f)
        activity.findViewById<View>(R.id.menuSpeed).performClick()
        assertEquals("Velocidad cursor: Rápido", activity.findViewById<TextView>(R.id.menuSpeed).text)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(x0 - 12 * density, cursor.x, 0.5f)

        // Records each touch that reaches the WebView. Returning false leaves the event to the
        // WebView's own handling.
        val touches = mutableListOf<Pair<Int, Float>>()
        web.setOnTouchListener { _, e: MotionEvent -> touches.add(e.action to e.x); false }
        // DPAD_CENTER taps the page: one DOWN, then one UP, at the cursor's horizontal centre (x +
        // width/2).
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches.map { it.first })
        assertEquals(cursor.x + cursor.width / 2f, touches[0].second, 0.5f)

        assertEquals(0, web.scrollY)
        // Fifteen downward presses drive the cursor to the bottom edge. A scrollY above 0 shows
        // the page scrolled at least once.
        repeat(15) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertTrue(web.scrollY > 0)

        // A new activity reads cursor_mode back and shows the cursor straight away.
        assertEquals(View.VISIBLE, start().findViewById<View>(R.id.cursorView).visibility)
    }

    @Test
    fun nightModeIsKeptAndRecoloursTheScreenAndThePage() {
        val activity = start()
        val splash = activity.findViewById<View>(R.id.splash)
        // Night mode stores dark_mode, paints the splash black, relabels the item and runs page
        // script whose text carries the flag as "if (true)".
        activity.findViewById<View>(R.id.menuDarkMode).performClick()
        assertTrue(prefs.getBoolean("dark_mode", false))
        assertEquals(0xFF000000.toInt(), (splash.background as ColorDrawable).color)
        assertEquals("Modo noche: Desactivar", activity.findViewById<TextView>(R.id.menuDarkMode).text)
        assertTrue(shadowOf(activity.findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript.contains("if (true)"))

        // A second activity reads the flag back. A click there turns it off, and the splash
        // returns to zenvilio_blue.
        val again = start()
        assertEquals(0xFF000000.toInt(), (again.findViewById<View>(R.id.splash).background as ColorDrawable).color)
        again.findViewById<View>(R.id.menuDarkMode).performClick()
        assertFalse(prefs.getBoolean("dark_mode", true))
        assertEquals(app.getColor(R.color.zenvilio_blue), (again.findViewById<View>(R.id.splash).background as ColorDrawable).color)
    }

    @Test
    fun clearCacheEmptiesCacheAndHistoryAndReloadsTheStartPage() {
        val activity = start()
        val web = activity.findViewById<WebView>(R.id.webview)
        // Moves off the start page first, so the reload check can tell the start page from the
        // current one.
        web.loadUrl("https://www.streamhub.example/other")
        activity.findViewById<View>(R.id.menuClearCache).performClick()
        assertTrue(shadowOf(web).wasClearCacheCalled() && shadowOf(web).wasClearHistoryCalled())
        assertEquals("https://www.streamhub.example", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun withoutUsageAccessTheSettingsOpenOnlyOnce() {
        // MODE_IGNORED denies usage access, the same as setUsageAccess(false).
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        start()
        // The first start opens the usage access settings with a toast naming "Acceso al uso". The
        // second start must not open them again, so the first prompt is remembered between
        // activities.
        assertTrue(Settings.ACTION_USAGE_ACCESS_SETTINGS in startedActions())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Acceso al uso"))
        start()
        assertFalse(Settings.ACTION_USAGE_ACCESS_SETTINGS in startedActions())
    }

    @Test
    fun onFireWithoutNotificationAccessTheListenerSettingsOpenOnce() {
        // Manufacturer "Amazon" selects the Fire path, where the notification listener settings
        // open on the first start only.
        ShadowBuild.setManufacturer("Amazon")
        start()
        assertTrue(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS in startedActions())
        start()
        assertFalse(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS in startedActions())
    }

    @Test
    fun startupBannerShowsAnImageToastOnceADay() {
        // One server returns an empty body for /banner.png, the other returns the banner config
        // JSON at "/". redirectHttpsTo sends every https URL, whatever its host, to the config
        // server.
        LoopbackServer(mapOf("/banner.png" to ByteArray(0))).use { images ->
            val config = JSONObject().put("enabled", true).put("imageUrl", images.url("/banner.png")).put("gravity", "bottom")
            LoopbackServer(mapOf("/" to config.toString().toByteArray())).use { server ->
                redirectHttpsTo(server.port)
                start()
                // The config and the image are fetched off the main thread, so the looper is run
                // repeatedly until the toast appears.
                idleUntil { ShadowToast.getLatestToast() != null }
                val toast = ShadowToast.getLatestToast()
                assertNotNull(toast.view!!.findViewById<ImageView>(R.id.ivToastBanner))
                // "bottom" in the config becomes BOTTOM | CENTER_HORIZONTAL.
                assertEquals(android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL, toast.gravity)
                // Each show lasts 3.5 s (LENGTH_LONG): the toast is shown again to stay up its 9 s.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
                // Nine seconds at 3.5 s per show means shows at 0, 3.5 and 7 s, so at least 3.
                assertTrue(ShadowToast.shownToastCount() >= 3)
                assertEquals(1, server.hits.get())

                // A second start on the same day gets 300 ms of wall time for any background fetch
                // plus a looper run. The hit count stays at 1 and there is no toast, so the daily
                // check comes before any request.
                ShadowToast.reset()
                start()
                Thread.sleep(300)
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(1, server.hits.get())
                assertNull(ShadowToast.getLatestToast())
            }
        }
    }
}
