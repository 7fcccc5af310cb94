/*
 * Fills a diagnostics screen with device, app, WebView and network text, computed once in onCreate
 * from platform services and shown in fixed TextViews. getDeviceInfo pulls RAM and storage through
 * getRamInfo and getStorageInfo, both sized by formatBytes. getNetworkInfo combines
 * ConnectivityManager data with interface scans from getWifiDetails and getEthernetDetails,
 * converts prefix lengths with prefixToMask, and returns a NetInfo whose flags pick the green or
 * red bullets. Each getter catches its own exceptions and substitutes placeholder text, so one
 * failing source leaves the other sections filled.
 */
package tv.zenvilio.litritv2

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.text.SpannableStringBuilder
import android.text.format.Formatter
import android.text.style.ForegroundColorSpan
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.zenvilio.litritv2.monitor.AppOpenLog

class SystemInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_info)

        val title = findViewById<TextView>(R.id.titleView)
        val deviceTv = findViewById<TextView>(R.id.textDeviceValue)
        val networkTv = findViewById<TextView>(R.id.textNetworkValue)
        val appTv = findViewById<TextView>(R.id.textAppValue)
        val webviewTv = findViewById<TextView>(R.id.textWebViewValue)
        val connectivityTv = findViewById<TextView>(R.id.textConnectivityValue)
        val closeBtn = findViewById<Button>(R.id.buttonClose)

        val cardDevice = findViewById<LinearLayout>(R.id.cardDevice)
        val cardNetwork = findViewById<LinearLayout>(R.id.cardNetwork)

        title.text = "Info del sistema"

        // Secciones
        deviceTv.text = getDeviceInfo()
        appTv.text = getAppInfo()
        webviewTv.text = getWebViewInfo()

        // Red y conectividad
        val netInfo = getNetworkInfo()
        networkTv.text = netInfo.detailsText

        // Green when the active network has the internet or validated capability, red otherwise;
        // before Marshmallow the flag comes from NetworkInfo.isConnected instead.
        val color = if (netInfo.isConnected)
            Color.parseColor("#55FF55")
        else
            Color.parseColor("#FF5555")

        val status = SpannableStringBuilder()
        status.append("● ${netInfo.statusText}")
        // The span covers index 0 to 1, so only the bullet is colored and the status words keep
        // the TextView's own color.
        status.setSpan(ForegroundColorSpan(color), 0, 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)

        status.append("\n")
        val vpnColor = if (netInfo.vpnActive) Color.parseColor("#55FF55") else Color.parseColor("#FF5555")
        val vpnText = "● VPN: ${if (netInfo.vpnActive) "Activa" else "No activa"}"
        // Read after the newline so the second span lands on the VPN bullet; a 22-character first
        // line plus the newline makes start 23, coloring only index 23.
        val start = status.length
        status.append(vpnText)
        status.setSpan(ForegroundColorSpan(vpnColor), start, start + 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)

        connectivityTv.text = status

        // Coordinamos alturas de las cards para que hagan match dinámico
        cardDevice.post {
            // post runs the block after the first layout pass, when heights are measured; read
            // directly in onCreate both would be 0. Both cards get the taller value, e.g. 300 and
            // 420 px become 420, and reassigning layoutParams requests a new layout.
            val maxH = maxOf(cardDevice.height, cardNetwork.height)
            val lpDevice = cardDevice.layoutParams
            val lpNetwork = cardNetwork.layoutParams
            lpDevice.height = maxH
            lpNetwork.height = maxH
            cardDevice.layoutParams = lpDevice
            cardNetwork.layoutParams = lpNetwork
        }

        closeBtn.setOnClickListener {
            finish()
        }
    }

    private fun getDeviceInfo(): String {
        // A null or blank maker or model becomes "?"; the release string gets "?" only when null.
        val manufacturer = (Build.MANUFACTURER ?: "").ifBlank { "?" }
        val model = (Build.MODEL ?: "").ifBlank { "?" }
        val androidVer = Build.VERSION.RELEASE ?: "?"
        val sdk = Build.VERSION.SDK_INT
        val abis = Build.SUPPORTED_ABIS.joinToString(", ")

        val (ramTotal, ramFree) = getRamInfo()
        val (storageTotal, storageFree) = getStorageInfo()

        // trimIndent removes the shared indentation and the blank first and last lines, leaving
        // five left-aligned lines.
        return """
            ${manufacturer} ${model}
            Android ${androidVer} (API $sdk)
            CPU: $abis
            RAM: $ramTotal total / $ramFree libre
            Almacenamiento interno: $storageTotal total / $storageFree libre
        """.trimIndent()
    }

    private fun getRamInfo(): Pair<String, String> {
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            // getMemoryInfo fills the passed object in place; availMem is memory available to
            // apps, which is what the "libre" figure shows.
            am.getMemoryInfo(memInfo)
            val total = memInfo.totalMem
            val free = memInfo.availMem
            formatBytes(total) to formatBytes(free)
        } catch (e: Exception) {
            "?" to "?"
        }
    }

    private fun getStorageInfo(): Pair<String, String> {
        return try {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            // Total uses every block of the data partition, free uses only the blocks available to
            // apps.
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            val availableBlocks = stat.availableBlocksLong
            val total = blockSize * totalBlocks
            val free = blockSize * availableBlocks
            formatBytes(total) to formatBytes(free)
        } catch (e: Exception) {
            "?" to "?"
        }
    }

    /**
     * Divides by 1024 per step and picks the largest unit that is at least 1: 1,610,612,736 bytes
     * gives 1.5 GB, 512 bytes gives 0.5 KB. format uses the default locale, so the decimal mark
     * may be a comma.
     */
    private fun formatBytes(bytes: Long): String {
        val kb = bytes / 1024f
        val mb = kb / 1024f
        val gb = mb / 1024f
        return when {
            gb >= 1 -> "%.1f GB".format(gb)
            mb >= 1 -> "%.1f MB".format(mb)
            else    -> "%.1f KB".format(kb)
        }
    }

    // App info
    private fun getAppInfo(): String {
        // Información estática de versión
        val base = try {
            // Android 13 and later take PackageInfoFlags; older versions use the int-flag
            // overload. Flag 0 asks only for basic fields, which include version name and code.
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            val versionName = pInfo.versionName ?: "?"
            // From API 28 longVersionCode holds the full 64-bit code; earlier the int versionCode
            // is widened so both branches yield a Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
            "Versión: $versionName\nBuild: $versionCode"
        } catch (_: Exception) {
            "Versión desconocida"
        }

        // A null entry returns early with a placeholder appended after the version block.
        val last = AppOpenLog.getLastForegroundEntry(this)
        if (last == null) {
            return base + "\n\nÚltima app en primer plano:\n(sin datos todavía)"
        }

        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        // A zero or negative timestamp counts as unset and shows "desconocido" instead of being
        // formatted as the epoch.
        val whenFg = if (last.lastForegroundTime > 0L) {
            sdf.format(Date(last.lastForegroundTime))
        } else {
            "desconocido"
        }

        // Falls back to the raw package name when the package cannot be resolved, for instance
        // after being uninstalled.
        val label = try {
            val ai = packageManager.getApplicationInfo(last.packageName, 0)
            packageManager.getApplicationLabel(ai)?.toString() ?: last.packageName
        } catch (_: Exception) {
            last.packageName
        }

        return base +
            "\n\nÚltima app en primer plano:\n" +
            "$label\n" +
            "Paquete: ${last.packageName}\n" +
            "Última vez: $whenFg"
    }

    private fun getWebViewInfo(): String {
        return try {
            // Gives the currently selected WebView provider package; null and any exception both
            // yield "No disponible".
            val pkgInfo = WebView.getCurrentWebViewPackage()
            if (pkgInfo != null) {
                val pkgName = pkgInfo.packageName
                val version = pkgInfo.versionName
                "$pkgName\nVersión: $version"
            } else {
                "No disponible"
            }
        } catch (_: Exception) {
            "No disponible"
        }
    }

    /**
     * Defaults mean nothing was found: type "Sin conexión" and every address null, which the
     * interface scanners return on no match or on error.
     */
    private data class NetworkDetails(
        val type: String = "Sin conexión",
        val ip: String? = null,
        val mask: String? = null,
        val gateway: String? = null,
        val dns1: String? = null,
        val dns2: String? = null
    )

    /**
     * Returned to onCreate: detailsText fills the network card, statusText and the two flags build
     * the colored connectivity lines.
     */
    private data class NetInfo(
        val detailsText: String,
        val statusText: String,
        val isConnected: Boolean,
        val vpnActive: Boolean
    )

    private fun getNetworkInfo(): NetInfo {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        var isConnected = false
        var statusText = "Sin conexión"
        var details = NetworkDetails()
        var interfaceIp: String? = null
        var vpnActive = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val active = cm.activeNetwork
            if (active != null) {
                val caps = cm.getNetworkCapabilities(active)
                val lp = cm.getLinkProperties(active)

                // When caps is null, details stay at defaults and the status stays "Sin conexión".
                if (caps != null) {
                    val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

                    // Validated means the system confirmed reachability; hasInternet alone still
                    // counts as connected but gets the "sin acceso a Internet" text.
                    isConnected = hasInternet || validated
                    statusText = when {
                        validated -> "Conectado a Internet"
                        hasInternet -> "Conectado sin acceso a Internet"
                        else -> "Sin conexión"
                    }

                    // The first matching transport wins, so a network reporting both Wi-Fi and
                    // cellular is labelled Wi-Fi.
                    val type = when {
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Datos móviles"
                        else -> "Desconocido"
                    }

                    if (lp != null) {
                        // Only the first IPv4 link address is used, so an IPv6-only link shows
                        // neither IP nor mask.
                        val ipAndMask = lp.linkAddresses.firstOrNull { it.address is Inet4Address }?.let {
                            it.address.hostAddress to prefixToMask(it.prefixLength)
                        }

                        val ipAddress = ipAndMask?.first
                        val netmask = ipAndMask?.second

                        // The gateway is taken from the first route whose gateway is IPv4; other
                        // routes are skipped.
                        val gw = lp.routes
                            .firstOrNull { it.gateway is Inet4Address }
                            ?.gateway
                            ?.hostAddress

                        // At most two IPv4 DNS servers are shown; getOrNull leaves dns2 null when
                        // only one exists.
                        val dnsList = lp.dnsServers.filterIsInstance<Inet4Address>()
                        val dns1 = dnsList.getOrNull(0)?.hostAddress
                        val dns2 = dnsList.getOrNull(1)?.hostAddress

                        details = NetworkDetails(
                            type = type,
                            ip = ipAddress,
                            mask = netmask,
                            gateway = gw,
                            dns1 = dns1,
                            dns2 = dns2
                        )
                    } else {
                        // Without link properties the transport type computed above is dropped and
                        // the card shows "Sin conexión".
                        details = NetworkDetails(type = "Sin conexión")
                    }
                }
            }

            // Both scans run regardless of the active network, and interfaceIp prefers the Wi-Fi
            // result, so it can differ from the active network's address.
            val wifiInfo = getWifiDetails()
            val ethInfo = getEthernetDetails()

            interfaceIp = wifiInfo.ip ?: ethInfo.ip
        } else {
            @Suppress("DEPRECATION")
            val info = cm.activeNetworkInfo

            // With no validation signal here, any connected NetworkInfo is reported as full
            // internet access.
            if (info?.isConnected == true) {
                isConnected = true
                statusText = "Conectado a Internet"
            }

            // Sin red activa por API: detectamos por interfaz, sin máscara ni gateway.
            val wifiDetails = getWifiDetails()
            val ethDetails = getEthernetDetails()
            // Wi-Fi is checked first; since the Ethernet scan also matches names containing "lan",
            // this order decides the label for a wlan interface.
            details = when {
                wifiDetails.ip != null -> wifiDetails
                ethDetails.ip != null -> ethDetails
                else -> NetworkDetails()
            }

            // Here interfaceIp equals details.ip, so the later "IP de red" line is never added.
            interfaceIp = details.ip
        }

        // VPN: considerar activa si alguna red tiene transporte VPN
        try {
            // Checks every network, not only the active one; the first with the VPN transport sets
            // the flag. An exception leaves it false.
            for (net in cm.allNetworks) {
                val netCaps = cm.getNetworkCapabilities(net) ?: continue
                if (netCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    vpnActive = true
                    break
                }
            }
        } catch (_: Exception) {
        }

        // Heurística adicional: si en el emulador quedó marcado como Ethernet,
        // lo mostramos como Wi-Fi.
        if (details.type == "Ethernet" && isProbablyEmulator()) {
            details = details.copy(type = "Wi-Fi")
        }

        val netDetailsText = buildString {
            append(details.type)
            if (!interfaceIp.isNullOrBlank()) append("\nIP local: $interfaceIp")
            // The network IP is added only when no interface IP exists or the two differ; equal
            // values appear once, as "IP local".
            details.ip?.let { ip -> if (ip.isNotBlank() && (interfaceIp == null || ip != interfaceIp)) append("\nIP de red: $ip") }
            if (!details.mask.isNullOrBlank()) append("\nMáscara: ${details.mask}")
            if (!details.gateway.isNullOrBlank()) append("\nGateway: ${details.gateway}")
            if (!details.dns1.isNullOrBlank()) append("\nDNS1: ${details.dns1}")
            if (!details.dns2.isNullOrBlank()) append("\nDNS2: ${details.dns2}")

            // The hint appears only when no details and no connection were found; a connected
            // device with default details shows just the type line.
            if (details.type == "Sin conexión" && !isConnected) {
                append("\n(No hay red activa)")
            }
        }.ifBlank {
            // Si por alguna razón no pudimos construir nada, al menos damos un texto genérico.
            if (isConnected) "Red activa (detalle desconocido)" else "Sin conexión"
        }

        return NetInfo(netDetailsText, statusText, isConnected, vpnActive)
    }

    /**
     * Shifts a 32-bit all-ones value left by 32 minus the prefix and reads four octets: 24 gives
     * 0xFFFFFF00, i.e. 255.255.255.0. Lengths outside 0..32 return null, which the card omits.
     */
    private fun prefixToMask(prefix: Int): String? {
        if (prefix !in 0..32) return null
        if (prefix == 0) return "0.0.0.0"
        // The and with 0xFFFFFFFF drops the bits shifted above bit 31 of the Long.
        val mask = (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
        val b1 = (mask shr 24) and 0xFF
        val b2 = (mask shr 16) and 0xFF
        val b3 = (mask shr 8) and 0xFF
        val b4 = mask and 0xFF
        return "$b1.$b2.$b3.$b4"
    }

    private fun getWifiDetails(): NetworkDetails {
        return try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

            var ip: String? = null

            @Suppress("DEPRECATION")
            val dhcp = wm.dhcpInfo
            // An ipAddress of 0 means no DHCP address, which sends control to the interface scan;
            // Formatter turns the packed int into dotted text.
            if (dhcp != null && dhcp.ipAddress != 0) {
                ip = Formatter.formatIpAddress(dhcp.ipAddress)
            }

            if (ip == null) {
                val ifaces = NetworkInterface.getNetworkInterfaces()
                while (ifaces.hasMoreElements()) {
                    val intf = ifaces.nextElement()
                    val name = intf.name
                    // Names containing "wlan" or "wifi" count as Wi-Fi; the first non-loopback
                    // IPv4 address on the first such interface is kept, and the outer break stops
                    // the scan there.
                    if (name.contains("wlan") || name.contains("wifi")) {
                        val addrs = intf.inetAddresses
                        while (addrs.hasMoreElements()) {
                            val addr = addrs.nextElement()
                            if (!addr.isLoopbackAddress && addr is Inet4Address) {
                                ip = addr.hostAddress
                                break
                            }
                        }
                        if (ip != null) break
                    }
                }
            }

            if (ip == null) NetworkDetails() else NetworkDetails(type = "Wi-Fi", ip = ip)
        } catch (_: Exception) {
            NetworkDetails()
        }
    }

    private fun getEthernetDetails(): NetworkDetails {
        return try {
            var ip: String? = null
            val ifaces = NetworkInterface.getNetworkInterfaces()
            while (ifaces.hasMoreElements()) {
                val intf = ifaces.nextElement()
                val name = intf.name
                // Names containing "eth" or "lan" match, which includes wlan interfaces; the first
                // non-loopback IPv4 address found is returned as Ethernet.
                if (name.contains("eth") || name.contains("lan")) {
                    val addrs = intf.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val addr = addrs.nextElement()
                        if (!addr.isLoopbackAddress && addr is Inet4Address) {
                            ip = addr.hostAddress
                            break
                        }
                    }
                    if (ip != null) break
                }
            }
            if (ip == null) NetworkDetails() else NetworkDetails(type = "Ethernet", ip = ip)
        } catch (_: Exception) {
            NetworkDetails()
        }
    }

    /**
     * True if any single test matches; tests are case-sensitive prefix, substring or equality
     * checks, and null properties become empty strings that match none of them.
     */
    private fun isProbablyEmulator(): Boolean {
        val fp = Build.FINGERPRINT ?: ""
        val model = Build.MODEL ?: ""
        val manufacturer = Build.MANUFACTURER ?: ""
        val product = Build.PRODUCT ?: ""
        val brand = Build.BRAND ?: ""
        val device = Build.DEVICE ?: ""

        return fp.startsWith("generic")
                || fp.startsWith("unknown")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for x86")
                || manufacturer.contains("Genymotion")
                || (brand.startsWith("generic") && device.startsWith("generic"))
                || product == "google_sdk"
    }
}
