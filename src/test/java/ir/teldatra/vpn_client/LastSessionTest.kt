/*
 * Tests for the saved last session and its restore. A snapshot written by LastSession.saveAwg sits
 * in noBackupFilesDir. The kill switch's restore action brings that session back and hands off to
 * AWG. A snapshot whose bytes have been altered, or that cannot be read, is deleted on load.
 * Disarming deletes the snapshot. The keep-alive job, run through runJobs, asks for a restore only
 * when the session is armed, nothing is up and no install is in its quiet state.
 */
package ir.teldatra.vpn_client

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J10 last session and J11 keep-alive restore. */
@RunWith(RobolectricTestRunner::class)
class LastSessionTest {
    private val ch = SystemBridge.CHANNEL

    /**
     * The snapshot file that LastSession writes and the tests inspect.
     */
    private fun snapshot(host: Host) = File(host.app.noBackupFilesDir, "last_session.bin")

    @Test
    fun killSwitchRestoreBringsTheSavedAwgSessionBackAndKeepAliveLeavesItAlone() {
        val echo = Host.udpEcho()
        val host = Host()
        host.consent(true)
        try {
            LastSession.saveAwg(host.app, Host.awgConf(echo.localPort), "home awg")
            // Decoding as ISO-8859-1 maps each byte to one character, so the search works on
            // binary data; the PrivateKey text must not appear in plain form.
            assertFalse(String(snapshot(host).readBytes(), Charsets.ISO_8859_1).contains("PrivateKey"))

            // No UI attached (an earlier test's engine is gone): the kill switch restores the
            // session itself, handing off to AWG.
            SystemBridge.unregister()
            host.app.startService(Intent(host.app, KillSwitchVpnService::class.java).setAction(KillSwitchVpnService.ACTION_RESTORE))
            // The restore starts the AWG tunnel within 20000, then the kill switch hands off and
            // stops.
            assertTrue(host.runUntil(20_000) { AwgTunnelController.active })
            host.expectSent("service start KillSwitchVpnService ${KillSwitchVpnService.ACTION_HANDOFF}", "service stopped KillSwitchVpnService")

            // Armed with AWG up: the keep-alive job must not restore over the live tunnel.
            host.launch()
            host.call(ch, "setSessionArmed", true)
            host.takeSent()
            // One job runs; with AWG live it must not start KillSwitchVpnService.
            assertEquals(1, host.runJobs())
            host.waitMs(300)
            assertTrue(host.takeSent().none { "KillSwitchVpnService" in it })
        } finally {
            // The finally block relaunches the activity if needed so stopAwg can still be called,
            // then closes the echo socket.
            if (host.main == null) host.launch()
            host.call(ch, "stopAwg")
            echo.close()
        }
    }

    @Test
    fun unreadableSnapshotIsDeletedOnLoad() {
        val host = Host()
        val file = snapshot(host)
        LastSession.saveAwg(host.app, "[Interface]", "x")
        // Changing the last byte by one must make load return null and delete the file.
        val tampered = file.readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() }
        file.writeBytes(tampered)
        assertNull(LastSession.load(host.app))
        assertFalse(file.exists())

        // Bytes that are not a snapshot at all are treated the same way.
        file.writeBytes("not a snapshot".toByteArray())
        assertNull(LastSession.load(host.app))
        assertFalse(file.exists())
    }

    @Test
    fun disarmClearsTheLastSession() {
        val host = Host()
        host.launch()
        LastSession.saveAwg(host.app, "[Interface]", "x")
        host.call(ch, "setSessionArmed", true)
        assertTrue(snapshot(host).exists())
        // Disarming deletes the snapshot that arming left in place.
        host.call(ch, "setSessionArmed", false)
        assertFalse(snapshot(host).exists())
    }

    @Test
    fun keepAliveJobRestoresAnArmedSessionWithNothingUp() {
        val host = Host()
        host.consent(true)
        host.launch()
        host.call(ch, "setSessionArmed", true)
        host.takeSent()

        // Armed with nothing up, the one job run starts the restore action and emits
        // restoreRequested.
        assertEquals(1, host.runJobs())
        val restore = "service start KillSwitchVpnService ${KillSwitchVpnService.ACTION_RESTORE}"
        host.expectSent(restore, "event restoreRequested null")
        host.call(ch, "stopKillSwitch")
    }

    @Test
    fun keepAliveJobStaysOutWhileAnInstallIsQuiet() {
        val host = Host()
        host.consent(true)
        host.launch()
        host.call(ch, "setSessionArmed", true)
        host.call(ch, "prepareForSideload")
        host.takeSent()

        // The quiet state set by prepareForSideload keeps the job from restoring even though the
        // session is armed.
        assertEquals(1, host.runJobs())
        host.waitMs(300)
        val sent = host.takeSent()
        assertTrue(sent.toString(), sent.none { "KillSwitchVpnService" in it || "restoreRequested" in it })
    }
}
