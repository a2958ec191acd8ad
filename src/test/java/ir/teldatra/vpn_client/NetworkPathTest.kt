/*
 * Checks the armed-session path end to end. With a tunnel session saved, the kill switch on and
 * the session armed, losing the underlay must stop the V2ray service and start
 * KillSwitchVpnService. When Wi-Fi comes back, the app must hand off, release the kill switch and
 * bring the AWG tunnel up again. The test first starts a tunnel against a local UDP echo so that a
 * session is saved, then stops it before arming. Each stage is judged both by the lines the app
 * sent and by the channel's isKillSwitchActive and isAwgActive answers.
 */
package ir.teldatra.vpn_client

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
        // Its port is put into the AWG config that startAwg uses below.
        val echo = Host.udpEcho()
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
            assertEquals("success", host.call(ch, "startAwg", mapOf("conf" to Host.awgConf(echo.localPort), "name" to "home")).kind)
            host.call(ch, "stopAwg")
            host.call(ch, "setKillSwitchEnabled", true)
            host.call(ch, "setSessionArmed", true)
            // Drains what arming sent, so the checks below see only what the loss causes.
            host.takeSent()

            // With no underlay at all, the event names the transport as unknown.
            host.net("none")
            host.expectSent("event networkPathChanged {\"reason\":\"lost\",\"transport\":\"unknown\"}",
                "service start V2rayVPNService ir.teldatra.vpn_client.V2RAY_STOP",
                "service start KillSwitchVpnService")
            // Waits, with a 5000 ms limit, for the kill switch to report itself active.
            assertTrue(host.runUntil(5_000) { host.call(ch, "isKillSwitchActive").value == true })
            assertEquals(false, host.call(ch, "isAwgActive").value)

            host.net("wifi validated active gw=192.168.1.1 dns=192.168.1.1")
            host.expectSent("event networkPathChanged {\"reason\":\"available\",\"transport\":\"wifi\"}",
                "service start KillSwitchVpnService ${KillSwitchVpnService.ACTION_HANDOFF}",
                "event killSwitchReleased \"handoff\"")
            assertTrue(host.runUntil(10_000) { host.call(ch, "isAwgActive").value == true })
            assertEquals(false, host.call(ch, "isKillSwitchActive").value)
        } finally {
            host.call(ch, "stopAwg")
            echo.close()
        }
    }
}
