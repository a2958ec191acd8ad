package ir.teldatra.vpn_client

import android.content.Intent
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AwgTest {
    private val host = Host()
    private val echoed = AtomicInteger()
    private val echo = Host.udpEcho(echoed)
    private val smokeFile = File("/data/local/tmp/snet_smoke_awg.conf")

    @After
    fun tearDown() {
        if (host.main != null) host.call("snet/system", "stopAwg")
        echo.close()
        smokeFile.delete()
    }

    private fun sys(method: String, args: Any? = null) = host.call("snet/system", method, args)

    @Test
    fun startTrafficHandshakeStopThroughTheChannel() {
        host.launch()
        host.consent(true)
        host.traffic(1000, 100)
        val started = sys("startAwg", mapOf("conf" to Host.awgConf(echo.localPort), "name" to "home awg"))
        assertEquals(started.toString(), "success", started.kind)
        assertTrue(host.takeSent().contains("service start AwgVpnForeground"))
        assertEquals(true, sys("isAwgActive").value)

        host.traffic(6000, 1300)
        val traffic = sys("awgTraffic").value as Map<*, *>
        assertEquals(5000L, traffic["rxBytes"])
        assertEquals(1200L, traffic["txBytes"])
        assertTrue(traffic.keys.containsAll(listOf("downloadSpeed", "uploadSpeed", "durationSec")))

        var handshake = -1L
        assertTrue(host.runUntil(8000) { handshake = sys("awgLastHandshake").value as Long; handshake > 0 })
        assertTrue(echoed.get() > 0)

        assertEquals("success", sys("stopAwg").kind)
        assertTrue(host.takeSent().contains("service stopped AwgVpnForeground"))
        assertEquals(false, sys("isAwgActive").value)
        assertEquals(null, sys("awgTraffic").value)
    }

    @Test
    fun smokeIntentBringsTheTunnelUpFromTheDeviceFile() {
        smokeFile.parentFile?.mkdirs()
        smokeFile.writeText(Host.awgConf(echo.localPort))
        host.consent(true)
        host.launch(Intent(MainActivity.ACTION_SMOKE_AWG).putExtra("name", "smoke1"))
        assertTrue(host.runUntil(10_000) { AwgTunnelController.active })
        assertEquals(true, sys("isAwgActive").value)
        assertTrue(host.takeSent().contains("service start V2rayVPNService ir.teldatra.vpn_client.V2RAY_STOP"))
    }

    @Test
    fun startAwgRefusesBlankUnauthorisedAndUnreadableConfigs() {
        host.launch()
        host.consent(false)
        val blank = sys("startAwg", mapOf("conf" to "  ", "name" to "x"))
        assertEquals("error", blank.kind)
        assertEquals("awg: missing config", blank.value)

        val denied = sys("startAwg", mapOf("conf" to Host.awgConf(echo.localPort), "name" to "x"))
        assertEquals("awg: VPN_NOT_AUTHORIZED", denied.value)
        assertTrue(denied.details.toString().contains("=== AWG diag ==="))

        host.consent(true)
        val bad = sys("startAwg", mapOf("conf" to "hello", "name" to "x"))
        assertTrue(bad.value.toString(), bad.value.toString().startsWith("awg: AWG_PARSE_FAILED"))
        assertTrue(bad.details.toString().contains("=== AWG diag ==="))

        assertTrue(host.takeSent().none { it.startsWith("service start") })
        assertEquals(false, sys("isAwgActive").value)
    }
}
