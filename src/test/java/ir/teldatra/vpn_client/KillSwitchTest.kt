/*
 * Tests for the kill-switch VPN service, driven through the "snet/system" channel on a Robolectric
 * host. The tests cover the following cases. Starting needs VPN consent and posts a foreground
 * notification that carries the title passed in. Stopping emits killSwitchReleased and ends the
 * protect listener. The protect server answers 0 only when a descriptor comes with the request.
 * protectedUdpQuery works only while the guard is live. Handing the tun to a tunnel and draining
 * it back toggles both the active flag and the persisted lockdown flag. The quick-settings tile
 * and the disconnect broadcast each stop the tunnel.
 */
package ir.teldatra.vpn_client

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KillSwitchTest {
    /**
     * JUnit creates a new test-class instance for every test, so each test gets a fresh Host.
     */
    private val host = Host()

    private fun call(method: String, args: Any? = null) = host.call("snet/system", method, args)

    /**
     * Stops the kill switch after each test, skipped when the test never launched the activity.
     */
    @After
    fun stopKillSwitch() {
        if (host.main != null) call("stopKillSwitch")
    }

    @Test
    fun killSwitchComesUpDrainsAndIsReleased() {
        host.launch()
        // Without consent the start is refused before the guard can come up.
        assertEquals("without VPN consent", false, call("startKillSwitch").value)
        host.consent(true)
        // The title and body in the map become the foreground notification's text, checked below
        // through its android.title extra.
        assertEquals(true, call("startKillSwitch", mapOf("title" to "Guard", "body" to "Blocked")).value)
        assertEquals(true, call("isKillSwitchActive").value)
        assertEquals(true, call("isVpnInterfaceUp").value)
        assertEquals(true, call("systemVpnState").let { (it.value as Map<*, *>)["live"] })
        assertEquals(true, call("rebindUnderlyingNetworks").value)
        val service = host.service(KillSwitchVpnService::class.java.name)!!
        // 7101 is the id the service posts its foreground notification under.
        assertEquals(7101, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Guard", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        host.takeSent()
        call("stopKillSwitch")
        assertTrue(host.takeSent().contains("event killSwitchReleased \"stop\""))
        // waitUntilVpnReleased, given 1000, reports true once the interface is gone; after that
        // the guard is inactive and rebinding fails.
        assertEquals(true, call("waitUntilVpnReleased", 1000).value)
        assertEquals(false, call("isKillSwitchActive").value)
        assertEquals(false, call("rebindUnderlyingNetworks").value)
    }

    @Test
    fun protectServerAnswersZeroOnlyForAPassedDescriptor() {
        host.consent(true)
        host.launch()
        // The path from vpnProtectPath must equal existingProtectPath, so both calls name the same
        // listening socket.
        val path = call("vpnProtectPath").value as String
        assertEquals(path, call("existingProtectPath").value)
        // The server replies 0 only when the request passes a file descriptor, and 1 when it does
        // not.
        assertEquals(0, host.protect(path, passFd = true))
        assertEquals(1, host.protect(path, passFd = false))
        call("stopKillSwitch")
        // The listener thread is named snet-protect; stopping the kill switch must end it.
        assertTrue("the listener ends with the kill switch", Thread.getAllStackTraces().keys.none { it.name == "snet-protect" })
    }

    @Test
    fun protectedUdpQueryGoesOnlyThroughALiveGuard() {
        val echo = Host.udpEcho()
        host.launch()
        val query = mapOf("host" to "127.0.0.1", "port" to echo.localPort, "packet" to byteArrayOf(7, 8, 9))
        // With no kill switch running, the query is not sent and returns null.
        assertNull("no kill switch, no send", call("protectedUdpQuery", query).value)
        host.consent(true)
        call("startKillSwitch")
        // With the guard live, the echo server sends back the same three bytes.
        assertArrayEquals(byteArrayOf(7, 8, 9), call("protectedUdpQuery", query).value as ByteArray)
        assertNull(call("protectedUdpQuery", query + ("host" to "localhost")).value)
        assertNull(call("protectedUdpQuery", query + ("packet" to byteArrayOf(1))).value)
        echo.close()
    }

    @Test
    fun attachHandsTheTunToATunnelAndDetachDrainsAgain() {
        host.consent(true)
        host.launch()
        call("startKillSwitch")
        // While a tunnel holds the tun, the guard is inactive and lockdown is not persisted.
        assertNotNull(KillSwitchVpnService.attachSessionTun())
        assertFalse(KillSwitchVpnService.active)
        assertFalse(SystemBridge.isLockdownPersisted(host.app))
        // Draining takes the tun back and turns both flags on again; once the kill switch has
        // stopped, there is nothing to drain and the flag stays off.
        assertTrue(KillSwitchVpnService.detachSessionToDrain())
        assertTrue(KillSwitchVpnService.active)
        assertTrue(SystemBridge.isLockdownPersisted(host.app))
        call("stopKillSwitch")
        assertFalse(KillSwitchVpnService.detachSessionToDrain())
        assertFalse(SystemBridge.isLockdownPersisted(host.app))
    }

    @Test
    fun tileShowsTheRemarkWhileUpAndAClickStopsTheTunnel() {
        host.consent(true)
        host.launch()
        call("setLastRemark", "Frankfurt")
        call("startKillSwitch")
        // While the guard is up, the tile shows the saved remark as its subtitle in state 2.
        assertEquals("label=S NET VPN subtitle=Frankfurt state=2", host.tile(click = false))
        host.takeSent()
        host.tile(click = true)
        // Clicking the tile sends V2RAY_USER_STOP to the tunnel service.
        assertTrue(host.takeSent().contains("service start V2rayVPNService ir.teldatra.vpn_client.V2RAY_USER_STOP"))
    }

    @Test
    fun disconnectActionTellsDartAndReleasesTheKillSwitch() {
        host.consent(true)
        host.launch()
        call("setSessionArmed", true)
        call("startKillSwitch")
        host.takeSent()
        // The disconnect broadcast tells Dart with userDisconnect, releases the kill switch and
        // disarms the session.
        host.broadcast(Intent(UserDisconnectReceiver.ACTION).setClass(host.app, UserDisconnectReceiver::class.java))
        assertTrue(host.takeSent().contains("event userDisconnect null"))
        assertEquals(false, call("isKillSwitchActive").value)
        assertFalse(SystemBridge.isSessionArmed(host.app))
    }
}
