/*
 * Runs SpeedTestActivity end to end against local sockets. The ping host is set to loopback, and
 * the ndt7.server property points the download and upload at a server from Ndt7StandInServer, a
 * closed port or a bare ServerSocket. Runs work on background threads, so tests poll the UI with
 * idleUntil. Each test clears the property afterwards.
 */
package tv.zenvilio.litritv2

import android.app.Application
import android.widget.Button
import android.widget.TextView
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import speedtest.Ndt7StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SpeedTestActivityTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Closed after each test; null when port 80 cannot be bound.
     */
    private var pingTarget: ServerSocket? = null

    @Before
    fun pingThisMachine() {
        // Committed before any test starts the activity.
        app.getSharedPreferences("litritv2_prefs", 0).edit().putString("ping_host", "127.0.0.1").commit()
        // Port 80 answers the ping's TCP connect where the run may bind it; else the ping shows its timeout.
        pingTarget = try { ServerSocket(80, 50, InetAddress.getLoopbackAddress()) } catch (_: IOException) { null }
    }

    @After
    fun release() {
        pingTarget?.close()
        // Cleared so a later test does not reach this test's server.
        System.clearProperty("ndt7.server")
    }

    private fun text(a: SpeedTestActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun startTest(): SpeedTestActivity {
        val activity = Robolectric.buildActivity(SpeedTestActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnStart).performClick()
        // Start disables itself while a run is in progress.
        assertFalse(activity.findViewById<Button>(R.id.btnStart).isEnabled)
        return activity
    }

    @Test
    fun startMeasuresPingThenDownloadAndUploadAndRatesTheLine() {
        val server = Ndt7StandInServer.start()
        System.setProperty("ndt7.server", "127.0.0.1:${server.address.port}")
        try {
            val a = startTest()
            idleUntil(60_000) { text(a, R.id.tvGaugeStatus) == "Test completado" }
            assertTrue(Regex("\\d+ ms").matches(text(a, R.id.txtPingValue)))
            assertTrue(Regex("\\d+ ms").matches(text(a, R.id.txtJitterValue)))
            assertTrue(text(a, R.id.tvDownloadValue).toDouble() > 0)
            assertTrue(text(a, R.id.tvUploadValue).toDouble() > 0)
            // The gauge and the live value moved during the run; the needle stops at the maximum.
            val gauge = a.findViewById<SpeedGaugeView>(R.id.speedGauge)
            // currentSpeed is private and read by reflection. It must be above zero and no higher
            // than maxSpeedMbps.
            assertTrue(ReflectionHelpers.getField<Float>(gauge, "currentSpeed") in 0.01f..gauge.maxSpeedMbps)
            assertTrue(text(a, R.id.txtSpeedValue).toDouble() > 0)
            val download = text(a, R.id.tvDownloadValue).toDouble()
            // The streaming label follows download Mbps: 50 or more gives 4K UHD, 10 or more
            // 1080p, 5 or more 720p, else SD o inferior. For example, 12.3 gives 1080p.
            assertEquals(if (download >= 50) "4K UHD" else if (download >= 10) "1080p" else if (download >= 5) "720p" else "SD o inferior",
                text(a, R.id.tvStreamingValue))
            assertTrue(text(a, R.id.txtQuality).matches(Regex("Calidad: (Excelente|Muy buena|Buena|Aceptable|Mala)")))
            assertTrue(a.findViewById<Button>(R.id.btnStart).isEnabled)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun stopCancelsTheRunAndEnablesStartAgain() {
        val a = startTest()
        a.findViewById<Button>(R.id.btnStop).performClick()
        // Stop sets the status and re-enables Start at once. After 1.5 s of wall time and one
        // looper run, no late result from the cancelled run has replaced the status.
        assertEquals("Test cancelado", text(a, R.id.tvGaugeStatus))
        assertTrue(a.findViewById<Button>(R.id.btnStart).isEnabled)
        Thread.sleep(1500)
        idleUntil { true }
        assertEquals("Test cancelado", text(a, R.id.tvGaugeStatus))
    }

    @Test
    fun unreachableServerEndsTheRunWithoutValues() {
        // Binding port 0 and closing the socket at once yields a port with no listener, so
        // connections are refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("ndt7.server", "127.0.0.1:$closedPort")
        val a = startTest()
        idleUntil(30_000) { a.findViewById<Button>(R.id.btnStart).isEnabled }
        assertEquals("Error en el test", text(a, R.id.tvGaugeStatus))
        assertEquals("--", text(a, R.id.tvDownloadValue))
        assertEquals("Calidad: error", text(a, R.id.txtQuality))
    }

    @Test
    fun startAgainDuringThePingRunsOneTest() {
        // This socket accepts TCP connections but never answers, so each download attempt shows up
        // only as an accept.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            System.setProperty("ndt7.server", "127.0.0.1:${server.localPort}")
            val a = startTest()
            Thread.sleep(50) // the first ping thread is past its first check, in its pause
            a.findViewById<Button>(R.id.btnStop).performClick()
            a.findViewById<Button>(R.id.btnStart).performClick()
            // After stop and start, one connection must arrive within 15 s. A second accept within
            // 2 s must time out, which shows only one download began.
            server.soTimeout = 15_000
            server.accept().use {
                // The stopped run's ping thread starts no second download.
                server.soTimeout = 2_000
                assertThrows(SocketTimeoutException::class.java) { server.accept() }
            }
            a.findViewById<Button>(R.id.btnStop).performClick()
        }
    }
}
