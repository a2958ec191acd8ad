/*
 * Checks three network rules through the SystemBridge channel. First, when a network identity
 * exists and when an operator change is reported. Second, that a move from Wi-Fi to mobile data
 * holds an armed session until handover is allowed. Third, that no hold happens while the session
 * is disarmed or after prepareForSideload. Every underlay change after the first goes through the
 * underlay helper, which sets the network, runs the same poll the app would, and pumps before the
 * checks.
 */
package ir.teldatra.vpn_client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J12 rules. The app's network callback and poll belong to the first test of the process only, so
 * each underlay change is also handed to SystemBridge.onUnderlayEvent, as a poll tick would
 * (a second look at an unchanged underlay does nothing).
 */
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    private val ch = SystemBridge.CHANNEL

    private fun underlay(host: Host, spec: String) {
        host.net(spec)
        SystemBridge.onUnderlayEvent(host.app, "poll")
        host.pump()
    }

    @Test
    fun networkIdentityNeedsGatewayDnsOrAnOperatorAndAnOperatorChangeIsReported() {
        val host = Host()
        host.launch()
        host.net("wifi validated active domains=lan")
        // Search domains alone give no identity: an empty map, not a partial one.
        assertEquals(emptyMap<String, String>(), host.call(ch, "networkIdentity").value)
        underlay(host, "cell validated active")
        // A cellular network without an operator code gives no identity either.
        assertEquals(emptyMap<String, String>(), host.call(ch, "networkIdentity").value)
        underlay(host, "cell validated active operator=43211")
        // On cellular the material is the operator code alone, 43211 here.
        assertEquals(mapOf("transport" to "cell", "material" to "43211"), host.call(ch, "networkIdentity").value)
        // Drained so that only the change from 43211 to 43235 is looked for, which is reported
        // with reason carrier.
        host.takeSent()
        underlay(host, "cell validated active operator=43235")
        assertTrue("event networkPathChanged {\"reason\":\"carrier\",\"transport\":\"cell\"}" in host.takeSent())
    }

    @Test
    fun moveToMobileDataHoldsUntilHandoverIsAllowed() {
        val host = Host()
        host.consent(true)
        host.launch()
        underlay(host, "wifi validated active")
        host.call(ch, "setKillSwitchEnabled", true)
        host.call(ch, "setSessionArmed", true)
        host.takeSent()

        // For an armed session, the move from Wi-Fi to cell is held: the kill switch comes up and
        // V2ray is told to stop.
        underlay(host, "cell validated active")
        assertTrue(host.runUntil(5_000) { host.call(ch, "isKillSwitchActive").value == true })
        assertTrue("service start V2rayVPNService ir.teldatra.vpn_client.V2RAY_STOP" in host.takeSent())

        host.call(ch, "setMobileDataHandover", true)
        host.expectSent("event killSwitchReleased \"handoff\"")
        assertEquals(false, host.call(ch, "isKillSwitchActive").value)
        // Disarmed at the end so the armed state does not outlast the test.
        host.call(ch, "setSessionArmed", false)
    }

    @Test
    fun noHoldWhileTheSessionIsDisarmedOrAnInstallIsQuiet() {
        val host = Host()
        host.consent(true)
        host.launch()
        // The kill switch is on before any underlay, so only the disarmed state, or later the
        // install, can explain why no hold follows.
        host.call(ch, "setKillSwitchEnabled", true)
        underlay(host, "wifi validated active")
        host.takeSent()

        underlay(host, "none") // disarmed
        // Waits a second so that a hold coming late would still show in the sent lines.
        host.waitMs(1_000)
        var sent = host.takeSent()
        assertTrue(sent.toString(), sent.none { "KillSwitchVpnService" in it || "V2RAY_STOP" in it })

        underlay(host, "wifi validated active")
        host.call(ch, "setSessionArmed", true)
        // Marks an install, during which losing the underlay must not hold traffic even while the
        // session is armed.
        host.call(ch, "prepareForSideload")
        host.takeSent()
        underlay(host, "none") // armed, but installing
        host.waitMs(1_000)
        sent = host.takeSent()
        assertTrue(sent.toString(), sent.none { "KillSwitchVpnService" in it || "V2RAY_STOP" in it })
        assertEquals(false, host.call(ch, "isKillSwitchActive").value)
        host.call(ch, "setSessionArmed", false)
    }
}
