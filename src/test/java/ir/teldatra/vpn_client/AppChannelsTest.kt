package ir.teldatra.vpn_client

import android.content.Context
import android.content.Intent
import dev.cydenor.flutter_v2ray_client.v2ray.utils.TunnelTrace
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppChannelsTest {
    private val host = Host()

    private fun call(method: String, args: Any? = null) = host.call("snet/system", method, args)

    @Test
    fun startAttachesTheChannelsAndCleanUpDetachesThem() {
        host.launch()
        assertEquals("success false", call("isAwgActive").toString())
        assertEquals("notImplemented", call("noSuchMethod").kind)
        assertTrue(SystemBridge.isUiAttached())
        host.finishActivity()
        assertFalse(SystemBridge.isUiAttached())
    }

    @Test
    fun launcherAppsAreOtherAppsSortedByLabelWithPngIcons() {
        host.installApp("com.example.zeta", "zeta")
        host.installApp("com.example.alpha", "Alpha")
        host.launch()
        @Suppress("UNCHECKED_CAST")
        val apps = host.call("snet/apps", "listLauncherApps").value as List<Map<String, Any>>
        assertEquals(listOf("com.example.alpha", "com.example.zeta"), apps.map { it["packageName"] })
        assertEquals(listOf("Alpha", "zeta"), apps.map { it["label"] })
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        assertArrayEquals(png, (apps[0]["icon"] as ByteArray).copyOf(4))
        assertEquals("notImplemented", host.call("snet/apps", "listApps").kind)
    }

    @Test
    fun launchHintOnANewIntentIsConsumedOnce() {
        host.launch()
        assertEquals(false, call("consumeTileConnect").value)
        host.app.startActivity(
            Intent(host.app, MainActivity::class.java).putExtra("tile_connect", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        host.takeSent()
        assertEquals(true, call("consumeTileConnect").value)
        assertEquals(false, call("consumeTileConnect").value)
    }

    @Test
    fun tileSpeaksPersianAndOpensTheAppWhileDown() {
        host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.ui.locale", "fa").commit()
        host.launch()
        assertEquals("label=وی‌پی‌ان اس نت subtitle=قطع state=1", host.tile(click = false))
        host.tile(click = true)
        assertTrue(host.takeSent().contains("activity MainActivity {\"tile_connect\":true}"))
        assertEquals(true, call("requestAddQsTile").value)
    }

    @Test
    fun nativeExecutableServesOnlyPackagedLibNames() {
        host.launch()
        assertTrue((call("nativeExecutable", "libtun2socks.so").value as String).endsWith("/libtun2socks.so"))
        assertNull(call("nativeExecutable", "../libx.so").value)
        assertNull(call("nativeExecutable", "libmissing.so").value)
    }

    @Test
    fun systemVpnStateWithoutALiveServiceAsksTheSystemThenWhatWasPersisted() {
        host.launch()
        assertEquals(mapOf("alwaysOn" to false, "lockdown" to false, "live" to false), call("systemVpnState").value)
        host.app.getSharedPreferences(SystemBridge.PREFS, Context.MODE_PRIVATE).edit()
            .putInt("sys_always_on", 1).putInt("sys_lockdown", 1).commit()
        assertEquals(mapOf("alwaysOn" to null, "lockdown" to true, "live" to false), call("systemVpnState").value)
        host.vpn(alwaysOn = true, lockdown = true)
        assertEquals(mapOf("alwaysOn" to true, "lockdown" to true, "live" to false), call("systemVpnState").value)
        assertEquals(true, call("isAlwaysOnVpn").value)
        assertEquals(true, call("openVpnSettings").value)
        assertTrue(host.takeSent().any { it.startsWith("activity android.settings.VPN_SETTINGS") })
    }

    @Test
    fun tunnelTraceJoinsStateAwgDumpAndTunnelTrace() {
        host.launch()
        TunnelTrace.add("xray marker")
        val trace = call("tunnelTrace", mapOf("lines" to 10)).value as String
        assertTrue(trace.startsWith("sdk=35 vpnUp=false killSwitchPref=false sessionTun=false"))
        assertTrue(trace.contains("=== AWG diag ==="))
        assertTrue(trace.contains(" xray marker\n"))
    }

    @Test
    fun userReleaseDisarmsTellsDartOnceAndRefusesNewStarts() {
        host.consent(true)
        host.launch()
        call("setSessionArmed", true)
        assertEquals(true, call("startKillSwitch").value)
        host.takeSent()
        call("releaseUserSession", mapOf("proxyOnly" to false))
        val sent = host.takeSent()
        assertTrue(sent.contains("event userDisconnect null"))
        assertTrue(sent.any { it.startsWith("event killSwitchReleased") })
        assertFalse(SystemBridge.isSessionArmed(host.app))
        assertEquals(true, call("consumeUserDisconnect").value)
        assertEquals(false, call("consumeUserDisconnect").value)
        // Within the release window no new kill switch is started for a protect path.
        assertNull(call("vpnProtectPath").value)
        assertEquals(false, call("isKillSwitchActive").value)
    }
}
