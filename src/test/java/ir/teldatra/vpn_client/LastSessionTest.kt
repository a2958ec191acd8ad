package ir.teldatra.vpn_client

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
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

    private fun snapshot(host: Host) = File(host.app.noBackupFilesDir, "last_session.bin")

    @Test
    fun savedAwgSessionIsEncryptedAndRestoredAndKeepAliveLeavesItAlone() {
        val echo = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            val buf = ByteArray(2048)
            try { while (true) DatagramPacket(buf, buf.size).also { echo.receive(it); echo.send(it) } } catch (_: Exception) {}
        }
        val host = Host()
        host.consent(true)
        host.launch()
        try {
            LastSession.saveAwg(host.app, awgConf(echo.localPort), "home awg")
            assertFalse(String(snapshot(host).readBytes(), Charsets.ISO_8859_1).contains("PrivateKey"))

            val done = AtomicBoolean()
            thread { SessionRestore.run(host.app); done.set(true) }
            assertTrue(host.runUntil(20_000) { done.get() })
            assertEquals(true, host.call(ch, "isAwgActive").value)

            // Armed with AWG up: the keep-alive job must not restore over the live tunnel.
            host.call(ch, "setSessionArmed", true)
            host.takeSent()
            assertEquals(1, host.runJobs())
            host.waitMs(300)
            assertTrue(host.takeSent().none { "KillSwitchVpnService" in it })
        } finally {
            host.call(ch, "stopAwg")
            echo.close()
        }
    }

    @Test
    fun unreadableSnapshotIsDeletedOnLoad() {
        val host = Host()
        val file = snapshot(host)
        LastSession.saveAwg(host.app, "[Interface]", "x")
        val tampered = file.readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() }
        file.writeBytes(tampered)
        assertNull(LastSession.load(host.app))
        assertFalse(file.exists())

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

        assertEquals(1, host.runJobs())
        val restore = "service start KillSwitchVpnService ${KillSwitchVpnService.ACTION_RESTORE}"
        val seen = mutableListOf<String>()
        host.runUntil(3_000) { seen += host.takeSent(); restore in seen && "event restoreRequested null" in seen }
        assertTrue(seen.toString(), restore in seen && "event restoreRequested null" in seen)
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

        assertEquals(1, host.runJobs())
        host.waitMs(300)
        val sent = host.takeSent()
        assertTrue(sent.toString(), sent.none { "KillSwitchVpnService" in it || "restoreRequested" in it })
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
