/*
 * Hosts a full-screen WebView on the start page and adapts it for TV remotes. onCreate reads saved
 * preferences, styles the cursor overlay, starts the monitoring service and runs the one-time
 * permission prompts, then sets up the WebView, cursor bounds and menu in that order. WebView
 * callbacks feed page progress to the splash and the stall watchdog, inject the dark-mode and
 * download hooks, and trigger the update check; every download path ends in DownloadsActivity. A
 * D-pad-driven cursor overlay sends synthetic taps to the WebView, and BACK and MENU go through
 * the menu panel before page history and exit.
 */
package tv.zenvilio.litritv2

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import tv.zenvilio.litritv2.databinding.ActivityMainBinding
import tv.zenvilio.litritv2.firelab.FireNotifAccess
import tv.zenvilio.litritv2.firelab.FireRunningHints
import tv.zenvilio.litritv2.monitor.AppMonitorService
import tv.zenvilio.litritv2.monitor.AppStateDetector

// Tu página principal
private  val START_URL = "https://www.start-page.example"

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Unqualified START_URL references inside the class resolve to this companion constant,
         * not the file-level value above; it is loaded at startup, on stall recovery and after
         * clearing the cache.
         */
        private const val START_URL = "https://www.streamhub.example"
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences

    /**
     * Computed once when the activity is constructed. If START_URL had no host this would be null,
     * and isMainSiteUrl would then reject every URL, so the update check would never run.
     */
    private val mainHost: String? = Uri.parse(START_URL).host

    /**
     * Cursor position in pixels, clamped by updateCursorPosition to 0..maxCursorX and
     * 0..maxCursorY. The max values stay 0 until setupCursorBoundsWhenReady measures the views, so
     * until then the cursor is pinned at 0,0.
     */
    private var cursorX = 0f
    private var cursorY = 0f
    private var maxCursorX = 0f
    private var maxCursorY = 0f
    /**
     * Overwritten by updateCursorSpeed from cursorSpeedMode and screenDensity; 40f only applies
     * before that first call in onCreate.
     */
    private var cursorStepPx = 40f
    private var cursorMode = false
    /**
     * Not persisted: onCreate resets it to 1 on every launch, unlike cursor_mode and dark_mode,
     * which are read from prefs.
     */
    private var cursorSpeedMode = 1 // 0=lento,1=normal,2=rápido
    private var screenDensity = 1f

    private var menuVisible = false
    private var darkMode = false
    /**
     * Keeps the update dialog to one appearance per activity instance, even though checkForUpdate
     * runs on every page finish.
     */
    private var updateDialogShown = false

    /**
     * Wall-clock time of the last BACK press that armed the exit, compared against
     * BACK_PRESS_INTERVAL in onBackPressed.
     */
    private var backPressedTime: Long = 0L
    private val BACK_PRESS_INTERVAL = 2000L

    // --- Anti white-screen / anti WebView zombie (ligero) ---
    @Volatile private var wasInBackground: Boolean = false
    /**
     * Written by onProgressChanged and read later by the delayed watchdog runnable, so it is
     * volatile.
     */
    @Volatile private var lastProgress: Int = 0
    /**
     * Updated only when a repair actually runs. A watchdog pass that finds progress moving does
     * not restart the 6-second window.
     */
    @Volatile private var lastZombieFixElapsed: Long = 0L

    /**
     * Shared instance, so removeCallbacks can cancel a pending hide before a new one is posted or
     * the cursor mode ends.
     */
    private val hideCursorHintRunnable = Runnable { binding.cursorHint.visibility = View.GONE }

    // Usage access (Fire TV / Android TV)
    private val KEY_ASKED_USAGE_ACCESS_ONCE = "asked_usage_access_once"

    // App Manager
    private val APP_MANAGER_PREFS = "app_manager_prefs"
    /**
     * Written to the app_manager_prefs file, not to litritv2_prefs. The deadline is an
     * elapsedRealtime value, so anything that reads it must compare it against the same clock.
     */
    private val KEY_PENDING_LAUNCH_PKG = "pendingLaunchPackage"
    private val KEY_PENDING_LAUNCH_UNTIL = "pendingLaunchUntil"
    private val LAUNCH_GRACE_MS = 8000L

    // Notification listener onboarding (flag simple)
    private val KEY_ASKED_NOTIF_LISTENER_ONCE = "asked_notif_listener_once"

    // -----------------------------
    // Anti-white screen helpers
    // -----------------------------
    private fun antiWhiteRecoverIfNeeded(reason: String) {
        // 1) Forzar invalidación suave de layout
        try {
            // Asks for a redraw and relayout first. The delayed check below then sees whether that
            // was enough before falling back to recreate().
            window.decorView.invalidate()
            window.decorView.requestLayout()
        } catch (_: Throwable) {}

        // 2) Verificación diferida: si content está vacío o sin bounds, recrear Activity
        window.decorView.postDelayed({
            // The runnable fires 250 ms later and may outlive the activity, so it does nothing
            // once the activity is finishing or destroyed.
            if (isFinishing || isDestroyed) return@postDelayed

            try {
                val content = findViewById<ViewGroup>(android.R.id.content)
                // A zero width or height means android.R.id.content was never laid out, which is
                // treated like an empty content view.
                val badBounds = (content.width <= 0 || content.height <= 0)
                val empty = content.childCount == 0

                if (empty || badBounds) {
                    Log.w("MainActivity", "ANTI-WHITE -> recreate() ($reason) empty=$empty laidOut=${!badBounds}")
                    // recreate() rebuilds the whole activity, including a fresh binding and
                    // WebView.
                    recreate()
                }
            } catch (_: Throwable) {
            }
        }, 250L)
    }

    private fun antiWebViewZombieWatchdog(reason: String) {
        // Evitar hiperactividad: máximo 1 reparación cada 6s
        val now = SystemClock.elapsedRealtime()
        // Example: a repair at elapsed 50,000 ms blocks new checks until 56,000 ms. A call at
        // 55,999 returns without scheduling anything.
        if (now - lastZombieFixElapsed < 6000L) return

        // Snapshot taken now and compared 1200 ms later. Only the progress reported in between
        // shows that the WebView is alive.
        val startProgress = lastProgress

        window.decorView.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed

            try {
                // Si sigue el splash y el progreso NO avanza => WebView zombie
                val stillSplash = (binding.splash.visibility == View.VISIBLE)
                // Example: snapshot 40 and still 40 after 1.2 s with the splash visible counts as
                // stalled. If progress reached 100, the splash is already hidden and no repair
                // happens.
                val noProgress = (lastProgress <= startProgress)

                if (stillSplash && noProgress) {
                    // Timestamp is set before the reload, so the throttle holds even if
                    // stopLoading or loadUrl throws.
                    lastZombieFixElapsed = SystemClock.elapsedRealtime()
                    Log.w("MainActivity", "ANTI-WEBVIEW-ZOMBIE -> reload START_URL ($reason) progress=$lastProgress start=$startProgress")

                    try {
                        binding.webview.stopLoading()
                    } catch (_: Throwable) {}

                    // Reload limpio
                    try {
                        // If loadUrl itself throws, the WebView is treated as unusable and the
                        // activity is recreated instead.
                        binding.webview.loadUrl(START_URL)
                    } catch (_: Throwable) {
                        // Si el WebView está muy roto, recrear como último recurso
                        try { recreate() } catch (_: Throwable) {}
                    }
                }
            } catch (_: Throwable) {
            }
        }, 1200L)
    }

    /**
     * Order matters here: the binding must exist before any view access, and prefs and
     * screenDensity must be set before updateCursorSpeed and the cursor-mode restore read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = getSharedPreferences("litritv2_prefs", MODE_PRIVATE)

        screenDensity = resources.displayMetrics.density

        // Velocidad por defecto
        cursorSpeedMode = 1
        // Read before setupWebView, because onPageFinished builds its injected script from the
        // current darkMode value.
        darkMode = prefs.getBoolean("dark_mode", false)

        // UI por defecto del "punto de luz"
        cursorMode = prefs.getBoolean("cursor_mode", false)

        // The cursor is a plain view with an oval drawable. It must be focusable so its key
        // listener receives D-pad events while the WebView's focus is removed.
        val d = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0x73FFFFFF.toInt())
            setStroke(5, 0xFF00BFFF.toInt())
        }
        binding.cursorView.background = d
        binding.cursorView.visibility = View.GONE
        binding.cursorView.isFocusable = true
        binding.cursorView.isFocusableInTouchMode = true
        // When cursor mode is off, the listener returns false and keys pass through. When it is
        // on, every non-DOWN event is consumed, and DOWN events are consumed only for the keys
        // handled below.
        binding.cursorView.setOnKeyListener { _, keyCode, event ->
            if (!cursorMode) return@setOnKeyListener false
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener true
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { moveCursor(-cursorStepPx, 0f); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { moveCursor(cursorStepPx, 0f); true }
                KeyEvent.KEYCODE_DPAD_UP -> { moveCursor(0f, -cursorStepPx); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { moveCursor(0f, cursorStepPx); true }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { performCursorClick(); true }
                // BACK from the cursor goes through the same menu, history and exit logic as the
                // activity's own BACK handling.
                KeyEvent.KEYCODE_BACK -> { onBackPressed(); true }
                else -> false
            }
        }

        // Runs after screenDensity is read, so the step is in density-scaled pixels.
        updateCursorSpeed()
        applyDarkMode()

        // Arrancar el servicio de monitorización
        startAppMonitorServiceSafely()

        // Asegurar acceso a notificaciones (Fire) + rebind defensivo
        bootstrapFireNotifListener()

        // Asegurar acceso al uso (UsageStats) una sola vez
        ensureUsageAccessPermissionOnce()

        // setupWebView starts loading START_URL. setupCursorBoundsWhenReady posts to the WebView
        // so it can measure after layout. setupMenu sets the menu labels.
        setupWebView()
        setupCursorBoundsWhenReady()
        setupMenu()

        // Restores the saved cursor mode only after the WebView exists, because enterCursorMode
        // changes its focus and runs script in it.
        if (cursorMode) {
            enterCursorMode()
            updateCursorText()
        }

        StartupRemoteToast.showIfEnabled(this, true)
    }

    /**
     * setIntent makes later getIntent calls return the new intent instead of the one that first
     * created the activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)

        // Respaldo anti pantalla en blanco
        antiWhiteRecoverIfNeeded("onNewIntent")
    }

    override fun onStop() {
        super.onStop()
        // Set here and consumed once in onResume, so the recovery checks run only after the
        // activity was actually stopped, not on every resume.
        wasInBackground = true

        // Pausa del WebView
        try {
            // pauseTimers affects every WebView in the process, not only this one. It is paired
            // with resumeTimers in onResume.
            binding.webview.onPause()
            binding.webview.pauseTimers()
        } catch (_: Throwable) {}
    }

    override fun onResume() {
        super.onResume()

        // Reanudación suave
        try {
            binding.webview.onResume()
            binding.webview.resumeTimers()
        } catch (_: Throwable) {}

        // En Fire TV, revisar el listener de notificaciones
        if (isFireTV()) {
            bootstrapFireNotifListener()
        }

        // Si volvemos de background, chequeamos blank + zombie WebView
        if (wasInBackground) {
            wasInBackground = false
            antiWhiteRecoverIfNeeded("resume-from-background")
            // Both checks are scheduled together: the blank-content check after 250 ms and the
            // stalled-WebView check after 1200 ms.
            antiWebViewZombieWatchdog("resume-from-background")
        }
    }

    /**
     * On non-Fire devices this returns at once. If the listener is disabled, it prompts once and
     * stops there. If it is enabled, the liveness check decides whether to force a rebind.
     */
    private fun bootstrapFireNotifListener() {
        if (!isFireTV()) return

        if (!FireNotifAccess.isNotifListenerEnabled(this)) {
            Log.w("MainActivity", "FireNotifListener NO habilitado")

            val once = prefs.getBoolean(KEY_ASKED_NOTIF_LISTENER_ONCE, false)
            if (!once) {
                // The flag is written before the settings screen opens, so the toast and settings
                // jump happen at most once while this preference stays set, whether or not the
                // user grants access.
                prefs.edit().putBoolean(KEY_ASKED_NOTIF_LISTENER_ONCE, true).apply()

                Toast.makeText(
                    this,
                    "Activa el acceso a notificaciones para mejorar la detección de apps.",
                    Toast.LENGTH_LONG
                ).show()

                try { FireNotifAccess.openNotifListenerSettings(this) } catch (_: Exception) {}
            }
            // When access is missing, the liveness check and rebind are skipped entirely.
            return
        }

        val alive = FireNotifAccess.isListenerReallyAlive(this)
        if (!alive) {
            Log.w("MainActivity", "FireNotifListener habilitado pero SIN señales -> forceRebind")
            FireNotifAccess.forceRebind(this, "bootstrap-main")
        } else {
            Log.d("MainActivity", "FireNotifListener OK y vivo")
        }

        // Only logs; nothing below depends on the result.
        if (FireRunningHints.hasAnySignalsRecently()) {
            Log.d("MainActivity", "FireLab señales recientes detectadas")
        }
    }

    /**
     * On O and later a foreground-service start is used; below O it is a plain startService. Any
     * exception is logged and startup continues.
     */
    private fun startAppMonitorServiceSafely() {
        try {
            val intent = Intent(this, AppMonitorService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                @Suppress("DEPRECATION")
                startService(intent)
            }
            Log.d("MainActivity", "AppMonitorService arrancado desde MainActivity")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error al arrancar AppMonitorService", e)
        }
    }

    /**
     * Configures the settings and user agent, installs the JS bridge and both clients, and then
     * starts the first load. The clients must be set before loadUrl so that the first page's
     * callbacks are received.
     */
    private fun setupWebView() {
        with(binding.webview) {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                useWideViewPort = true
                loadWithOverviewMode = true
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                mediaPlaybackRequiresUserGesture = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = true
                }

                // Captured before the assignment below overwrites it, so non-TV devices keep the
                // WebView's own user agent.
                val defaultUA = userAgentString
                userAgentString = when {
                    // Fire TV is tested first, so an Amazon device that also reports leanback gets
                    // the first string.
                    isFireTV() -> {
                        "Mozilla/5.0 (Linux; Android 7.1.2; AFTMM) " +
                            "AppleWebKit/537.36 (KHTML, like Gecko) " +
                            "Silk/70.5.2 Safari/537.36"
                    }
                    isAndroidTV() -> {
                        "Mozilla/5.0 (Linux; Android 10; Android TV) " +
                            "AppleWebKit/537.36 (KHTML, like Gecko) " +
                            "Chrome/121.0.0.0 Safari/537.36"
                    }
                    else -> defaultUA
                }
            }

            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()

            // The name "ZenvilioDownloader" must match the window.ZenvilioDownloader object that
            // the injected click hook calls in onPageFinished.
            addJavascriptInterface(ZenvilioDownloaderJSInterface(), "ZenvilioDownloader")

            webChromeClient = object : WebChromeClient() {
                // The splash stays visible for any progress below 100. The same lastProgress value
                // feeds the stall watchdog.
                override fun onProgressChanged(view: WebView?, progress: Int) {
                    lastProgress = progress
                    binding.progress.progress = progress
                    binding.splash.visibility = if (progress == 100) View.GONE else View.VISIBLE
                }
            }

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // With no URL in the request, the WebView handles navigation itself.
                    val uri = request?.url ?: return false
                    val scheme = uri.scheme ?: ""
                    val urlString = uri.toString()

                    // startsWith("http") covers both http and https. Any other scheme is handed to
                    // openExternal and the WebView does not navigate.
                    return if (!scheme.startsWith("http")) {
                        openExternal(urlString)
                        true
                    } else {
                        false
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // Aplicar el modo noche a la página
                    val js = """
                        (function() {
                            var body = document.body;
                            if (${if (darkMode) "true" else "false"}) {
                                body.classList.add('dark');
                            } else {
                                body.classList.remove('dark');
                            }
                        })();
                    """.trimIndent()
                    binding.webview.evaluateJavascript(js, null)

                    // The window flag stops a second listener being added if onPageFinished fires
                    // again for the same document. The capture-phase listener (true) runs before
                    // the page's own click handlers.
                    val downloaderJs = """
                (function() {
                    if (window.__zenvilioDownloaderInjected) return;
                    window.__zenvilioDownloaderInjected = true;
                    
                    document.addEventListener('click', function(e) {
                        var el = e.target;
                        if (!el) return;
                        var a = el.closest('a[data-zenvilio-download]');
                        if (!a) return;

                        e.preventDefault();
                        var href = a.href;
                        var fname = a.getAttribute('data-filename') || "";

                        if (window.ZenvilioDownloader && window.ZenvilioDownloader.download) {
                            window.ZenvilioDownloader.download(href, fname);
                        } else {
                            window.location.href = href;
                        }
                    }, true);
                })();
            """.trimIndent()

                    binding.webview.evaluateJavascript(downloaderJs, null)

                    checkForUpdate()
                }

                // Returning true reports the renderer crash as handled, so the app process is not
                // killed along with it. The destroyed WebView is replaced when recreate() builds a
                // new layout.
                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    // Renderer caído: destruir el WebView y recrear la Activity
                    Log.w("MainActivity", "WebView render process gone -> recreate()")
                    try { view?.destroy() } catch (_: Throwable) {}
                    if (!isFinishing && !isDestroyed) {
                        recreate()
                    }
                    return true
                }
            }

            // Downloads the WebView itself starts are routed to startDownload with the server's
            // content disposition and MIME type, but no suggested name.
            setDownloadListener { url, _, contentDisposition, mimetype, _ ->
                startDownload(url, contentDisposition, mimetype)
            }

            loadUrl(START_URL)
        }
    }

    /**
     * WebView calls bridge methods on a background thread, so the work is moved to the UI thread
     * before startActivity.
     */
    inner class ZenvilioDownloaderJSInterface {
        @JavascriptInterface
        fun download(url: String, fileName: String?) {
            runOnUiThread {
                startDownload(url, null, null, fileName)
            }
        }
    }

    /**
     * Returns -1L in every case; the download itself is handed to DownloadsActivity through intent
     * extras.
     */
    private fun startDownload(
        url: String,
        contentDisposition: String? = null,
        mimeType: String? = null,
        suggestedName: String? = null
    ): Long {
        // A name the page gives is kept to its last path segment, so the file stays in the
        // downloads folder; without one the name is guessed from the URL.
        val fileName = suggestedName?.substringAfterLast('/')?.takeIf { it.isNotBlank() && it != "." && it != ".." }
            ?: URLUtil.guessFileName(url, contentDisposition, mimeType)

        // The extras keys are the contract with DownloadsActivity; renaming any of them here
        // breaks the hand-off.
        val intent = Intent(this, DownloadsActivity::class.java).apply {
            putExtra("useInternalDownloader", true)
            putExtra("downloadUrl", url)
            putExtra("currentDownloadFileName", fileName)
        }
        startActivity(intent)

        return -1L
    }

    /**
     * Runs after each page finish. It reads the version and APK URL from an element on the main
     * site, joined as "version||url", and shows the dialog once if the version differs from
     * versionName.
     */
    private fun checkForUpdate() {
        if (updateDialogShown) return
        if (!isMainSiteUrl(binding.webview.url)) return
        val localVersion = getAppVersion()

        val js = """
        (function() {
            var el = document.getElementById('litritv-app-info');
            if (!el) return "";
            var v = el.getAttribute('data-litritv-version') || "";
            var u = el.getAttribute('data-litritv-apk-url') || "";
            return v + "||" + u;
        })();
    """.trimIndent()

        // evaluateJavascript returns a JSON-encoded value. An empty string arrives as "\"\"" and a
        // missing result as "null", and both are ignored.
        binding.webview.evaluateJavascript(js) { result ->
            if (result == null || result == "null" || result == "\"\"") return@evaluateJavascript
            // The page may have navigated away while the script ran, so the URL is checked again
            // inside the callback.
            if (!isMainSiteUrl(binding.webview.url)) return@evaluateJavascript
            try {
                val raw = result.trim('"')
                val parts = raw.split("||")
                if (parts.size < 2) return@evaluateJavascript

                val webVersion = parts[0]
                val apkUrl = parts[1]
                if (webVersion.isBlank() || apkUrl.isBlank()) return@evaluateJavascript
                // A plain string comparison: any difference, older or newer, opens the dialog. If
                // versionName is unreadable, local becomes "?" and never matches.
                if (webVersion == localVersion) return@evaluateJavascript
                // Checked again because several callbacks from quick page loads can be pending at
                // the same time.
                if (updateDialogShown) return@evaluateJavascript

                updateDialogShown = true
                showUpdateDialog(webVersion, apkUrl)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun isMainSiteUrl(url: String?): Boolean {
        if (url.isNullOrBlank() || mainHost == null) return false
        val uri = Uri.parse(url)
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(mainHost, ignoreCase = true)
    }

    /**
     * The positive button passes only the APK URL, so the file name comes from
     * URLUtil.guessFileName.
     */
    private fun showUpdateDialog(newVersion: String, apkUrl: String) {
        AlertDialog.Builder(
            this,
            android.R.style.Theme_DeviceDefault_Dialog_Alert
        )
            .setTitle("Nueva versión disponible")
            .setMessage("Hay una nueva versión de ZenvilioTV 2 ($newVersion). ¿Quieres actualizar ahora?")
            .setPositiveButton("Actualizar") { _, _ ->
                startDownload(apkUrl)
            }
            .setNegativeButton("Más tarde", null)
            .show()
    }

    /**
     * Falls back to "?" if the package lookup throws or versionName is null. The TIRAMISU branch
     * uses the flags-object overload that exists from that API level.
     */
    private fun getAppVersion(): String {
        return try {
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            pInfo.versionName ?: "?"
        } catch (e: Exception) {
            "?"
        }
    }

    /**
     * Sets up the title and click handlers for every menu entry, then the toggle labels. It runs
     * after setupWebView because some handlers act on the WebView.
     */
    private fun setupMenu() {
        val appVersion = getAppVersion()
        val textoBase = "Menú ZenvilioTV 2 "
        val textoVersion = "(Versión $appVersion)"
        val spannable = SpannableStringBuilder(textoBase + textoVersion)
        // Example: the base text is 18 characters long, so the 0.8 size span starts at index 18
        // and covers only the "(Versión …)" suffix.
        val start = textoBase.length
        val end = start + textoVersion.length
        spannable.setSpan(
            RelativeSizeSpan(0.8f),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.menuTitle.text = spannable

        binding.menuExit.setOnClickListener {
            finishAffinity()
            System.exit(0)
        }

        binding.menuDownloads.setOnClickListener {
            openDownloadsMenu()
        }

        // Clears the cache, including disk files, and the back history, then reloads the start
        // page.
        binding.menuClearCache.setOnClickListener {
            binding.webview.clearCache(true)
            binding.webview.clearHistory()
            binding.webview.loadUrl(START_URL)
            hideMenu()
        }

        binding.menuToggleCursor.setOnClickListener {
            if (cursorMode) exitCursorMode() else enterCursorMode()
            updateCursorText()
            hideMenu()
        }

        // Cycles 0, 1, 2, 0. The menu stays open so the user can keep pressing, and the new speed
        // is not saved.
        binding.menuSpeed.setOnClickListener {
            cursorSpeedMode = (cursorSpeedMode + 1) % 3
            updateCursorSpeed()
            updateMenuSpeedText()
        }

        // Saved to prefs and applied at once to the native views and the current page.
        // onPageFinished only covers pages loaded later.
        binding.menuDarkMode.setOnClickListener {
            darkMode = !darkMode
            prefs.edit().putBoolean("dark_mode", darkMode).apply()
            applyDarkMode()
            updateDarkModeText()

            val js = """
                (function() {
                    var body = document.body;
                    if (${if (darkMode) "true" else "false"}) {
                        body.classList.add('dark');
                    } else {
                        body.classList.remove('dark');
                    }
                })();
            """.trimIndent()
            binding.webview.evaluateJavascript(js, null)

            hideMenu()
        }

        // Mantenimiento
        binding.menuMaintenanceInfo.setOnClickListener {
            hideMenu()
            startActivity(Intent(this, SystemInfoActivity::class.java))
        }

        binding.menuMaintenanceSpeedTest.setOnClickListener {
            hideMenu()
            startActivity(Intent(this, SpeedTestActivity::class.java))
        }

        binding.menuMaintenanceApps.setOnClickListener {
            hideMenu()
            startActivity(Intent(this, AppManagerActivity::class.java))
        }

        binding.menuButton.setOnClickListener {
            toggleMenu()
        }

        // Sets the initial labels from the state loaded in onCreate.
        updateMenuSpeedText()
        updateDarkModeText()
        updateCursorText()
    }

    private fun toggleMenu() {
        if (menuVisible) hideMenu() else showMenu()
    }

    /**
     * Moves focus to the exit button so that D-pad navigation starts inside the panel.
     */
    private fun showMenu() {
        menuVisible = true
        binding.menuPanel.visibility = View.VISIBLE
        binding.menuExit.requestFocus()
    }

    private fun hideMenu() {
        menuVisible = false
        binding.menuPanel.visibility = View.GONE
    }

    /**
     * Any value other than 0 or 2 shows as Normal, matching the else branch in updateCursorSpeed.
     */
    private fun updateMenuSpeedText() {
        val label = when (cursorSpeedMode) {
            0 -> "Velocidad cursor: Lento"
            2 -> "Velocidad cursor: Rápido"
            else -> "Velocidad cursor: Normal"
        }
        binding.menuSpeed.text = label
    }

    private fun updateDarkModeText() {
        val txt = if (darkMode) "Modo noche: Desactivar" else "Modo noche: Activar"
        binding.menuDarkMode.text = txt
    }

    private fun updateCursorText() {
        val txt = if (cursorMode) "Modo cursor: Desactivar" else "Modo cursor: Activar"
        binding.menuToggleCursor.text = txt
    }

    private fun openDownloadsMenu() {
        hideMenu()
        startActivity(Intent(this, DownloadsActivity::class.java))
    }

    // Recuerda qué app externa se acaba de lanzar
    private fun setPendingLaunchForPackage(pkg: String) {
        try {
            val p = getSharedPreferences(APP_MANAGER_PREFS, MODE_PRIVATE)
            p.edit()
                .putString(KEY_PENDING_LAUNCH_PKG, pkg)
                .putLong(KEY_PENDING_LAUNCH_UNTIL, SystemClock.elapsedRealtime() + LAUNCH_GRACE_MS)
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * Only colours the native splash, menu, button and hint. Force-dark is always turned off, so
     * the page's look depends only on the 'dark' class the scripts toggle.
     */
    private fun applyDarkMode() {
        if (darkMode) {
            binding.splash.setBackgroundColor(0xFF000000.toInt())
            binding.menuPanel.setBackgroundColor(0xEE000000.toInt())
            binding.menuButton.setBackgroundColor(0x99000000.toInt())
            binding.cursorHint.setBackgroundColor(0xCC000000.toInt())
        } else {
            binding.splash.setBackgroundResource(R.color.zenvilio_blue)
            binding.menuPanel.setBackgroundColor(0xCC000000.toInt())
            binding.menuButton.setBackgroundColor(0x66000000.toInt())
            binding.cursorHint.setBackgroundColor(0x80000000.toInt())
        }

        val webSettings = binding.webview.settings
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(
                webSettings,
                WebSettingsCompat.FORCE_DARK_OFF
            )
        }
    }

    /**
     * The target app is resolved first so that its package can be recorded as a pending launch. If
     * nothing resolves, nothing is recorded, and the ActivityNotFoundException from startActivity
     * is caught silently.
     */
    private fun openExternal(url: String) {
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Antes de lanzar, resolvemos qué app recibirá el intent
            val ri = intent.resolveActivity(packageManager)
            if (ri != null) {
                val pkg = ri.packageName
                if (!pkg.isNullOrBlank()) {
                    setPendingLaunchForPackage(pkg)
                    Log.d("MainActivity", "openExternal -> pendingLaunch para $pkg ($url)")
                }
            }

            startActivity(intent)
        } catch (_: Exception) {
        }
    }

    /**
     * True when the manufacturer is Amazon or the Fire TV system feature is present; this decides
     * the user agent and the notification-listener checks.
     */
    private fun isFireTV(): Boolean =
        Build.MANUFACTURER.equals("Amazon", ignoreCase = true) ||
            packageManager.hasSystemFeature("amazon.hardware.fire_tv")

    private fun isAndroidTV(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)

    /**
     * Example at density 1.5: slow 12 px, normal 24 px, fast 42 px per D-pad press.
     */
    private fun updateCursorSpeed() {
        cursorStepPx = when (cursorSpeedMode) {
            0 -> screenDensity * 8f
            2 -> screenDensity * 28f
            else -> screenDensity * 16f
        }
    }

    /**
     * Posted so that it runs after layout. Example: a 1920x1080 WebView with a 40x40 cursor gives
     * max 1880x1040 and starts the cursor at 940,520. If any size is still 0, nothing changes.
     */
    private fun setupCursorBoundsWhenReady() {
        binding.webview.post {
            val w = binding.webview.width.toFloat()
            val h = binding.webview.height.toFloat()
            val cw = binding.cursorView.width.toFloat()
            val ch = binding.cursorView.height.toFloat()

            if (w > 0f && h > 0f && cw > 0f && ch > 0f) {
                maxCursorX = w - cw
                maxCursorY = h - ch
                cursorX = maxCursorX / 2f
                cursorY = maxCursorY / 2f
                updateCursorPosition(immediate = true)
            }
        }
    }

    /**
     * The WebView is made non-focusable so that D-pad keys reach the cursor view's listener. The
     * script blurs the focused page element and adds the 'cursor-mode' class.
     */
    private fun enterCursorMode() {
        cursorMode = true
        prefs.edit().putBoolean("cursor_mode", true).apply()

        binding.cursorView.visibility = View.VISIBLE
        showCursorHint()

        binding.webview.apply {
            isFocusable = false
            isFocusableInTouchMode = false
            clearFocus()
        }

        val js = """
        (function(){
          document.body.classList.add('cursor-mode');
          if (document.activeElement) document.activeElement.blur();
        })();
        """.trimIndent()
        binding.webview.evaluateJavascript(js, null)

        binding.cursorView.requestFocus()
        // Measures again if the earlier attempt ran before layout and left a bound at 0.
        if (maxCursorX == 0f || maxCursorY == 0f) setupCursorBoundsWhenReady()
    }

    private fun exitCursorMode() {
        cursorMode = false
        prefs.edit().putBoolean("cursor_mode", false).apply()

        binding.cursorView.visibility = View.GONE
        binding.cursorHint.visibility = View.GONE
        // Cancels a pending hint hide so that a stale runnable does not act after the mode
        // changes.
        binding.cursorHint.removeCallbacks(hideCursorHintRunnable)

        val js = """
        (function(){
          document.body.classList.remove('cursor-mode');
        })();
        """.trimIndent()
        binding.webview.evaluateJavascript(js, null)

        binding.webview.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
    }

    /**
     * Clamps first, so callers may push the cursor past the edges. immediate moves the view at
     * once; otherwise a 70 ms animation follows.
     */
    private fun updateCursorPosition(immediate: Boolean = false) {
        cursorX = cursorX.coerceIn(0f, maxCursorX)
        cursorY = cursorY.coerceIn(0f, maxCursorY)
        if (immediate) {
            binding.cursorView.x = cursorX
            binding.cursorView.y = cursorY
        } else {
            binding.cursorView.animate()
                .x(cursorX)
                .y(cursorY)
                .setDuration(70)
                .start()
        }
    }

    private fun moveCursor(dx: Float, dy: Float) {
        cursorX += dx
        cursorY += dy
        updateCursorPosition()
        autoScrollIfNeeded()
    }

    /**
     * Scrolls the WebView when the cursor is within 80 dp of its top or bottom edge. Example at
     * density 2: margin 160 px, step 80 px; with a height of 1080, any cursorY above 920 scrolls
     * down 80 px.
     */
    private fun autoScrollIfNeeded() {
        val web = binding.webview
        val height = web.height.toFloat()
        if (height <= 0f) return

        val margin = 80f * screenDensity
        val scrollStep = 40f * screenDensity

        if (cursorY > height - margin) {
            web.scrollBy(0, scrollStep.toInt())
        } else if (cursorY < margin) {
            web.scrollBy(0, -scrollStep.toInt())
        }
    }

    /**
     * Taps the centre of the cursor, treating cursorX and cursorY as WebView coordinates. The down
     * and up events share a down time, with the up 50 ms later, and both are recycled after
     * dispatch.
     */
    private fun performCursorClick() {
        val web = binding.webview
        val x = cursorX + binding.cursorView.width / 2f
        val y = cursorY + binding.cursorView.height / 2f
        val downTime = SystemClock.uptimeMillis()

        val down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0)
        val up = MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0)

        web.dispatchTouchEvent(down)
        web.dispatchTouchEvent(up)

        down.recycle()
        up.recycle()
    }

    private fun showCursorHint() {
        binding.cursorHint.text = "Modo cursor activo"
        binding.cursorHint.visibility = View.VISIBLE
        binding.cursorHint.removeCallbacks(hideCursorHintRunnable)
        // Removing the callback first restarts the 2-second timer if the hint is shown again
        // before it hides.
        binding.cursorHint.postDelayed(hideCursorHintRunnable, 2000)
    }

    /**
     * While the menu is open, BACK and MENU close it and other keys pass through. While it is
     * closed, MENU opens it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (menuVisible) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_MENU -> {
                    hideMenu()
                    return true
                }
            }
            return super.onKeyDown(keyCode, event)
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Checks in order: close the open menu, go back in page history, then the two-step exit. Exit
     * is reached only when a BACK arrives with the menu hidden, no history, and within
     * BACK_PRESS_INTERVAL of the last recorded press.
     */
    override fun onBackPressed() {
        if (menuVisible) {
            hideMenu()
            return
        }

        // Si el WebView puede volver atrás, volvemos a la página anterior
        if (binding.webview.canGoBack()) {
            binding.webview.goBack()
            return
        }

        // Sin historial: protección de doble BACK => menú + salir
        val now = System.currentTimeMillis()
        if (now - backPressedTime > BACK_PRESS_INTERVAL) {
            backPressedTime = now
            showMenu()
            Toast.makeText(this, "Pulsa otra vez ATRÁS para salir", Toast.LENGTH_SHORT).show()
            return
        }

        // Segundo BACK rápido: salimos limpiando historial y caché
        binding.webview.clearHistory()
        binding.webview.clearCache(true)
        binding.webview.loadUrl("about:blank")
        super.onBackPressed()
    }

    override fun onDestroy() {
        try {
            // The hint callback is removed before the WebView is destroyed. Each step catches its
            // own errors so that super.onDestroy always runs.
            binding.cursorHint.removeCallbacks(hideCursorHintRunnable)
        } catch (_: Throwable) {}
        try {
            binding.webview.destroy()
        } catch (_: Throwable) {}
        super.onDestroy()
    }

    // -----------------------------
    // Permiso de Acceso al Uso (Usage Access) — FIRE TV / ANDROID TV
    // -----------------------------
    private fun ensureUsageAccessPermissionOnce() {
        // Returns at once when access is already granted. Otherwise it shows the toast and opens
        // settings only once, marked by KEY_ASKED_USAGE_ACCESS_ONCE; later launches just log.
        val hasAccess = AppStateDetector.hasUsageAccess(this)
        if (hasAccess) {
            Log.d("MainActivity", "Acceso al uso concedido")
            return
        }

        val once = prefs.getBoolean(KEY_ASKED_USAGE_ACCESS_ONCE, false)
        if (!once) {
            prefs.edit().putBoolean(KEY_ASKED_USAGE_ACCESS_ONCE, true).apply()
            Toast.makeText(
                this,
                "Activa el permiso de \"Acceso al uso\" para mejorar la detección de apps.",
                Toast.LENGTH_LONG
            ).show()

            try {
                val i = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(i)
            } catch (e: Exception) {
                Log.e("MainActivity", "No se pudo abrir ajustes de acceso al uso", e)
            }
        } else {
            Log.d("MainActivity", "Acceso al uso NO concedido (ya se pidió antes)")
        }
    }
}
