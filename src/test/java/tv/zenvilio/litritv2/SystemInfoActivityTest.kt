package tv.zenvilio.litritv2

import android.app.ActivityManager
import android.app.Application
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.widget.TextView
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView
import tv.zenvilio.litritv2.monitor.AppOpenLog

@RunWith(RobolectricTestRunner::class)
class SystemInfoActivityTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Builds capabilities for a network with the given transports, marked as having internet and
     * as validated.
     */
    private fun caps(vararg transports: Int) = ShadowNetworkCapabilities.newInstance().also { c ->
        transports.forEach { shadowOf(c).addTransportType(it) }
        shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    @Test
    fun showsDeviceAppWebViewAndNetworkDetails() {
        ShadowBuild.setManufacturer("Zenvilio")
        ShadowBuild.setModel("Box 4K")
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 3_221_225_472L; availMem = 1_536L })
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "121.0" })
        AppOpenLog.onForeground(app, "com.example.player")

        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The shadow's default active network is used as the Wi-Fi network.
        val wifi = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(wifi, caps(NetworkCapabilities.TRANSPORT_WIFI))
        shadowOf(cm).setLinkProperties(wifi, LinkProperties().apply {
            // The /24 prefix gives mask 255.255.255.0. The route with a null destination is a
            // default route through gateway 192.0.2.1.
            addLinkAddress(LinkAddress("192.0.2.30/24"))
            addRoute(RouteInfo(null, InetAddress.getByName("192.0.2.1"), null, RouteInfo.RTN_UNICAST))
            addDnsServer(InetAddress.getByName("192.0.2.53"))
        })
        // A second network with id 99 is added beside the active one. Its VPN transport is what
        // the "VPN: Activa" line reflects.
        val vpn = ShadowNetwork.newInstance(99)
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(vpn, caps(NetworkCapabilities.TRANSPORT_VPN))

        val a = Robolectric.buildActivity(SystemInfoActivity::class.java).setup().get()
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

        val device = text(R.id.textDeviceValue)
        assertTrue(device.startsWith("Zenvilio Box 4K\nAndroid "))
        assertTrue(device.contains("RAM: 3.0 GB total / 1.5 KB libre"))
        val appInfo = text(R.id.textAppValue)
        assertTrue(appInfo.startsWith("Versión: 2.0\nBuild: 1"))
        assertTrue(appInfo.contains("Paquete: com.example.player"))
        assertEquals("com.android.webview\nVersión: 121.0", text(R.id.textWebViewValue))

        val network = text(R.id.textNetworkValue)
        assertTrue(network.startsWith("Wi-Fi"))
        listOf("IP de red: 192.0.2.30", "Máscara: 255.255.255.0", "Gateway: 192.0.2.1", "DNS1: 192.0.2.53")
            .forEach { assertTrue(it, network.contains(it)) }
        assertEquals("● Conectado a Internet\n● VPN: Activa", text(R.id.textConnectivityValue))
    }
}
