/*
 * Lists the files in the app's private Download folder, newest first, and opens a tapped one
 * through a content URI. When the intent carries useInternalDownloader and a non-blank
 * downloadUrl, it first fetches that URL into the same folder on a background thread. The list is
 * backed by the files field: refreshList refills it and the adapter reads it by position, so
 * refreshList must run on the UI thread after any change to the folder. The download thread posts
 * progress through runOnUiThread. When it ends, it hides the panel, shows a toast on failure and
 * refreshes the list.
 */
package tv.zenvilio.litritv2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import tv.zenvilio.litritv2.databinding.ActivityDownloadsBinding

/**
 * Lista de descargas. Con useInternalDownloader y downloadUrl descarga primero el archivo en la
 * carpeta de descargas de la app, con su progreso.
 */
class DownloadsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDownloadsBinding
    private lateinit var adapter: ArrayAdapter<File>
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place and never
     * replaced.
     */
    private val files = mutableListOf<File>()
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDownloadsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adapter = object : ArrayAdapter<File>(this, R.layout.item_download, files) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses the recycled row when the list offers one, so only the two text views are
                // rebound for each position.
                val row = convertView ?: layoutInflater.inflate(R.layout.item_download, parent, false)
                val file = files[position]
                row.findViewById<TextView>(R.id.textFileName).text = file.name
                row.findViewById<TextView>(R.id.textDate).text = dateFormat.format(Date(file.lastModified()))
                return row
            }
        }
        binding.listDownloads.adapter = adapter
        // The ListView shows emptyView by itself while the adapter count is zero.
        binding.listDownloads.emptyView = binding.emptyView
        binding.listDownloads.setOnItemClickListener { _, _, position, _ -> openFile(files[position]) }
        binding.buttonClose.setOnClickListener { finish() }

        refreshList()

        val url = intent.getStringExtra("downloadUrl")
        if (intent.getBooleanExtra("useInternalDownloader", false) && !url.isNullOrBlank()) {
            val fileName = intent.getStringExtra("currentDownloadFileName")
                ?: URLUtil.guessFileName(url, null, null)
            download(url, fileName)
        }
    }

    /**
     * mkdirs runs on every call, so listing and writing both find the folder on the first run too.
     */
    private fun downloadsDir(): File = File(filesDir, "Download").apply { mkdirs() }

    private fun refreshList() {
        files.clear()
        // listFiles gives null when the folder can't be read, and the safe calls then leave the
        // list empty. Subfolders are dropped, and newer files come first.
        downloadsDir().listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }
            ?.let { files.addAll(it) }
        adapter.notifyDataSetChanged()
    }

    private fun download(url: String, fileName: String) {
        binding.downloadProgressPanel.visibility = View.VISIBLE
        binding.downloadProgressBar.progress = 0
        binding.downloadProgressText.text = "Descargando $fileName\u2026"

        // Network and file work run on a plain thread, and every view change is posted back to the
        // UI thread.
        thread {
            val target = File(downloadsDir(), fileName)
            val ok = try {
                val conn = URL(url).openConnection() as HttpURLConnection
                try {
                    // Any status outside 2xx, such as 404, throws into the outer catch, which
                    // deletes the target and later shows the failure toast.
                    if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                    // contentLengthLong is -1 when the server sends no length, which switches the
                    // text from a percentage to a KB count.
                    val total = conn.contentLengthLong
                    var done = 0L
                    var shownPercent = -1
                    conn.inputStream.use { input ->
                        target.outputStream().use { output ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                output.write(buf, 0, n)
                                done += n
                                // For example, 50,000 of 200,000 bytes gives 25. Integer division
                                // keeps 100 until the last byte has been written.
                                val percent = if (total > 0) (done * 100 / total).toInt() else -1
                                // With a known length, the UI is posted only when the whole
                                // percent changes, about 101 times at most. Without one, every
                                // chunk posts the running KB total.
                                if (percent != shownPercent || total <= 0) {
                                    shownPercent = percent
                                    val text = if (total > 0) "$fileName: $percent %" else "$fileName: ${done / 1024} KB"
                                    runOnUiThread {
                                        // percent is -1 for an unknown length, and coerceAtLeast
                                        // keeps the bar at 0 then.
                                        binding.downloadProgressBar.progress = percent.coerceAtLeast(0)
                                        binding.downloadProgressText.text = text
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // Runs on success and failure alike, after use has closed both streams.
                    conn.disconnect()
                }
                true
            } catch (e: Exception) {
                // Removes any partial file so that a failed download adds no row to the list.
                target.delete()
                false
            }

            runOnUiThread {
                // The result is dropped if the screen was closed while the thread ran.
                if (isFinishing || isDestroyed) return@runOnUiThread
                binding.downloadProgressPanel.visibility = View.GONE
                if (!ok) {
                    Toast.makeText(this, "No se pudo descargar $fileName", Toast.LENGTH_LONG).show()
                }
                refreshList()
            }
        }
    }

    private fun openFile(file: File) {
        // getUriForFile throws unless the FileProvider registered under this authority has a path
        // covering the file.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val type = if (file.name.endsWith(".apk", ignoreCase = true)) {
            "application/vnd.android.package-archive"
        } else {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT)) ?: "*/*"
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, type)
            // The read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "No hay ninguna app para abrir ${file.name}", Toast.LENGTH_SHORT).show()
        }
    }
}
