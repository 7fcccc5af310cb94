/*
 * Lists launchable user apps on a TV device, shows each as open, closed or protected, and lets the
 * user open an app, toggle its protection, or close it through the system app-details screen,
 * where the user presses force stop. Before leaving for that screen, a pending-close package is
 * saved in SharedPreferences. onResume then checks the result with a short polling burst, followed
 * by a verify window that flips the row back to open if the app shows life again. Mass close walks
 * the open, unprotected apps through that same screen one at a time, advancing on each return and
 * counting confirmed closes in a progress bar. On Fire devices, FireGhostBridge stopped-flag and
 * process-scan signals take precedence over AppStateDetector's generic probes.
 */
package tv.zenvilio.litritv2

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.zenvilio.litritv2.firelab.FireGhostBridge
import tv.zenvilio.litritv2.firelab.FireProcOneShot
import tv.zenvilio.litritv2.firelab.FireShellOneShot
import tv.zenvilio.litritv2.monitor.AppMonitorService
import tv.zenvilio.litritv2.monitor.AppOpenLog
import tv.zenvilio.litritv2.monitor.AppRunState
import tv.zenvilio.litritv2.monitor.AppStateDetector

/**
 * The activity owns the app list, the pending-close flags in prefs and the mass-close cursor;
 * nearly every flow ends in onResume, which reads those flags after the user returns from system
 * settings.
 */
class AppManagerActivity : AppCompatActivity() {

    /**
     * isOpen and isProtected are changed in place by refresh, toggle and mass-close code, and the
     * adapter reads the same instances, so any change needs a notify call to appear on screen.
     */
    data class AppItem(
        val appName: String,
        val packageName: String,
        val icon: Drawable,
        var isOpen: Boolean,
        var isProtected: Boolean
    )

    private lateinit var rvAppList: RecyclerView
    private lateinit var btnCloseAll: Button
    private lateinit var btnClose: Button
    private lateinit var prefs: SharedPreferences
    private lateinit var adapter: AppManagerAdapter

    /**
     * This same list instance is handed to the adapter; loadApps clears and refills it instead of
     * replacing it, so the adapter always sees the current contents.
     */
    private val apps = mutableListOf<AppItem>()

    // progress UI
    private lateinit var progressContainer: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgressCount: TextView

    // mass close
    private var massCloseMode = false
    /**
     * Snapshot of the apps that were open and unprotected when mass close started; its size is the
     * progress bar's maximum and the denominator of the counter text.
     */
    private val massCloseList = mutableListOf<AppItem>()
    /**
     * Index of the app being handled in mass close; it advances after each return from the system
     * screen, or while skipping entries that are no longer open or have become protected.
     */
    private var massCloseIndex = 0
    /**
     * Package that mass close sent to the system screen in the current step, or null between steps
     * and outside mass close.
     */
    private var massCloseCurrentPackage: String? = null
    /**
     * Number of closes confirmed during this mass close; verify handling can take one back for a
     * package listed in massVerifyCounted.
     */
    private var massCloseClosedCount = 0

    // pending close persistence
    private val KEY_PENDING_CLOSE_PKG = "pendingClosePackage"
    private val KEY_PENDING_CLOSE_AT = "pendingCloseStartedAt"

    // pending launch grace
    private val KEY_PENDING_LAUNCH_PKG = "pendingLaunchPackage"
    private val KEY_PENDING_LAUNCH_UNTIL = "pendingLaunchUntil"
    /**
     * Grace length added to elapsedRealtime when a launch is recorded; for example, a launch at
     * 100000 ms stores 108000.
     */
    private val LAUNCH_GRACE_MS = 8000L

    // pending close verification window
    private val KEY_PENDING_CLOSE_VERIFY_PKG = "pendingCloseVerifyPackage"
    private val KEY_PENDING_CLOSE_VERIFY_UNTIL = "pendingCloseVerifyUntil"
    /**
     * Length of the verify window; a close confirmed at 200000 ms stores an end of 205000, and
     * until then only fresh signs of life change the row.
     */
    private val CLOSE_VERIFY_WINDOW_MS = 5_000L

    // cache fingerprint
    private var lastPackagesFingerprint = 0

    // ----------------------------
    // contadores para evitar doble decremento
    // ----------------------------
    private val massVerifyCounted = mutableSetOf<String>()

    // apps del sistema permitidas (se ven)
    private val alwaysAllowPackages = setOf(
        "com.amazon.firebat",
        "com.amazon.amazonvideo.livingroom",
        "com.amazon.avod.thirdpartyclient",
        "com.amazon.minitv.android.app",
        "com.amazon.bueller.music",
        "com.amazon.music.tv",
        "com.amazon.bueller.photos"
    )

    // ----------------------------
    // FIRE HELPERS
    // ----------------------------

    private fun isFire(): Boolean = FireProcOneShot.isFireDevice()

    /**
     * A flag that merges several refresh requests into one pending UI-thread run; Volatile so that
     * a write from one thread, such as a scan callback, is seen by the others.
     */
    @Volatile
    private var fireUiRefreshQueued = false

    /**
     * Posts at most one refresh at a time. The flag is cleared at the start of the posted run, so
     * a request that arrives during a refresh queues another one rather than being lost.
     */
    private fun requestFireUiRefreshOnce() {
        if (fireUiRefreshQueued) return
        fireUiRefreshQueued = true
        try {
            runOnUiThread {
                fireUiRefreshQueued = false
                try {
                    // The posted block can run after the activity is finishing or destroyed; in
                    // that case it does nothing instead of touching the adapter.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    refreshAppStates()
                    adapter.notifyDataSetChanged()
                } catch (t: Throwable) {
                }
            }
        } catch (t: Throwable) {
            // If posting fails, the flag is reset so later requests are not ignored forever.
            fireUiRefreshQueued = false
        }
    }

    /**
     * Does nothing off Fire devices. On Fire, it asks the bridge to record a weak alive mark for
     * every listed app that is not stopped, tagging the marks with the given reason.
     */
    private fun fireIngestNotStoppedSignals(reason: String) {
        if (!isFire()) return
        try {
            // Esto alimenta Ghost de forma débil SOLO si NO está stopped
            for (a in apps) {
                // Blank package names are skipped before they reach the bridge.
                if (a.packageName.isBlank()) continue
                FireGhostBridge.markAliveIfNotStopped(applicationContext, a.packageName, reason)
            }
        } catch (t: Throwable) {
        }
    }

    // ----------------------------
    // LIFE CYCLE
    // ----------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_manager)

        // Runs before the views are set up; any exception is swallowed, so the screen still opens
        // if the service cannot start.
        startMonitorServiceSafely()

        // Must be assigned before loadApps, getProtectedPackages or any pending-flag helper runs,
        // since all of them read prefs.
        prefs = getSharedPreferences("app_manager_prefs", Context.MODE_PRIVATE)

        rvAppList = findViewById(R.id.rvAppList)
        btnCloseAll = findViewById(R.id.btnCloseAll)
        btnClose = findViewById(R.id.btnClose)

        progressContainer = findViewById(R.id.progressContainer)
        progressBar = findViewById(R.id.progressBar)
        tvProgressCount = findViewById(R.id.tvProgressCount)

        btnCloseAll.visibility = View.VISIBLE
        btnCloseAll.setBackgroundResource(R.drawable.bg_button_gray)
        btnCloseAll.isFocusable = true
        btnCloseAll.isFocusableInTouchMode = true
        // Close-all starts the sequential mass close; the progress bar stays hidden until there is
        // something to close.
        btnCloseAll.setOnClickListener { startMassClose() }

        btnClose.setBackgroundResource(R.drawable.bg_button_gray)
        btnClose.isFocusable = true
        btnClose.isFocusableInTouchMode = true
        btnClose.setOnClickListener { finish() }

        rvAppList.layoutManager = LinearLayoutManager(this)
        rvAppList.isFocusable = true
        rvAppList.isFocusableInTouchMode = true

        // Created before loadApps because loadApps ends in updateList, which uses this lateinit
        // adapter.
        adapter = AppManagerAdapter(
            activity = this,
            apps = apps,
            onToggleProtected = { item -> toggleProtected(item) },
            onAppClicked = { item -> showAppOptionsDialog(item) }
        )
        rvAppList.adapter = adapter
        rvAppList.requestFocus()

        // D-pad up from the close button returns focus to the list. Only ACTION_DOWN is handled,
        // so each press moves focus once and not again on key release.
        btnClose.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                rvAppList.requestFocus()
                return@setOnKeyListener true
            }
            false
        }

        // Only shows a hint; the screen still works without usage access, but state detection has
        // fewer signals.
        if (!AppStateDetector.hasUsageAccess(this)) {
            Toast.makeText(
                this,
                "Si activas el acceso al uso, la detección de apps abiertas será más precisa.",
                Toast.LENGTH_LONG
            ).show()
        }

        // Builds the list; updateProgressUi then hides the progress area, because massCloseMode is
        // false at creation.
        loadApps()
        updateProgressUi()

        // sembrar Ghost SOLO si NO está stopped
        fireIngestNotStoppedSignals("OPEN_APP_MANAGER_STOPPED_FLAG_INIT")

        // FIRE: ingestas one-shot
        if (isFire()) {
            // proc one-shot (cheap)
            try {
                // Cheap process scan; its callback requests one coalesced UI refresh so that newly
                // marked apps can show as open.
                FireProcOneShot.scanAndIngestToGhostWeak(applicationContext, reason = "OPEN_APP_MANAGER_PROC_ONESHOT") {
                    requestFireUiRefreshOnce()
                }
            } catch (t: Throwable) {
            }

            // ps one-shot async (pesado) -> lo mandamos directo a Ghost como vivo débil
            try {
                // Heavier asynchronous scan. Each non-blank package it reports is marked weakly
                // alive, and then a single coalesced refresh is requested, whether or not the
                // marking threw.
                FireShellOneShot.scanAsync { pkgs ->
                    try {
                        for (p in pkgs) {
                            if (p.isNullOrBlank()) continue
                            FireGhostBridge.markAliveWeak(applicationContext, p, reason = "PS_ONE_SHOT")
                        }
                    } catch (t: Throwable) {
                    }
                    requestFireUiRefreshOnce()
                }
            } catch (t: Throwable) {
            }
        }

        // Taken last, so the first onResume finds an unchanged fingerprint and does not rebuild
        // the list just built here.
        lastPackagesFingerprint = computePackagesFingerprint()
    }

    private fun startMonitorServiceSafely() {
        try {
            val i = Intent(this, AppMonitorService::class.java)
            // From API 26 the service is started as a foreground service; older versions use a
            // plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i)
            else startService(i)
        } catch (_: Exception) {
        }
    }

    /**
     * Order matters here. During mass close, the return from the system screen is handled alone
     * and the single-close flags are skipped. Otherwise the verify window is checked before the
     * burst, so a window the burst opens in this same resume is first evaluated on a later resume.
     * The state refresh runs last so its overrides see the current flags.
     */
    override fun onResume() {
        super.onResume()

        if (massCloseMode) {
            handleReturnFromSystemDetailsMassClose()
            refreshAppStates()
            maybeReloadAppsIfPackagesChanged()
            return
        }

        handlePendingCloseVerifyIfAny()
        handlePendingCloseBurstIfAny()
        refreshAppStates()
        maybeReloadAppsIfPackagesChanged()
    }

    /**
     * Rebuilds the list only when the installed package set changed, and first drops pending flags
     * for packages that are no longer installed so nothing waits on a missing app.
     */
    private fun maybeReloadAppsIfPackagesChanged() {
        val fp = computePackagesFingerprint()
        if (fp == lastPackagesFingerprint) return

        val pendingPkg = getPendingClosePkg()
        if (!pendingPkg.isNullOrBlank() && !isPackageInstalled(pendingPkg)) {
            clearPendingClose()
        }

        val verifyPkg = getPendingCloseVerifyPkg()
        if (!verifyPkg.isNullOrBlank() && !isPackageInstalled(verifyPkg)) {
            clearPendingCloseVerify()
            massVerifyCounted.remove(verifyPkg)
        }

        loadApps()
        refreshAppStates()
        updateProgressUi()

        // al recargar, refresca vivo débil SOLO si NO stopped
        fireIngestNotStoppedSignals("PACKAGES_CHANGED_STOPPED_FLAG")

        // Stored only after the reload, so a failure inside it leaves the old value and the next
        // resume tries again.
        lastPackagesFingerprint = fp
    }

    /**
     * getApplicationInfo throws for unknown packages; any exception is treated as not installed.
     */
    private fun isPackageInstalled(pkg: String): Boolean {
        return try {
            packageManager.getApplicationInfo(pkg, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Sorting makes the hash independent of query order, so the same installed set gives the same
     * Int. If the query fails, it returns uptime truncated to Int, which will almost always differ
     * from the stored value and force a reload.
     */
    private fun computePackagesFingerprint(): Int {
        return try {
            val apps = packageManager.getInstalledApplications(0)
            val pkgs = apps.asSequence().map { it.packageName }.sorted().toList()
            pkgs.hashCode()
        } catch (_: Exception) {
            SystemClock.elapsedRealtime().toInt()
        }
    }

    // ----------------------------
    // OPCIONES DE APP
    // ----------------------------

    private fun showAppOptionsDialog(app: AppItem) {
        // Label and action pairs, shown in this order; Cancelar has an empty action, so tapping it
        // only dismisses.
        val opciones = mutableListOf<Pair<String, () -> Unit>>()

        opciones.add("Abrir" to { launchAppFromZenvilio(app.packageName) })

        val textoProteccion =
            if (app.isProtected) "Quitar protección (candado abierto)"
            else "Proteger (candado cerrado)"
        opciones.add(textoProteccion to { toggleProtected(app) })

        // Saves the pending close and clears any old verify window before leaving, so the next
        // onResume runs the burst check for this package.
        opciones.add("Cerrar (en la pantalla del sistema pulsa Forzar detención)" to {
            setPendingClose(app.packageName)
            clearPendingCloseVerify()
            openAppDetails(app.packageName)
        })

        opciones.add("Cancelar" to { })

        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_app_options, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvDialogTitle)
        val optionsContainer = dialogView.findViewById<LinearLayout>(R.id.optionsContainer)

        tvTitle.text = app.appName

        val dialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(true).create()

        // Each option is inflated into the container; a tap dismisses the dialog first and then
        // runs the action.
        for ((texto, accion) in opciones) {
            val optionView = inflater.inflate(
                R.layout.item_dialog_option,
                optionsContainer,
                false
            ) as TextView

            optionView.text = texto
            optionView.setOnClickListener {
                dialog.dismiss()
                accion()
            }
            optionsContainer.addView(optionView)
        }

        dialog.show()
    }

    /**
     * Opens the system details page for the package using a package: URI; NEW_TASK is added to the
     * intent before starting it. Any failure shows a toast.
     */
    private fun openAppDetails(packageName: String) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(this, "No se pueden abrir los detalles de la app.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setPendingLaunch(pkg: String) {
        prefs.edit()
            .putString(KEY_PENDING_LAUNCH_PKG, pkg)
            .putLong(KEY_PENDING_LAUNCH_UNTIL, SystemClock.elapsedRealtime() + LAUNCH_GRACE_MS)
            .apply()
    }

    /**
     * Tries the normal launcher intent first, then the leanback one. The pending launch is
     * recorded only once an intent exists, just before starting it.
     */
    private fun launchAppFromZenvilio(packageName: String) {
        try {
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                ?: packageManager.getLeanbackLaunchIntentForPackage(packageName)
            if (launchIntent == null) {
                Toast.makeText(this, "No se puede abrir esta app.", Toast.LENGTH_SHORT).show()
                return
            }
            setPendingLaunch(packageName)
            startActivity(launchIntent)
        } catch (_: Exception) {
            Toast.makeText(this, "No se puede abrir esta app.", Toast.LENGTH_SHORT).show()
        }
    }

    // ----------------------------
    // PENDING FLAGS
    // ----------------------------

    private fun setPendingClose(pkg: String) {
        // Times use elapsedRealtime, which counts from boot and does not jump when the wall clock
        // changes; apply writes asynchronously.
        prefs.edit()
            .putString(KEY_PENDING_CLOSE_PKG, pkg)
            .putLong(KEY_PENDING_CLOSE_AT, SystemClock.elapsedRealtime())
            .apply()
    }

    private fun clearPendingClose() {
        prefs.edit()
            .remove(KEY_PENDING_CLOSE_PKG)
            .remove(KEY_PENDING_CLOSE_AT)
            .apply()
    }

    private fun getPendingClosePkg(): String? =
        prefs.getString(KEY_PENDING_CLOSE_PKG, null)

    private fun setPendingCloseVerify(pkg: String) {
        // The window end is now plus CLOSE_VERIFY_WINDOW_MS, and the package is stored alongside
        // it so refreshAppStates can match rows.
        prefs.edit()
            .putString(KEY_PENDING_CLOSE_VERIFY_PKG, pkg)
            .putLong(KEY_PENDING_CLOSE_VERIFY_UNTIL, SystemClock.elapsedRealtime() + CLOSE_VERIFY_WINDOW_MS)
            .apply()
    }

    private fun clearPendingCloseVerify() {
        prefs.edit()
            .remove(KEY_PENDING_CLOSE_VERIFY_PKG)
            .remove(KEY_PENDING_CLOSE_VERIFY_UNTIL)
            .apply()
    }

    private fun getPendingCloseVerifyPkg(): String? =
        prefs.getString(KEY_PENDING_CLOSE_VERIFY_PKG, null)

    /**
     * 0 means no window was stored; callers treat 0 as being outside any window.
     */
    private fun getPendingCloseVerifyUntil(): Long =
        prefs.getLong(KEY_PENDING_CLOSE_VERIFY_UNTIL, 0L)

    /**
     * Checks run in a fixed order. First, on Fire, an explicit not-stopped answer means open.
     * Next, any strong life or a foreground event after a user close means open. While the window
     * is still running and neither appears, nothing changes. Once the window has expired, a final
     * burst decides closed or open. Every outcome except waiting clears the verify flags.
     */
    private fun handlePendingCloseVerifyIfAny() {
        val pkg = getPendingCloseVerifyPkg() ?: return
        val until = getPendingCloseVerifyUntil()
        val now = SystemClock.elapsedRealtime()

        // FIRE primero: si explícitamente NO está stopped => abierta, seguro.
        if (isFire()) {
            // The result is nullable: null means the bridge could not tell, and execution falls
            // through to the generic checks.
            val stopped = FireGhostBridge.isPackageStopped(applicationContext, pkg)
            if (stopped == false) {
                AppOpenLog.markOpen(this, pkg)
                updateItemOpenState(pkg, true)
                clearPendingCloseVerify()
                return
            }
        }

        // Si aparece señal fuerte de vida => cancelamos modo cerrado YA.
        val det = AppStateDetector.detectState(this, pkg)
        val ghostClosedAt = det.ghosts.ghostUserClosed
        // True only when a user-close mark exists and a later foreground event was seen; for
        // example, closed at 1000 and foreground at 1200 gives true, while a missing mark (0)
        // always gives false.
        val fgAfterClosed = ghostClosedAt != 0L && det.lastForegroundEventTs > ghostClosedAt
        val aliveNow = det.isInRunningProcesses || det.hasRunningService || det.isInRecentTasks || fgAfterClosed

        if (aliveNow) {
            // Si estaba contado como cerrado por massClose, revertimos 1 una vez
            if (massVerifyCounted.remove(pkg)) {
                if (massCloseClosedCount > 0) massCloseClosedCount--
                updateProgressUi()
            }

            AppOpenLog.markOpen(this, pkg)
            updateItemOpenState(pkg, true)
            clearPendingCloseVerify()
            return
        }

        // Mientras siga en ventana VERIFY y NO aparezca vida: no hacemos nada (no congelar)
        if (until != 0L && now <= until) return

        // Ventana terminó y sigue sin vida -> cerramos
        val confirmedClosed = burstConfirmClosedStrongOnly(pkg)
        if (confirmedClosed) {
            AppOpenLog.markClosed(this, pkg)
            updateItemOpenState(pkg, false)
        } else {
            // Si volvió a sonar como abierto justo al final, revertir conteo si existía
            if (massVerifyCounted.remove(pkg)) {
                if (massCloseClosedCount > 0) massCloseClosedCount--
                updateProgressUi()
            }
            AppOpenLog.markOpen(this, pkg)
            updateItemOpenState(pkg, true)
        }

        clearPendingCloseVerify()
    }

    // ----------------------------
    // PENDING CLOSE -> VERIFY START
    // ----------------------------

    private fun handlePendingCloseBurstIfAny() {
        // Runs once per pending close: it confirms or rejects the close and then always clears the
        // pending flag.
        val pkg = getPendingClosePkg() ?: return

        // Leaves the package that mass close is currently handling to
        // handleReturnFromSystemDetailsMassClose.
        if (massCloseMode && massCloseCurrentPackage == pkg) return

        // Confirma rápido si quedó cerrada tras volver de la pantalla del sistema.
        val confirmedClosedFast = burstConfirmClosedStrongOnly(pkg)

        // A confirmed close is shown as closed but not yet logged; the verify window that starts
        // here can still turn it back to open if the app shows life.
        if (confirmedClosedFast) {
            setPendingCloseVerify(pkg)
            updateItemOpenState(pkg, false)
        } else {
            AppOpenLog.markOpen(this, pkg)
            updateItemOpenState(pkg, true)
            clearPendingCloseVerify()
        }

        clearPendingClose()
    }

    /**
     * On Fire, a definite stopped answer decides the result at once, and null falls through to
     * polling. Polling checks every 250 ms for 1500 ms, which is about six checks. Any process,
     * service or recent-task hit returns false, and true means no check saw life. The loop sleeps
     * on the caller's thread, so onResume waits up to about 1.5 s plus detection time.
     */
    private fun burstConfirmClosedStrongOnly(pkg: String): Boolean {
        // FIRE primero: si explícitamente está stopped, confirmado cerrado sin micro-bursts.
        if (isFire()) {
            val stopped = FireGhostBridge.isPackageStopped(applicationContext, pkg)
            if (stopped == true) return true
            if (stopped == false) return false
        }

        val burstMs = 1500L
        val stepMs = 250L
        val start = SystemClock.elapsedRealtime()

        while (SystemClock.elapsedRealtime() - start < burstMs) {
            val det = AppStateDetector.detectState(this, pkg)
            val strongAlive =
                det.isInRunningProcesses ||
                        det.hasRunningService ||
                        det.isInRecentTasks

            if (strongAlive) return false

            // An interrupted sleep is swallowed; the loop continues until the elapsed time passes
            // 1500 ms.
            try { Thread.sleep(stepMs) } catch (_: Exception) { }
        }
        return true
    }

    /**
     * Does nothing if the package is not in the list; the row is notified even if the value did
     * not change.
     */
    private fun updateItemOpenState(pkg: String, isOpen: Boolean) {
        val item = apps.firstOrNull { it.packageName == pkg } ?: return
        val idx = apps.indexOf(item)
        if (item.isOpen != isOpen) {
            item.isOpen = isOpen
        }
        if (idx >= 0) adapter.notifyItemChanged(idx)
    }

    // ----------------------------
    // CARGA DE APPS (launcher + leanback label) SIN DUPES
    // ----------------------------

    private fun loadApps() {
        // Merges LAUNCHER and LEANBACK_LAUNCHER activities. distinctBy keeps the first occurrence,
        // so when a package appears in both lists, the launcher entry's label and icon are the
        // ones used.
        apps.clear()

        val pm = packageManager
        val protectedPackages = getProtectedPackages()

        val launcherIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val leanbackIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        }

        val launcherList = pm.queryIntentActivities(launcherIntent, 0)
        val leanbackList = pm.queryIntentActivities(leanbackIntent, 0)

        val merged = (launcherList + leanbackList).distinctBy { it.activityInfo.packageName }

        for (app in merged) {
            val pkg = app.activityInfo.packageName
            val ai = app.activityInfo.applicationInfo

            if (shouldSkip(pkg, ai)) continue

            // Falls back to the package name when no label is available.
            val label = app.loadLabel(pm)?.toString() ?: pkg
            val icon = app.loadIcon(pm)
            val isProtected = protectedPackages.contains(pkg)

            // ingesta viva SOLO si NO está stopped
            if (isFire()) {
                FireGhostBridge.markAliveIfNotStopped(applicationContext, pkg, reason = "LOAD_APPS_STOPPED_FLAG")
            }

            val det = AppStateDetector.detectState(this, pkg)
            // Only AppRunState.OPEN counts as open; every other detector state shows as closed.
            val isOpen = (det.state == AppRunState.OPEN)

            apps.add(
                AppItem(
                    appName = label,
                    packageName = pkg,
                    icon = icon,
                    isOpen = isOpen,
                    isProtected = isProtected
                )
            )
        }

        // Sorted by lowercase name so upper and lower case do not split the order; sortBy is
        // stable, so equal names keep their merged order.
        if (apps.size > 1) {
            apps.sortBy { it.appName.lowercase() }
        }

        updateList()
    }

    /**
     * Order matters. This app is always hidden. The allow list is checked before the system
     * checks, so listed packages show even when they are system apps. Non-system apps whose names
     * match the system prefixes are also hidden; for example, com.android.launcher3 is skipped.
     */
    private fun shouldSkip(pkg: String, ai: ApplicationInfo): Boolean {
        if (pkg == packageName) return true
        if (alwaysAllowPackages.contains(pkg)) return false
        if (isSystemApp(ai)) return true
        if (isSystemPackageName(pkg)) return true
        return false
    }

    // ----------------------------
    // REFRESH ESTADOS
    // ----------------------------

    private fun refreshAppStates() {
        // Starts from the detector's OPEN state for each row. A user-close ghost mark is
        // overridden by real life or a later foreground event. Then the package in the verify
        // window gets its own rule. Only rows whose value changed are notified.
        if (apps.isEmpty()) return

        val verifyPkg = getPendingCloseVerifyPkg()
        val verifyUntil = getPendingCloseVerifyUntil()
        // Computed once per refresh; it is true only while a verify package is stored and now is
        // at or before the stored end.
        val verifyInWindow =
            !verifyPkg.isNullOrBlank() &&
                    verifyUntil != 0L &&
                    SystemClock.elapsedRealtime() <= verifyUntil

        for (i in apps.indices) {
            val item = apps[i]

            // refrescar vivo SOLO si NO stopped
            if (isFire()) {
                FireGhostBridge.markAliveIfNotStopped(applicationContext, item.packageName, reason = "REFRESH_STOPPED_FLAG")
            }

            val det = AppStateDetector.detectState(this, item.packageName)
            var uiOpen = (det.state == AppRunState.OPEN)

            val ghostAlive = det.ghosts.ghostAlive
            val ghostClosed = det.ghosts.ghostUserClosed
            // hasGhostMarks is false only when both marks are 0, meaning no ghost data exists for
            // the package.
            val hasGhostMarks = !(ghostAlive == 0L && ghostClosed == 0L)

            // The ghost says closed when the close mark is at least as recent as the alive mark;
            // for example, alive 500 and closed 900 gives true, and equal marks also count as
            // closed.
            val closedByGhost = hasGhostMarks && ghostClosed >= ghostAlive
            val fgAfterClosed = closedByGhost && det.lastForegroundEventTs > ghostClosed

            // Vida fuerte gana sobre el cierre por ghost
            val aliveByReal =
                det.isInRunningProcesses ||
                        det.hasRunningService ||
                        det.isInRecentTasks

            // Real life or a foreground event after the close beats the ghost close: the open log
            // is updated and the row is shown open.
            if ((aliveByReal || fgAfterClosed) && closedByGhost) {
                AppOpenLog.markOpen(this, item.packageName)
                uiOpen = true
            }

            // FIRE: en ventana verify, usar stopped como OPEN/CLOSED y NO congelar
            if (isFire() && verifyInWindow && item.packageName == verifyPkg) {
                val stopped = FireGhostBridge.isPackageStopped(applicationContext, item.packageName)
                if (stopped == false) uiOpen = true
                else if (stopped == true) uiOpen = false
            } else if (verifyInWindow && item.packageName == verifyPkg) {
                // No-Fire: en ventana VERIFY, priorizar vida real para no congelar por ghost
                if (!aliveByReal && !fgAfterClosed) {
                    // Non-Fire verify rule: without real life or a later foreground event, the
                    // package shows closed even if the detector said open; this branch never
                    // forces a row open.
                    uiOpen = false
                }
            }

            if (item.isOpen != uiOpen) {
                item.isOpen = uiOpen
                adapter.notifyItemChanged(i)
            }
        }
    }

    /**
     * Rebinds every row; this is used after full reloads and protection changes.
     */
    private fun updateList() { adapter.notifyDataSetChanged() }

    /**
     * Updated system apps carry FLAG_UPDATED_SYSTEM_APP and are also counted as system apps.
     */
    private fun isSystemApp(ai: ApplicationInfo): Boolean =
        (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

    private fun isSystemPackageName(pkg: String): Boolean {
        // The allow-list check is repeated so this helper gives the same answer when it is called
        // on its own.
        if (alwaysAllowPackages.contains(pkg)) return false
        return pkg.startsWith("com.amazon.") ||
                pkg == "com.android.systemui" ||
                pkg.startsWith("com.android.launcher") ||
                pkg.startsWith("com.google.android.tvlauncher")
    }

    /**
     * Returns a copy of getStringSet's result, so callers may change it; saveProtectedPackages
     * writes it back.
     */
    private fun getProtectedPackages(): MutableSet<String> =
        prefs.getStringSet("protected_packages", null)?.toMutableSet() ?: mutableSetOf()

    /**
     * The set is copied before it is stored, so the caller's set and the stored one are separate
     * objects.
     */
    private fun saveProtectedPackages(set: Set<String>) {
        prefs.edit().putStringSet("protected_packages", set.toMutableSet()).apply()
    }

    /**
     * Reads the stored set, flips both the item and the set, and saves. A full rebind follows
     * because the protected chip takes priority over the open and closed chips.
     */
    private fun toggleProtected(app: AppItem) {
        val protectedPackages = getProtectedPackages()
        if (app.isProtected) {
            app.isProtected = false
            protectedPackages.remove(app.packageName)
        } else {
            app.isProtected = true
            protectedPackages.add(app.packageName)
        }
        saveProtectedPackages(protectedPackages)
        updateList()
    }

    /**
     * Back always finishes this screen directly.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // ----------------------------
    // CERRAR TODO
    // ----------------------------

    private fun startMassClose() {
        // Snapshot taken from the current rows; if it is empty, a toast is shown and mass-close
        // mode is never entered.
        massCloseList.clear()
        massCloseList.addAll(apps.filter { it.isOpen && !it.isProtected })

        if (massCloseList.isEmpty()) {
            Toast.makeText(this, "No hay aplicaciones abiertas para cerrar.", Toast.LENGTH_SHORT).show()
            return
        }

        massCloseMode = true
        massCloseClosedCount = 0
        massCloseIndex = 0
        massCloseCurrentPackage = null

        // Clears the counting set and any verify window left over from a single close, so they
        // cannot change this run's count.
        massVerifyCounted.clear()
        clearPendingCloseVerify()

        updateProgressUi()
        launchNextForMassClose()
    }

    /**
     * Skips entries that have become closed or protected since the snapshot, because the snapshot
     * holds the same AppItem instances the refreshes update. It opens the first eligible entry and
     * returns; onResume continues the chain. When the index reaches the end, mass close finishes.
     */
    private fun launchNextForMassClose() {
        if (!massCloseMode) return

        while (massCloseIndex < massCloseList.size) {
            val app = massCloseList[massCloseIndex]
            if (!app.isProtected && app.isOpen) {
                massCloseCurrentPackage = app.packageName
                setPendingClose(app.packageName)
                openAppDetails(app.packageName)
                return
            }
            massCloseIndex++
        }

        endMassClose()
    }

    /**
     * The burst decides the result. A package missing from the current list is not counted either
     * way, but the cursor still advances.
     */
    private fun handleReturnFromSystemDetailsMassClose() {
        if (!massCloseMode) return
        val pkg = massCloseCurrentPackage ?: return

        // Al volver del sistema: confirmar rápido (FireGhost o strong-only)
        val confirmedClosed = burstConfirmClosedStrongOnly(pkg)

        val item = apps.firstOrNull { it.packageName == pkg }
        if (item != null) {
            val idx = apps.indexOf(item)
            if (confirmedClosed) {
                // Only confirmed closes are logged and counted, and each one updates the progress
                // bar at once.
                AppOpenLog.markClosed(this, pkg)
                item.isOpen = false
                if (idx >= 0) adapter.notifyItemChanged(idx)

                // cuenta definitivo solo en masiva
                massCloseClosedCount++
                updateProgressUi()
                massVerifyCounted.remove(pkg)

                clearPendingCloseVerify()
            } else {
                AppOpenLog.markOpen(this, pkg)
                item.isOpen = true
                if (idx >= 0) adapter.notifyItemChanged(idx)
            }
        }

        // The pending flag is cleared and the index advanced whatever the outcome, so a close that
        // failed is not retried in this run.
        clearPendingClose()
        massCloseIndex++
        massCloseCurrentPackage = null
        launchNextForMassClose()
    }

    /**
     * Resets the mass-close state, hides the progress area, and refreshes all rows before telling
     * the user the run is done.
     */
    private fun endMassClose() {
        massCloseMode = false
        massCloseCurrentPackage = null
        massCloseList.clear()
        massVerifyCounted.clear()
        updateProgressUi()
        refreshAppStates()
        Toast.makeText(this, "Proceso de cierre completado.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Hidden outside mass close. For example, five apps with two confirmed closes gives a max of
     * 5, progress 2 and the text "2/5".
     */
    private fun updateProgressUi() {
        val show = massCloseMode && massCloseList.isNotEmpty()
        if (!show) {
            progressContainer.visibility = View.GONE
            progressBar.progress = 0
            tvProgressCount.text = "0/0"
            return
        }
        progressContainer.visibility = View.VISIBLE
        progressBar.max = massCloseList.size
        progressBar.progress = massCloseClosedCount
        tvProgressCount.text = "$massCloseClosedCount/${massCloseList.size}"
    }

    // ----------------------------
    // RECYCLER VIEW
    // ----------------------------

    class AppManagerAdapter(
        private val activity: AppManagerActivity,
        private val apps: List<AppItem>,
        private val onToggleProtected: (AppItem) -> Unit,
        private val onAppClicked: (AppItem) -> Unit
    ) : RecyclerView.Adapter<AppManagerAdapter.AppViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_app_manager, parent, false)
            return AppViewHolder(view)
        }

        /**
         * Position and total are passed so the last row can send D-pad down to the close-all
         * button.
         */
        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
            val app = apps[position]
            holder.bind(app, position, apps.size, activity, onToggleProtected, onAppClicked)
        }

        override fun getItemCount() = apps.size

        class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
            private val tvAppName: TextView = itemView.findViewById(R.id.tvAppName)
            private val tvPackageName: TextView = itemView.findViewById(R.id.tvPackageName)
            private val tvStateChip: TextView = itemView.findViewById(R.id.tvStateChip)
            private val lockIcon: ImageView = itemView.findViewById(R.id.lockIcon)

            /**
             * Chip priority is protected, then open, then closed; a protected app shows Protegida
             * even while it is open.
             */
            fun bind(
                app: AppItem,
                position: Int,
                totalItems: Int,
                activity: AppManagerActivity,
                onToggleProtected: (AppItem) -> Unit,
                onAppClicked: (AppItem) -> Unit
            ) {
                ivIcon.setImageDrawable(app.icon)
                tvAppName.text = app.appName
                tvPackageName.text = app.packageName

                if (app.isProtected) {
                    tvStateChip.text = "Protegida"
                    tvStateChip.setBackgroundResource(R.drawable.bg_chip_protected)
                    lockIcon.setImageResource(R.drawable.ic_lock_closed)
                    lockIcon.setColorFilter(ContextCompat.getColor(itemView.context, R.color.zenvilio_blue))
                } else if (app.isOpen) {
                    tvStateChip.text = "Abierta"
                    tvStateChip.setBackgroundResource(R.drawable.bg_chip_open)
                    lockIcon.setImageResource(R.drawable.ic_lock_open)
                    lockIcon.setColorFilter(0xFFCCCCCC.toInt())
                } else {
                    tvStateChip.text = "Cerrada"
                    tvStateChip.setBackgroundResource(R.drawable.bg_chip_closed)
                    lockIcon.setImageResource(R.drawable.ic_lock_open)
                    lockIcon.setColorFilter(0xFFCCCCCC.toInt())
                }

                // The row itself takes D-pad focus; the chip and lock are made non-focusable so
                // focus never stops on them.
                itemView.isFocusable = true
                itemView.isFocusableInTouchMode = true

                tvStateChip.isFocusable = false
                tvStateChip.isFocusableInTouchMode = false
                lockIcon.isFocusable = false
                lockIcon.isFocusableInTouchMode = false

                // A click opens the options dialog, and a long click toggles protection directly.
                itemView.setOnClickListener { onAppClicked(app) }
                itemView.setOnLongClickListener {
                    onToggleProtected(app)
                    true
                }

                itemView.setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    // Uses the position and total from the latest bind; on the last row, D-pad
                    // down moves focus to the close-all button instead of staying in the list.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position == totalItems - 1) {
                        activity.findViewById<Button>(R.id.btnCloseAll).requestFocus()
                        true
                    } else false
                }
            }
        }
    }
}
