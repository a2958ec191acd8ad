package ir.teldatra.vpn_client

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J12 network path, through the app's own network callback. Alone in its class on purpose. */
@RunWith(RobolectricTestRunner::class)
class NetworkPathTest {
    private val ch = SystemBridge.CHANNEL

    @Test
    fun armedSessionIsHeldWhileTheUnderlayIsGoneAndRestoredWhenItReturns() {
        val echo = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            val buf = ByteArray(2048)
            try { while (true) DatagramPacket(buf, buf.size).also { echo.receive(it); echo.send(it) } } catch (_: Exception) {}
        }
        val host = Host()
        host.consent(true)
        host.launch()
        try {
            host.net("wifi validated active gw=192.168.1.1 dns=192.168.1.1,9.9.9.9 domains=lan")
            assertTrue("event networkPathChanged {\"reason\":\"available\",\"transport\":\"wifi\"}" in host.takeSent())
            assertEquals(
                mapOf("transport" to "wifi", "material" to "192.168.1.1|192.168.1.1|9.9.9.9|lan"),
                host.call(ch, "networkIdentity").value,
            )

            // A session saved by a tunnel that came up, then an armed session with the kill switch on.
            assertEquals("success", host.call(ch, "startAwg", mapOf("conf" to awgConf(echo.localPort), "name" to "home")).kind)
            host.call(ch, "stopAwg")
            host.call(ch, "setKillSwitchEnabled", true)
            host.call(ch, "setSessionArmed", true)
            host.takeSent()

            host.net("none")
            collect(host,
                "event networkPathChanged {\"reason\":\"lost\",\"transport\":\"unknown\"}",
                "service start V2rayVPNService ir.teldatra.vpn_client.V2RAY_STOP",
                "service start KillSwitchVpnService")
            assertTrue(host.runUntil(5_000) { host.call(ch, "isKillSwitchActive").value == true })
            assertEquals(false, host.call(ch, "isAwgActive").value)

            host.net("wifi validated active gw=192.168.1.1 dns=192.168.1.1")
            collect(host,
                "event networkPathChanged {\"reason\":\"available\",\"transport\":\"wifi\"}",
                "service start KillSwitchVpnService ${KillSwitchVpnService.ACTION_HANDOFF}",
                "event killSwitchReleased \"handoff\"")
            assertTrue(host.runUntil(10_000) { host.call(ch, "isAwgActive").value == true })
            assertEquals(false, host.call(ch, "isKillSwitchActive").value)
        } finally {
            host.call(ch, "stopAwg")
            echo.close()
        }
    }

    /** What the app sends until all of [wanted] were seen; fails if one never comes. */
    private fun collect(host: Host, vararg wanted: String): List<String> {
        val seen = mutableListOf<String>()
        host.runUntil(8_000) { seen += host.takeSent(); wanted.all { it in seen } }
        for (w in wanted) assertTrue("missing $w in $seen", w in seen)
        return seen
    }

    private fun awgConf(port: Int) = """
        [Interface]
        PrivateKey = f4yIDbDa8E7pGv89DzTVc6Ozlt6fY9WEykYulOiFIj8=
        Address = 10.8.0.2/32
        DNS = 1.1.1.1
        Jc = 4
        Jmin = 40
        Jmax = 70
        S1 = 0
        S2 = 0
        H1 = 1
        H2 = 2
        H3 = 3
        H4 = 4

        [Peer]
        PublicKey = afjSvqH1O4Pyy257DGzaiGEUblLKGD5DQ4h3XsF5Dzo=
        AllowedIPs = 0.0.0.0/0
        Endpoint = 127.0.0.1:$port
        PersistentKeepalive = 2
    """.trimIndent() + "\n"
}
