/*
 * Exercises the Xray path of the V2ray service against local sockets. A loopback listener that
 * only counts accepted connections is the VLESS server, another echoes bytes back, and a free port
 * serves as the SOCKS inbound. Each test starts the service one way (the smoke activity action, a
 * direct start command, or the restore action with SessionRestore) and waits for the core to run.
 * It then checks broadcasts, the saved session and the traffic counters. seen gathers every line
 * the app sent while waiting, so order checks can look across waits, and tearDown sends a user
 * stop and waits for the service and session tun to go before closing the sockets.
 */
package ir.teldatra.vpn_client

import android.content.Intent
import dev.cydenor.flutter_v2ray_client.v2ray.core.V2rayCoreManager
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs.V2RAY_SERVICE_COMMANDS
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs.V2RAY_STATES
import dev.cydenor.flutter_v2ray_client.v2ray.utils.Utilities
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class XrayTest {
    private val host = Host()
    private val core = V2rayCoreManager.getInstance()
    /**
     * Accepts each connection and closes it at once, counting it in accepted.
     */
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val accepted = AtomicInteger()
    /**
     * A port found free by opening and closing a socket, then used as the SOCKS inbound's port;
     * nothing holds it afterwards.
     */
    private val socks = ServerSocket(0).use { it.localPort }
    /**
     * The smoke test writes the config here before launching the smoke action; tearDown deletes
     * it.
     */
    private val smokeFile = File("/data/local/tmp/snet_smoke_xray.json")
    /**
     * Lines drained by waitSent and running, kept across calls so a line sent during an earlier
     * wait still counts.
     */
    private val seen = mutableListOf<String>()
    private val echo = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    /**
     * A SOCKS inbound on loopback, a VLESS outbound to the counting server with user id u, and a
     * freedom outbound tagged direct. The restore test saves this same text as the session's json.
     */
    private val json = """{"inbounds":[{"protocol":"socks","port":$socks,"listen":"127.0.0.1"}],
        "outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":${server.localPort},
        "users":[{"id":"u"}]}]}},{"protocol":"freedom","tag":"direct"}]}"""

    /**
     * Both accept loops run on daemon threads until tearDown closes their socket, which ends the
     * loop through the exception caught here.
     */
    init {
        Thread {
            try {
                while (true) server.accept().use { accepted.incrementAndGet() }
            } catch (_: Exception) {
            }
        }.apply { isDaemon = true }.start()
        Thread {
            try {
                // Each echo connection copies its input back to its output until the client shuts
                // down its output, then closes.
                while (true) echo.accept().use { it.getInputStream().transferTo(it.getOutputStream()) }
            } catch (_: Exception) {
            }
        }.apply { isDaemon = true }.start()
    }

    @After
    fun tearDown() {
        // A user stop also ends the kill switch and the tun2socks worker.
        host.app.startService(v2ray(V2rayVPNService.ACTION_USER_STOP))
        // takeSent inside the condition keeps draining lines while waiting. The wait ends once no
        // V2ray service is current and no session tun is held.
        host.runUntil(5000) { host.takeSent(); V2rayVPNService.current() == null && !KillSwitchVpnService.hasSessionTun() }
        server.close()
        echo.close()
        smokeFile.delete()
    }

    /**
     * Targets V2rayVPNService by class name; a null action leaves the action unset.
     */
    private fun v2ray(action: String? = null) =
        Intent(action).setClassName(host.app, V2rayVPNService::class.java.name)

    private fun waitSent(line: String) = host.runUntil(10_000) { seen += host.takeSent(); line in seen }

    private fun running() = host.runUntil(10_000) { seen += host.takeSent(); core.isV2rayCoreRunning() }

    /**
     * Waits up to 5000 ms for a broadcast whose action is the package name plus suffix, then
     * returns the latest such one, or null if none came.
     */
    private fun broadcast(suffix: String): Intent? {
        host.runUntil(5000) { shadowOf(host.app).broadcastIntents.any { it.action == host.app.packageName + suffix } }
        return shadowOf(host.app).broadcastIntents.lastOrNull { it.action == host.app.packageName + suffix }
    }

    /** A client outside the app: [n] bytes through the SOCKS inbound to the echo and back. */
    private fun throughSocks(n: Int) = Socket("127.0.0.1", socks).use { s ->
        val out = s.getOutputStream()
        val input = s.getInputStream()
        // SOCKS5 greeting: version 5, one method, no authentication. The reply's second byte 0
        // means that method was chosen.
        out.write(byteArrayOf(5, 1, 0))
        assertEquals(0, input.readNBytes(2)[1].toInt())
        out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte()))
        // An IPv4 reply is 10 bytes, and its second byte 0 means the connect succeeded.
        assertEquals(0, input.readNBytes(10)[1].toInt())
        out.write(ByteArray(n) { it.toByte() })
        // Shutting down the output lets the echo finish, so readAllBytes ends and counts every
        // byte that came back.
        s.shutdownOutput()
        assertEquals(n, input.readAllBytes().size)
    }

    /** The core's connection-info broadcasts so far (the service's state answers say 00:00:00). */
    private fun coreInfo() = shadowOf(host.app).broadcastIntents.filter {
        // Dropping the 00:00:00 duration keeps only the core's own ticks.
        it.action == host.app.packageName + ".V2RAY_CONNECTION_INFO" && it.getStringExtra("DURATION") != "00:00:00"
    }

    @Test
    fun smokeXrayConnectsSavesTheSessionAndUserStopEndsIt() {
        smokeFile.parentFile?.mkdirs()
        smokeFile.writeText(json)
        host.consent(true)
        host.launch(Intent(MainActivity.ACTION_SMOKE_XRAY))
        assertTrue(running())
        // The kill switch must start before the V2ray service. If either line is missing, indexOf
        // gives -1 and the check fails.
        val ks = seen.indexOf("service start KillSwitchVpnService")
        assertTrue(seen.toString(), ks >= 0 && ks < seen.indexOf("service start V2rayVPNService"))

        assertEquals("success", host.call("snet/system", "nudgeV2rayStatus").kind)
        assertEquals(V2RAY_STATES.V2RAY_CONNECTED, broadcast(".V2RAY_CONNECTION_INFO")?.getSerializableExtra("STATE"))
        // The session is saved only after the connect, so it is polled for.
        assertTrue(host.runUntil(5000) { LastSession.load(host.app) != null })
        val saved = LastSession.load(host.app)!!
        assertEquals("xray", saved.kind)
        assertEquals(json, saved.payload.getString("json"))

        // Without traffic stats the counters stay 0 while the duration advances each second.
        throughSocks(1000)
        assertTrue(host.runUntil(5000) { coreInfo().size >= 2 })
        // The first two core ticks read 00:00:01 and 00:00:02, one per second.
        assertEquals(listOf("00:00:01", "00:00:02"), coreInfo().take(2).map { it.getStringExtra("DURATION") })
        // With -1 as the default, a missing extra fails the check as well.
        assertTrue(coreInfo().all { it.getLongExtra("UPLOAD_TRAFFIC", -1) == 0L && it.getLongExtra("DOWNLOAD_TRAFFIC", -1) == 0L })

        host.app.startService(v2ray(V2rayVPNService.ACTION_USER_STOP))
        assertTrue(seen.toString(), waitSent("event userDisconnect null"))
        assertTrue(waitSent("service stopped V2rayVPNService"))
        assertFalse(core.isV2rayCoreRunning())
        // No connection-info broadcast may follow the stop: the count is taken, 1500 ms pass, and
        // it must be unchanged.
        val infos = coreInfo().size
        host.waitMs(1500)
        assertEquals(infos, coreInfo().size)
    }

    @Test
    fun measureDelayDialsTheServerOfTheRunningCore() {
        host.consent(true)
        val config = Utilities.parseV2rayJsonFile("t", json, null, null)!!
        // Traffic statistics are turned on here, unlike the smoke test, so the counters are
        // expected to move below.
        config.ENABLE_TRAFFIC_STATICS = true
        host.app.startService(
            v2ray().putExtra("COMMAND", V2RAY_SERVICE_COMMANDS.START_SERVICE).putExtra("V2RAY_CONFIG", config),
        )
        assertTrue(running())
        // Taken once the core runs, so only the delay measurement's dial can raise accepted above
        // it.
        val dialsBefore = accepted.get()
        host.app.startService(v2ray().putExtra("COMMAND", V2RAY_SERVICE_COMMANDS.MEASURE_DELAY))
        val delay = broadcast(".CONNECTED_V2RAY_SERVER_DELAY")?.getStringExtra("DELAY")
        // A missing or non-numeric DELAY becomes -1 and fails; any value of 0 or more passes.
        assertTrue("DELAY=$delay", (delay?.toLongOrNull() ?: -1) >= 0)
        assertTrue(host.runUntil(2000) { accepted.get() > dialsBefore })

        // With traffic stats the counters follow the bytes the relay carried each way.
        throughSocks(3000)
        // Both directions must reach 3000, since the echo returns every byte it is sent.
        assertTrue(host.runUntil(5000) {
            coreInfo().any { it.getLongExtra("UPLOAD_TRAFFIC", 0) == 3000L && it.getLongExtra("DOWNLOAD_TRAFFIC", 0) == 3000L }
        })

        host.app.startService(v2ray().putExtra("COMMAND", V2RAY_SERVICE_COMMANDS.STOP_SERVICE))
        assertTrue(waitSent("service stopped V2rayVPNService"))
        assertFalse(core.isV2rayCoreRunning())
    }

    @Test
    fun restoreConnectsFromTheSavedSessionAndStopsQuietlyWhenUnreadable() {
        host.consent(true)
        // Unreadable config text must stop the service without running the core or starting the
        // kill switch.
        host.app.startService(v2ray("ir.teldatra.vpn_client.V2RAY_RESTORE").putExtra("config_json", "not json"))
        assertTrue(waitSent("service stopped V2rayVPNService"))
        assertFalse(core.isV2rayCoreRunning())
        assertTrue(seen.none { it.startsWith("service start KillSwitchVpnService") })

        // The record holds the server address and port, the SOCKS port and the config text.
        // SessionRestore must start the service with the restore action from it.
        val record = JSONObject().put("address", "127.0.0.1").put("port", "${server.localPort}")
            .put("socks", socks).put("json", json)
        LastSession.saveXray(host.app, record.toString())
        SessionRestore.run(host.app)
        assertTrue(running())
        assertTrue(seen.toString(), "service start V2rayVPNService ir.teldatra.vpn_client.V2RAY_RESTORE" in seen)
    }

    @Test
    fun parseRejectsTextThatIsNotAConfig() {
        // A share link is not JSON, so it parses to null.
        assertNull(Utilities.parseV2rayJsonFile("r", "vless://u@127.0.0.1:443", null, null))
        val noProxy = """{"outbounds":[{"protocol":"freedom"},{"protocol":"blackhole"}]}"""
        // Outbounds with no proxy protocol give null.
        assertNull(Utilities.parseV2rayJsonFile("r", noProxy, null, null))
        val noPort = """{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1"}]}}]}"""
        // A vnext entry without a port gives null as well.
        assertNull(Utilities.parseV2rayJsonFile("r", noPort, null, null))
    }
}
