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
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val accepted = AtomicInteger()
    private val socks = ServerSocket(0).use { it.localPort }
    private val smokeFile = File("/data/local/tmp/snet_smoke_xray.json")
    private val seen = mutableListOf<String>()

    private val json = """{"inbounds":[{"protocol":"socks","port":$socks,"listen":"127.0.0.1"}],
        "outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":${server.localPort},
        "users":[{"id":"u"}]}]}},{"protocol":"freedom","tag":"direct"}]}"""

    init {
        Thread {
            try {
                while (true) server.accept().use { accepted.incrementAndGet() }
            } catch (_: Exception) {
            }
        }.apply { isDaemon = true }.start()
    }

    @After
    fun tearDown() {
        // A user stop also ends the kill switch and the tun2socks worker.
        host.app.startService(v2ray(V2rayVPNService.ACTION_USER_STOP))
        host.runUntil(5000) { host.takeSent(); V2rayVPNService.current() == null && !KillSwitchVpnService.hasSessionTun() }
        server.close()
        smokeFile.delete()
    }

    private fun v2ray(action: String? = null) =
        Intent(action).setClassName(host.app, V2rayVPNService::class.java.name)

    private fun waitSent(line: String) = host.runUntil(10_000) { seen += host.takeSent(); line in seen }

    private fun running() = host.runUntil(10_000) { seen += host.takeSent(); core.isV2rayCoreRunning() }

    private fun broadcast(suffix: String): Intent? {
        host.runUntil(5000) { shadowOf(host.app).broadcastIntents.any { it.action == host.app.packageName + suffix } }
        return shadowOf(host.app).broadcastIntents.lastOrNull { it.action == host.app.packageName + suffix }
    }

    @Test
    fun smokeXrayConnectsSavesTheSessionAndUserStopEndsIt() {
        smokeFile.parentFile?.mkdirs()
        smokeFile.writeText(json)
        host.consent(true)
        host.launch(Intent(MainActivity.ACTION_SMOKE_XRAY))
        assertTrue(running())
        val ks = seen.indexOf("service start KillSwitchVpnService")
        assertTrue(seen.toString(), ks >= 0 && ks < seen.indexOf("service start V2rayVPNService"))

        assertEquals("success", host.call("snet/system", "nudgeV2rayStatus").kind)
        assertEquals(V2RAY_STATES.V2RAY_CONNECTED, broadcast(".V2RAY_CONNECTION_INFO")?.getSerializableExtra("STATE"))
        assertTrue(host.runUntil(5000) { LastSession.load(host.app) != null })
        val saved = LastSession.load(host.app)!!
        assertEquals("xray", saved.kind)
        assertEquals(json, saved.payload.getString("json"))

        host.app.startService(v2ray(V2rayVPNService.ACTION_USER_STOP))
        assertTrue(seen.toString(), waitSent("event userDisconnect null"))
        assertTrue(waitSent("service stopped V2rayVPNService"))
        assertFalse(core.isV2rayCoreRunning())
    }

    @Test
    fun measureDelayDialsTheServerOfTheRunningCore() {
        host.consent(true)
        val config = Utilities.parseV2rayJsonFile("t", json, null, null)
        host.app.startService(
            v2ray().putExtra("COMMAND", V2RAY_SERVICE_COMMANDS.START_SERVICE).putExtra("V2RAY_CONFIG", config),
        )
        assertTrue(running())
        val dialsBefore = accepted.get()
        host.app.startService(v2ray().putExtra("COMMAND", V2RAY_SERVICE_COMMANDS.MEASURE_DELAY))
        val delay = broadcast(".CONNECTED_V2RAY_SERVER_DELAY")?.getStringExtra("DELAY")
        assertTrue("DELAY=$delay", (delay?.toLongOrNull() ?: -1) >= 0)
        assertTrue(host.runUntil(2000) { accepted.get() > dialsBefore })

        host.app.startService(v2ray().putExtra("COMMAND", V2RAY_SERVICE_COMMANDS.STOP_SERVICE))
        assertTrue(waitSent("service stopped V2rayVPNService"))
        assertFalse(core.isV2rayCoreRunning())
    }

    @Test
    fun restoreConnectsFromTheSavedSessionAndStopsQuietlyWhenUnreadable() {
        host.consent(true)
        host.app.startService(v2ray("ir.teldatra.vpn_client.V2RAY_RESTORE").putExtra("config_json", "not json"))
        assertTrue(waitSent("service stopped V2rayVPNService"))
        assertFalse(core.isV2rayCoreRunning())
        assertTrue(seen.none { it.startsWith("service start KillSwitchVpnService") })

        val record = JSONObject().put("address", "127.0.0.1").put("port", "${server.localPort}")
            .put("socks", socks).put("json", json)
        LastSession.saveXray(host.app, record.toString())
        SessionRestore.run(host.app)
        assertTrue(running())
        assertTrue(seen.toString(), "service start V2rayVPNService ir.teldatra.vpn_client.V2RAY_RESTORE" in seen)
    }

    @Test
    fun parseRejectsTextThatIsNotAConfig() {
        assertNull(Utilities.parseV2rayJsonFile("r", "vless://u@127.0.0.1:443", null, null))
        val noProxy = """{"outbounds":[{"protocol":"freedom"},{"protocol":"blackhole"}]}"""
        assertNull(Utilities.parseV2rayJsonFile("r", noProxy, null, null))
        val noPort = """{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1"}]}}]}"""
        assertNull(Utilities.parseV2rayJsonFile("r", noPort, null, null))
    }
}
