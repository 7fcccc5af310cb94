/*
 * Fetches a JSON config and, when it is enabled and names an image, shows that image in a custom
 * animated toast that removes itself. showIfEnabled applies the optional once-a-day gate, runs
 * fetchConfig on a background thread, then posts showToastWithImage to the main looper. The day is
 * recorded only after a toast has been posted. The delayed exit animation and the cancel run
 * through the same main-thread handler.
 */
package tv.zenvilio.litritv2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// lee una config remota en JSON para un popup con imagen ... desaparece solo
object StartupRemoteToast {

    // URL que sirve el JSON de configuración
    private const val STARTUP_CONFIG_URL = "https://toast-config.example"

    private const val PREFS = "zenvilio_startup_toast"
    private const val KEY_LAST_SHOWN_DAY = "last_shown_day" // yyyyMMdd

    private val mainHandler = Handler(Looper.getMainLooper())

    private data class RemoteToastConfig(
        val enabled: Boolean,
        val imageUrl: String,
        val durationMs: Int,
        val gravity: String // "top", "center", "bottom"
    )

    /**
     * oncePerDay=true => solo permite que se muestre 1 vez al día.
     */
    fun showIfEnabled(context: Context, oncePerDay: Boolean = false) {
        // The application context is kept because the fetch thread and the delayed exit outlive
        // the caller.
        val appCtx = context.applicationContext

        if (oncePerDay && alreadyShownToday(appCtx)) return

        // Android forbids network access on the main thread, so the fetch runs on a plain thread.
        Thread {
            // A failed fetch returns without marking the day, so a later call can try again.
            val cfg = fetchConfig() ?: return@Thread
            if (!cfg.enabled) return@Thread
            if (cfg.imageUrl.isBlank()) return@Thread

            mainHandler.post {
                showToastWithImage(appCtx, cfg.imageUrl, cfg.durationMs, cfg.gravity)
                if (oncePerDay) markShownToday(appCtx)
            }
        }.start()
    }

    /**
     * A non-2xx answer or any exception, such as a 3-second timeout or malformed JSON, gives null.
     * Missing keys fall back to defaults, so a config without "enabled" shows nothing. durationMs
     * is clamped, so 30000 becomes 20000 and 1000 becomes 1500.
     */
    private fun fetchConfig(): RemoteToastConfig? {
        return try {
            val conn = (URL(STARTUP_CONFIG_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3000
                readTimeout = 3000
                useCaches = false
                setRequestProperty("Accept", "application/json")
            }

            val code = conn.responseCode
            if (code !in 200..299) {
                conn.disconnect()
                return null
            }

            val text = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()

            val obj = JSONObject(text)

            RemoteToastConfig(
                enabled = obj.optBoolean("enabled", false),
                imageUrl = obj.optString("imageUrl", ""),
                durationMs = obj.optInt("durationMs", 5000).coerceIn(1500, 20000),
                gravity = obj.optString("gravity", "top")
            )
        } catch (_: Throwable) {
            null
        }
    }

    private fun showToastWithImage(
        context: Context,
        imageUrl: String,
        durationMs: Int,
        gravityStr: String
    ) {
        val v = LayoutInflater.from(context).inflate(R.layout.view_toast_remote, null, false)
        val iv = v.findViewById<ImageView>(R.id.ivToastBanner)

        // Ajustar ancho de la imagen
        try {
            val dm: DisplayMetrics = context.resources.displayMetrics
            // A 1920 px wide screen gives a 1843 px image.
            val targetW = (dm.widthPixels * 0.96f).toInt()

            // If this sizing throws, the catch leaves the layout's own sizing in place.
            val lp = iv.layoutParams
            lp.width = targetW
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            iv.layoutParams = lp

            iv.adjustViewBounds = true
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
        } catch (_: Throwable) {
        }

        // ANIMACIÓN: empezar invisible y chiquito/arriba
        v.alpha = 0f
        // Start state is transparent, at 92% scale and 90 dp above rest; the enter animation
        // brings each back to its rest value.
        v.translationY = (-dp(context, 90)).toFloat()
        v.scaleX = 0.92f
        v.scaleY = 0.92f

        // The toast is shown before Glide loads the image, so the banner fills in whenever the
        // download completes.
        val toast = Toast(context).apply {
            view = v
            duration = Toast.LENGTH_LONG
            setGravity(parseGravity(gravityStr), 0, dp(context, 80))
            show()
        }

        // Cargar imagen y disparar animación
        Glide.with(context)
            .load(imageUrl)
            .dontAnimate()
            .into(iv)

        // Aparecer (spring)
        v.animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(520)
            .setInterpolator(OvershootInterpolator(0.85f))
            .start()

        // Tiempo visible (mínimo 9 segundos)
        val effectiveMs = durationMs.coerceAtLeast(9000)
        // LENGTH_LONG lasts about 3.5 s; showing the same toast again restarts that time, so it
        // stays up until the exit below.
        for (t in 3000 until effectiveMs step 3000) mainHandler.postDelayed({ toast.show() }, t.toLong())

        // Salida suave
        mainHandler.postDelayed({
            // This runs after effectiveMs, which with fetchConfig's clamp lies between 9000 and
            // 20000 ms. It fades the view out over 420 ms and then cancels the toast; if starting
            // the animation throws, the toast is cancelled at once.
            try {
                v.animate()
                    .alpha(0f)
                    .translationY((-dp(context, 60)).toFloat())
                    .scaleX(0.96f)
                    .scaleY(0.96f)
                    .setDuration(420)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .withEndAction {
                        try { toast.cancel() } catch (_: Throwable) {}
                    }
                    .start()
            } catch (_: Throwable) {
                try { toast.cancel() } catch (_: Throwable) {}
            }
        }, effectiveMs.toLong())
    }

    /**
     * Matching ignores case, and any value other than center or bottom, such as "Left", gives
     * top-centre.
     */
    private fun parseGravity(gravityStr: String): Int {
        return when (gravityStr.lowercase(Locale.US)) {
            "center" -> Gravity.CENTER
            "bottom" -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            else -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
    }

    /**
     * Truncates toward zero, so 90 dp at density 2.625 gives 236 px.
     */
    private fun dp(context: Context, dp: Int): Int {
        val d = context.resources.displayMetrics.density
        return (dp * d).toInt()
    }

    /**
     * Uses the device's default time zone, so the day changes at local midnight; Locale.US keeps
     * the digits ASCII.
     */
    private fun todayKey(): String {
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.US)
        return sdf.format(Date())
    }

    private fun alreadyShownToday(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A value that was never stored can't match an eight-digit day key, so the gate passes.
        return prefs.getString(KEY_LAST_SHOWN_DAY, "") == todayKey()
    }

    private fun markShownToday(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_LAST_SHOWN_DAY, todayKey()).apply()
    }
}
