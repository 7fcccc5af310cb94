// Stand-in for the M-Lab ndt7 Android client (served by no registry here, and its servers can't be
// reached): it downloads from and uploads to the server named by the system property "ndt7.server"
// (host:port, default this machine, see stubs/speedtest/Ndt7StandInServer.kt) over plain HTTP, for
// at most PHASE_MS each, and reports the bytes really moved.
package net.measurementlab.ndt7.android

import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import kotlin.concurrent.thread
import net.measurementlab.ndt7.android.models.ClientResponse
import net.measurementlab.ndt7.android.models.Measurement

abstract class NDTTest {

    enum class TestType { DOWNLOAD, UPLOAD, DOWNLOAD_AND_UPLOAD }

    @Volatile private var stopped = false
    @Volatile private var connection: HttpURLConnection? = null

    open fun onDownloadProgress(clientResponse: ClientResponse) {}
    open fun onUploadProgress(clientResponse: ClientResponse) {}
    open fun onMeasurementDownloadProgress(measurement: Measurement) {}
    open fun onMeasurementUploadProgress(measurement: Measurement) {}
    open fun onFinished(clientResponse: ClientResponse?, error: Throwable?, testType: TestType) {}

    fun startTest(testType: TestType) {
        stopped = false
        thread(name = "ndt7-test") {
            try {
                if (testType != TestType.UPLOAD) onFinished(download(), null, TestType.DOWNLOAD)
                if (testType != TestType.DOWNLOAD && !stopped) onFinished(upload(), null, TestType.UPLOAD)
            } catch (e: Exception) {
                if (!stopped) onFinished(null, e, testType)
            }
        }
    }

    fun stopTest() {
        stopped = true
        connection?.disconnect()
    }

    private fun open(path: String): HttpURLConnection {
        val server = System.getProperty("ndt7.server", "127.0.0.1:$DEFAULT_PORT")
        val conn = URL("http://$server$path").openConnection() as HttpURLConnection
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        connection = conn
        return conn
    }

    private fun download(): ClientResponse {
        val conn = open("/ndt/v7/download")
        val start = Instant.now()
        val buf = ByteArray(BUFFER)
        var bytes = 0L
        var reported = 0L
        conn.inputStream.use { input ->
            var now = 0L
            while (!stopped && now < PHASE_MS * 1000) {
                val n = input.read(buf)
                if (n < 0) break
                bytes += n
                now = micros(start)
                if (now - reported >= REPORT_MS * 1000) {
                    reported = now
                    onDownloadProgress(ClientResponse(reported, bytes))
                }
            }
        }
        conn.disconnect()
        val result = ClientResponse(micros(start), bytes)
        // A phase that ends before its first periodic report still reports its progress once.
        if (reported == 0L) onDownloadProgress(result)
        return result
    }

    private fun upload(): ClientResponse {
        val conn = open("/ndt/v7/upload")
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setChunkedStreamingMode(BUFFER)
        val start = Instant.now()
        val buf = ByteArray(BUFFER) { it.toByte() }
        var sent = 0L
        var reported = 0L
        conn.outputStream.use { output ->
            var now = 0L
            while (!stopped && sent < MAX_BYTES && now < PHASE_MS * 1000) {
                output.write(buf)
                sent += buf.size
                now = micros(start)
                if (now - reported >= REPORT_MS * 1000) {
                    reported = now
                    onUploadProgress(ClientResponse(reported, sent))
                }
            }
        }
        // The server answers with the number of bytes it really received.
        val received = conn.inputStream.bufferedReader().use { it.readText().trim().toLong() }
        val result = ClientResponse(micros(start), received)
        conn.disconnect()
        if (reported == 0L) onUploadProgress(result)
        return result
    }

    // Wall time through java.time, which hosts that fake System.nanoTime (Robolectric) leave real.
    private fun micros(since: Instant) = Duration.between(since, Instant.now()).toNanos() / 1000

    companion object {
        const val DEFAULT_PORT = 4447
        const val MAX_BYTES = 64L * 1024 * 1024
        private const val PHASE_MS = 10_000L
        private const val REPORT_MS = 250L
        private const val BUFFER = 64 * 1024
    }
}
