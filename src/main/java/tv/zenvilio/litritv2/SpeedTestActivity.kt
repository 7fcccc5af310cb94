/*
 * Runs a network speed test screen: Start launches a background thread that times TCP connects to
 * a host taken from shared preferences, giving ping and jitter, and then starts one combined
 * download-and-upload NDT test. The anonymous NDTTest subclass turns each progress callback into a
 * UI-thread update of the gauge and labels, and keeps the latest speeds. When the upload or
 * combined phase finishes, finishTestUI rates quality and a streaming tier. isRunning and testRun
 * are shared between the UI thread and worker threads, and every posted block checks isRunning
 * first, so results that arrive after Stop or Close are dropped.
 */
package tv.zenvilio.litritv2

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.math.abs
import net.measurementlab.ndt7.android.NDTTest
import net.measurementlab.ndt7.android.models.ClientResponse
import net.measurementlab.ndt7.android.models.Measurement
import net.measurementlab.ndt7.android.utils.DataConverter
import tv.zenvilio.litritv2.databinding.ActivitySpeedTestBinding

class SpeedTestActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySpeedTestBinding

    private var ndtTest: NDTTest? = null

    /**
     * Set true only in startTest and cleared by stopCurrentTest and finishTestUI; it is read from
     * the ping thread and from callback threads, so it is volatile.
     */
    @Volatile
    private var isRunning = false

    // Counts the runs started, so a stopped run's ping thread can tell that a newer run took over.
    @Volatile
    private var testRun = 0

    /**
     * These are written and read only inside UI-thread blocks. They are reset to 0.0 on each
     * start, so a run that finishes without any download value is rated "SD o inferior".
     */
    private var lastDownloadMbps: Double = 0.0
    private var lastUploadMbps: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySpeedTestBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Gauge en modo "Mbps absolutos"
        binding.speedGauge.maxSpeedMbps = 500f
        binding.speedGauge.setSpeedMbps(0f)

        // UI inicial
        binding.txtSpeedValue.text = "0.00"
        binding.tvGaugeStatus.text = "Listo para medir"

        ndtTest = object : NDTTest() {

            override fun onMeasurementDownloadProgress(measurement: Measurement) {
                super.onMeasurementDownloadProgress(measurement)
            }

            override fun onMeasurementUploadProgress(measurement: Measurement) {
                super.onMeasurementUploadProgress(measurement)
            }

            // Progreso de DESCARGA
            override fun onDownloadProgress(clientResponse: ClientResponse) {
                super.onDownloadProgress(clientResponse)
                val mbpsStr = DataConverter.convertToMbps(clientResponse)
                // convertToMbps returns text that may use a comma as the decimal mark, so "12,34"
                // becomes 12.34. Text that cannot be parsed becomes 0.0.
                val speedDouble = mbpsStr.replace(',', '.').toDoubleOrNull() ?: 0.0

                runOnUiThread {
                    // The flag is checked inside the posted block because Stop can run between the
                    // callback and the moment this block executes.
                    if (!isRunning) return@runOnUiThread
                    lastDownloadMbps = speedDouble

                    // For example, 650 Mbps puts the needle at 500 while txtSpeedValue reads
                    // "650.00".
                    val clamped = minOf(speedDouble, binding.speedGauge.maxSpeedMbps.toDouble())
                    binding.speedGauge.setSpeedMbps(clamped.toFloat())
                    binding.txtSpeedValue.text = "%.2f".format(speedDouble)
                    binding.tvDownloadValue.text = "%.2f".format(speedDouble)
                    binding.tvGaugeStatus.text = "Midiendo descarga\u2026"
                }
            }

            // Progreso de SUBIDA
            override fun onUploadProgress(clientResponse: ClientResponse) {
                super.onUploadProgress(clientResponse)
                val mbpsStr = DataConverter.convertToMbps(clientResponse)
                val speedDouble = mbpsStr.replace(',', '.').toDoubleOrNull() ?: 0.0

                runOnUiThread {
                    if (!isRunning) return@runOnUiThread
                    lastUploadMbps = speedDouble

                    val clamped = minOf(speedDouble, binding.speedGauge.maxSpeedMbps.toDouble())
                    binding.speedGauge.setSpeedMbps(clamped.toFloat())
                    binding.tvUploadValue.text = "%.2f".format(speedDouble)
                    binding.tvGaugeStatus.text = "Midiendo subida\u2026"
                }
            }

            // Resultado final de cada fase
            override fun onFinished(
                clientResponse: ClientResponse?,
                error: Throwable?,
                testType: TestType
            ) {
                super.onFinished(clientResponse, error, testType)
                runOnUiThread {
                    if (!isRunning) return@runOnUiThread

                    // An error in any phase ends the whole run with the error UI.
                    if (error != null) {
                        error.printStackTrace()
                        finishTestUI(error = true)
                        return@runOnUiThread
                    }
                    clientResponse?.let {
                        val mbpsStr = DataConverter.convertToMbps(it)
                        val speedDouble = mbpsStr.replace(',', '.').toDoubleOrNull() ?: 0.0

                        when (testType) {
                            TestType.DOWNLOAD -> {
                                lastDownloadMbps = speedDouble
                                binding.tvDownloadValue.text = "%.2f".format(speedDouble)
                            }
                            TestType.UPLOAD -> {
                                lastUploadMbps = speedDouble
                                binding.tvUploadValue.text = "%.2f".format(speedDouble)
                            }
                            TestType.DOWNLOAD_AND_UPLOAD -> {
                                // Usar el último valor como descarga; subida ya se actualiza por su callback
                                lastDownloadMbps = speedDouble
                                binding.tvDownloadValue.text = "%.2f".format(speedDouble)
                            }
                        }
                    }

                    // Cerramos el ciclo cuando termina UPLOAD o el combinado.
                    if (testType == TestType.UPLOAD || testType == TestType.DOWNLOAD_AND_UPLOAD) {
                        finishTestUI()
                    }
                }
            }
        }

        // 👉 Botón cerrar: SALIR de la pantalla
        binding.btnClose.setOnClickListener {
            stopCurrentTest()
            finish()
        }

        // 👉 Botón iniciar: EJECUTAR test
        binding.btnStart.setOnClickListener {
            // btnStart is also disabled during a run, and this check covers a click that is
            // already queued.
            if (!isRunning) {
                startTest()
            } else {
                Toast.makeText(this, "Ya hay un test en curso", Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnStop.setOnClickListener {
            if (isRunning) {
                // With the flag cleared, the ping thread exits at its next check and never starts
                // NDT.
                stopCurrentTest()
                binding.tvGaugeStatus.text = "Test cancelado"
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopCurrentTest()
    }

    /**
     * Inicia el test completo: ping/jitter visual desde Kotlin y
     * luego descarga+subida con NDTTest DOWNLOAD_AND_UPLOAD.
     */
    private fun startTest() {
        isRunning = true
        // The captured number lets this run's ping thread notice that a newer run has replaced it.
        val run = ++testRun
        lastDownloadMbps = 0.0
        lastUploadMbps = 0.0

        // Estado UI inicial
        binding.btnStart.isEnabled = false
        binding.speedGauge.setSpeedMbps(0f)
        binding.txtSpeedValue.text = "0.00"
        binding.tvGaugeStatus.text = "Midiendo ping\u2026"
        binding.txtPingValue.text = "0 ms"
        binding.txtJitterValue.text = "0 ms"
        binding.tvUploadValue.text = "0.00"
        binding.txtQuality.text = "Calidad: midiendo..."

        binding.tvDownloadValue.text = "--"
        binding.tvLatencyValue.text = "0 ms"
        binding.tvStreamingValue.text = "\u2014"
        binding.tvStreamingHint.text = ""

        // Medir ping/jitter en segundo plano
        val targetHost = getSharedPreferences("litritv2_prefs", MODE_PRIVATE).getString("ping_host", "1.1.1.1")
        thread {
            try {
                // The thread makes five attempts with a 1000 ms timeout each and pauses 150 ms
                // after each one.
                val results = measurePingMultiple(targetHost, 5, 1000)
                // isRunning and the run are checked again after each blocking step. A stop during
                // the ping phase, even if a new run has started since, leaves the thread without
                // starting NDT and without touching the UI.
                if (!isRunning || run != testRun) return@thread

                val ping = results.average()
                // For example, results [20, 30, 25] give a ping of 25 and jitter (10+5)/2 = 7.5,
                // which toInt shows as "7 ms".
                val jitter =
                    if (results.size > 1)
                        results.zipWithNext { a, b -> abs(b - a) }.average()
                    else 0.0

                runOnUiThread {
                    if (!isRunning || run != testRun) return@runOnUiThread
                    binding.txtPingValue.text = "${ping.toInt()} ms"
                    binding.txtJitterValue.text = "${jitter.toInt()} ms"
                    binding.tvLatencyValue.text = "${ping.toInt()} ms"
                    binding.tvGaugeStatus.text = "Localizando servidor\u2026"
                }

                // runOnUiThread only posts the block and does not wait for it, so the state is
                // checked again right before NDT starts.
                if (!isRunning || run != testRun) return@thread

                // Un solo test combinado de descarga+subida
                ndtTest?.startTest(NDTTest.TestType.DOWNLOAD_AND_UPLOAD)

            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Error en ping: ${e.message ?: "desconocido"}",
                        Toast.LENGTH_LONG
                    ).show()
                    finishTestUI(error = true)
                }
            }
        }
    }

    /**
     * The flag is cleared before stopTest so that callbacks already queued are dropped. This
     * touches binding, so it must be called on the UI thread.
     */
    private fun stopCurrentTest() {
        isRunning = false
        ndtTest?.stopTest()
        binding.btnStart.isEnabled = true
    }

    /** Cierra ciclo UI tras finalizar subida */
    private fun finishTestUI(error: Boolean = false) {
        if (!error) {
            // Latency is read back from the ping label. "25 ms" gives 25.0, and text that cannot
            // be parsed gives 999.0, which fails every tier that has a ping limit.
            val latency = binding.txtPingValue.text.toString().removeSuffix(" ms")
                .toDoubleOrNull() ?: 999.0
            updateQuality(lastDownloadMbps, latency)

            // Calcular calidad de streaming aproximada
            val download = lastDownloadMbps
            // Each threshold includes its lower bound: 10.0 gives "1080p" and 9.99 gives "720p".
            val streaming = when {
                download >= 50.0 -> "4K UHD"
                download >= 10.0 -> "1080p"
                download >= 5.0 -> "720p"
                else -> "SD o inferior"
            }
            val streamingHint = when {
                download >= 50.0 -> "(bajada > 50 Mbps)"
                download >= 10.0 -> "(bajada entre 10 y 50 Mbps)"
                download >= 5.0 -> "(bajada entre 5 y 10 Mbps)"
                else -> "(bajada < 5 Mbps)"
            }
            binding.tvStreamingValue.text = streaming
            binding.tvStreamingHint.text = streamingHint

            binding.tvGaugeStatus.text = "Test completado"
        } else {
            binding.txtQuality.text = "Calidad: error"
            binding.tvGaugeStatus.text = "Error en el test"
            binding.speedGauge.setSpeedMbps(0f)
            binding.txtSpeedValue.text = "0.00"
        }

        binding.btnStart.isEnabled = true
        // The flag is cleared last, so any callback posted after this point is ignored.
        isRunning = false
    }

    // -------------------------------------------------------
    //         FUNCIONES DE PING / CALIDAD
    // -------------------------------------------------------

    private fun measurePingMultiple(host: String, times: Int, timeoutMs: Int): List<Long> {
        val results = mutableListOf<Long>()
        repeat(times) {
            // A stop returns the partial list without the fallback below; the caller then sees
            // isRunning false and quits.
            if (!isRunning) return results
            val rtt = measurePing(host, timeoutMs)
            // Failed attempts return -1 and are skipped, so a failure is not counted as a time.
            if (rtt >= 0) results.add(rtt)
            Thread.sleep(150)
        }
        // If no attempt succeeds, a single timeout value is used, so ping shows 1000 ms and jitter
        // shows 0.
        if (results.isEmpty()) results.add(timeoutMs.toLong())
        return results
    }

    private fun measurePing(host: String, timeoutMs: Int): Long {
        // The timer starts before InetSocketAddress resolves the host name, so DNS lookup time is
        // included in the result.
        val start = System.nanoTime()
        return try {
            // Only the TCP connect to port 80 is timed; the socket is closed as soon as it
            // connects.
            Socket().use { it.connect(InetSocketAddress(host, 80), timeoutMs) }
            val end = System.nanoTime()
            (end - start) / 1_000_000
        } catch (e: Exception) {
            -1
        }
    }

    private fun updateQuality(downloadMbps: Double, pingMs: Double) {
        // The first matching row wins. For example, 150 Mbps at 30 ms fails "Excelente" on ping
        // and gets "Muy buena", and 15 Mbps at 200 ms gets "Aceptable" because that row has no
        // ping limit.
        val quality = when {
            downloadMbps >= 100 && pingMs < 20 -> "Excelente"
            downloadMbps >= 50 && pingMs < 40 -> "Muy buena"
            downloadMbps >= 20 && pingMs < 80 -> "Buena"
            downloadMbps >= 10 -> "Aceptable"
            else -> "Mala"
        }
        binding.txtQuality.text = "Calidad: $quality"
    }
}
