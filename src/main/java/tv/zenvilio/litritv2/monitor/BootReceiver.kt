package tv.zenvilio.litritv2.monitor

import android.app.ForegroundServiceStartNotAllowedException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action is logged as the literal "null" and still starts the service.
        val action = intent?.action ?: "null"
        Log.d(TAG, "onReceive action=$action")

        // Arranca el servicio; los fallos solo se registran
        startMonitorServiceSafely(context, action)
    }

    /**
     * Intenta arrancar AppMonitorService (en FG desde API 26, si no con startService).
     * Si el SO bloquea el arranque o falla, solo se registra un aviso.
     */
    private fun startMonitorServiceSafely(context: Context, reason: String) {
        try {
            val svc = Intent(context, AppMonitorService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a foreground start is required for background launches; the service
                // must then call startForeground promptly or the system stops it.
                context.startForegroundService(svc)
            } else {
                @Suppress("DEPRECATION")
                context.startService(svc)
            }
            Log.d(TAG, "AppMonitorService start requested (reason=$reason)")
        } catch (e: ForegroundServiceStartNotAllowedException) {
            Log.w(TAG, "FG start not allowed (reason=$reason): ${e.message}")
        } catch (t: Throwable) {
            Log.w(TAG, "startMonitorServiceSafely failed (reason=$reason): ${t.message}")
        }
    }
}
