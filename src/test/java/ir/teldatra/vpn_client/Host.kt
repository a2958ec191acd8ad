package ir.teldatra.vpn_client

import android.app.Application
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.os.Looper
import android.service.quicksettings.TileService
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Base64
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import ir.teldatra.vpn_client.host.DevicePackageInstaller
import ir.teldatra.vpn_client.host.DeviceTrafficStats
import ir.teldatra.vpn_client.host.DeviceVpnService
import ir.teldatra.vpn_client.host.HostKeyStore
import java.io.File
import java.io.Serializable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.channels.DatagramChannel
import java.util.concurrent.atomic.AtomicInteger
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowVpnService

/**
 * Android's part under Robolectric, for the start and the tests: it runs the services, activities
 * and receivers that the app starts as Android would, plays the Dart side of the channels, sets the
 * device's conditions, and reports what the app sent.
 */
class Host {
    class Reply {
        @Volatile var done = false
        var kind = ""
        var value: Any? = null
        var details: Any? = null

        override fun toString() = when (kind) {
            "success" -> "success ${show(value)}"
            "error" -> "error ${show(value)} details=${show(details)}"
            else -> kind
        }
    }

    val app: Application = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private val networks = LinkedHashMap<String, Network>()
    private var activity: ActivityController<MainActivity>? = null
    private var startId = 0
    private var broadcastsSeen = 0
    private var clockAt = System.currentTimeMillis()
    private val sent = mutableListOf<String>()
    private var tileService: TileService? = null

    init {
        HostKeyStore.install()
        if (System.getProperty("snet.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        // A debuggable build with the stand-in executables as its native library folder.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        app.applicationInfo.nativeLibraryDir = File(System.getProperty("snet.stubs", "stubs"), "native").absolutePath
        shadowOf(cm).clearAllNetworks()
        vpn(alwaysOn = false, lockdown = false)
        // The device's system package installer app, which confirms installs and views APKs.
        installApp(
            DevicePackageInstaller.PACKAGE, "Package installer", DevicePackageInstaller.ACTIVITY,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("content")
                addDataType("application/vnd.android.package-archive")
            },
            ApplicationInfo.FLAG_SYSTEM,
        )
    }

    val main: MainActivity? get() = activity?.get()

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        intent.setClass(app, MainActivity::class.java)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        pump()
        return main!!
    }

    fun finishActivity() {
        activity?.pause()?.stop()?.destroy()
        activity = null
        pump()
    }

    /** Plays one Dart call and waits for its answer. */
    fun call(channel: String, method: String, args: Any? = null, timeoutMs: Long = 20_000): Reply {
        val reply = Reply()
        val dart = main?.flutterEngine?.dartExecutor ?: error("no engine attached")
        dart.call(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = answer(reply, "success", result, null)
            override fun error(code: String, message: String?, details: Any?) =
                answer(reply, "error", "$code: $message", details)
            override fun notImplemented() = answer(reply, "notImplemented", null, null)
        })
        runUntil(timeoutMs) { reply.done }
        return reply
    }

    private fun answer(reply: Reply, kind: String, value: Any?, details: Any?) {
        reply.kind = kind
        reply.value = value
        reply.details = details
        reply.done = true
    }

    /** Runs the main looper and the clock in step with real time until [done] or the timeout. */
    fun runUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump()
            if (done()) return true
            if (System.currentTimeMillis() >= deadline) return false
            Thread.sleep(10)
        }
    }

    fun waitMs(ms: Long) {
        runUntil(ms) { false }
    }

    fun pump() {
        repeat(3) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - clockAt).coerceAtLeast(0)))
            clockAt = now
            dispatch()
        }
    }

    private fun dispatch() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            startService(intent)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            val name = intent.component?.className ?: continue
            services.remove(name)?.destroy()?.also { sent += "service stopped ${short(name)}" }
        }
        for ((name, controller) in services.entries.toList()) {
            if (shadowOf(controller.get()).isStoppedBySelf) {
                services.remove(name)
                controller.destroy()
                sent += "service stopped ${short(name)}"
            }
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            startActivity(intent)
        }
        val broadcasts = shadowApp.broadcastIntents
        while (broadcastsSeen < broadcasts.size) {
            val intent = broadcasts[broadcastsSeen++]
            sent += "broadcast ${intent.action} ${show(extras(intent))}"
        }
        main?.flutterEngine?.dartExecutor?.takeSent()?.forEach { sent += "event ${it.method} ${show(it.arguments)}" }
    }

    @Suppress("UNCHECKED_CAST")
    fun startService(intent: Intent) {
        val name = intent.component?.className ?: return
        val type = try {
            Class.forName(name) as Class<Service>
        } catch (_: ClassNotFoundException) {
            sent += "service not found ${short(name)}"
            return
        }
        sent += "service start ${short(name)} ${intent.action ?: ""}".trimEnd()
        // A service that stopped itself is gone before the next start makes a new one.
        services[name]?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            services.remove(name)
            it.destroy()
            sent += "service stopped ${short(name)}"
        }
        val controller = services.getOrPut(name) { Robolectric.buildService(type, intent).create() }
        controller.get().onStartCommand(intent, 0, ++startId)
    }

    private fun startActivity(intent: Intent) {
        val name = intent.component?.className
        sent += "activity ${name?.let(::short) ?: intent.action} ${show(extras(intent))}" + (intent.data?.let { " $it" } ?: "")
        when (name) {
            MainActivity::class.java.name ->
                activity?.newIntent(intent) ?: launch(intent)
            InstallApkActivity::class.java.name ->
                Robolectric.buildActivity(InstallApkActivity::class.java, intent).setup()
        }
    }

    fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        pump()
    }

    /** What the app sent since the last look, oldest first. */
    fun takeSent(): List<String> {
        pump()
        return sent.toList().also { sent.clear() }
    }

    /** Runs until the app has sent every one of [wanted]; fails, with what it sent, otherwise. */
    fun expectSent(vararg wanted: String, timeoutMs: Long = 8_000): List<String> {
        val seen = mutableListOf<String>()
        runUntil(timeoutMs) { seen += takeSent(); wanted.all { it in seen } }
        for (w in wanted) if (w !in seen) throw AssertionError("missing $w in $seen")
        return seen
    }

    fun service(name: String): Service? = services[name]?.get()

    /** Quick Settings: the tile bound and listening, or clicked; answers the tile as shown. */
    fun tile(click: Boolean): String {
        val tile = tileService ?: Robolectric.buildService(VpnTileService::class.java).create().get().also { tileService = it }
        if (click) tile.onClick() else tile.onStartListening()
        pump()
        val t = tile.qsTile
        return "label=${t.label} subtitle=${t.subtitle} state=${t.state}"
    }

    /** Another app on the device, by default with a launcher entry. */
    fun installApp(
        pkg: String,
        label: String,
        activity: String = "$pkg.Main",
        filter: IntentFilter = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        appFlags: Int = 0,
    ) {
        val info = PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                flags = appFlags
            }
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(info)
        val component = ComponentName(pkg, activity)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, filter)
    }

    /** The system's always-on VPN (this app) and lockdown setting. */
    fun vpn(alwaysOn: Boolean, lockdown: Boolean) {
        DeviceVpnService.alwaysOn = alwaysOn
        DeviceVpnService.lockdown = lockdown
    }

    /** The device's system language. */
    fun lang(tag: String) {
        RuntimeEnvironment.setQualifiers("+$tag")
    }

    /** How the device's package installer answers the next commit. */
    fun installer(answer: String, message: String?) {
        DevicePackageInstaller.nextStatus = when (answer) {
            "pending" -> PackageInstaller.STATUS_PENDING_USER_ACTION
            "success" -> PackageInstaller.STATUS_SUCCESS
            "failure" -> PackageInstaller.STATUS_FAILURE
            else -> error("unknown installer answer $answer")
        }
        DevicePackageInstaller.nextMessage = message
    }

    /**
     * A client on the device, as the native core would be: connects to the protect socket at
     * [path] and sends one byte, with a fresh datagram socket's descriptor when [passFd]; answers
     * the reply byte.
     */
    fun protect(path: String, passFd: Boolean): Int = DatagramChannel.open().use { udp ->
        val socket = LocalSocket()
        socket.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
        val fd = udp.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(udp) as java.io.FileDescriptor
        if (passFd) socket.setFileDescriptorsForSend(arrayOf(fd))
        socket.outputStream.write(1)
        socket.inputStream.read().also { socket.close() }
    }

    fun consent(granted: Boolean) {
        ShadowVpnService.setPrepareResult(if (granted) null else Intent("android.net.vpn.PREPARE"))
    }

    fun traffic(rx: Long, tx: Long) {
        DeviceTrafficStats.uidRx = rx
        DeviceTrafficStats.uidTx = tx
    }

    /**
     * Sets the networks: "none", or kinds (wifi, cell, eth, vpn) each with flags validated and
     * active and optional gw=, dns=, domains=, and on cell operator=MCCMNC. Registered callbacks
     * hear what changed.
     */
    fun net(spec: String) {
        val shadowCm = shadowOf(cm)
        val wanted = LinkedHashMap<String, List<String>>()
        if (spec.trim() != "none") {
            for (part in spec.split(";")) {
                val words = part.trim().split(Regex("\\s+"))
                wanted[words[0]] = words.drop(1)
            }
        }
        for (kind in networks.keys.toList()) {
            if (kind in wanted) continue
            val network = networks.remove(kind)!!
            shadowCm.removeNetwork(network)
            shadowCm.networkCallbacks.forEach { it.onLost(network) }
        }
        for ((kind, words) in wanted) {
            val (transport, type) = when (kind) {
                "wifi" -> NetworkCapabilities.TRANSPORT_WIFI to ConnectivityManager.TYPE_WIFI
                "cell" -> NetworkCapabilities.TRANSPORT_CELLULAR to ConnectivityManager.TYPE_MOBILE
                "eth" -> NetworkCapabilities.TRANSPORT_ETHERNET to ConnectivityManager.TYPE_ETHERNET
                "vpn" -> NetworkCapabilities.TRANSPORT_VPN to ConnectivityManager.TYPE_VPN
                else -> error("unknown network $kind")
            }
            val fresh = kind !in networks
            val network = networks.getOrPut(kind) { ShadowNetwork.newInstance(100 + networks.size) }
            val info = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED,
            )
            shadowCm.addNetwork(network, info)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if ("validated" in words) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowCm.setNetworkCapabilities(network, caps)
            if ("active" in words) shadowCm.setActiveNetworkInfo(info)
            val lp = LinkProperties()
            val option = { key: String -> words.firstOrNull { it.startsWith("$key=") }?.substringAfter('=') }
            option("gw")?.let {
                lp.addRoute(RouteInfo(IpPrefix(InetAddress.getByName("0.0.0.0"), 0), InetAddress.getByName(it), null, RouteInfo.RTN_UNICAST))
            }
            option("dns")?.let { lp.setDnsServers(it.split(",").map(InetAddress::getByName)) }
            option("domains")?.let { lp.setDomains(it) }
            shadowCm.setLinkProperties(network, lp)
            // The operator of the default data subscription (1), the device's one SIM.
            option("operator")?.let {
                val tm = app.getSystemService(TelephonyManager::class.java)
                if (SubscriptionManager.getDefaultDataSubscriptionId() != 1) ShadowSubscriptionManager.setDefaultDataSubscriptionId(1)
                shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm)
                shadowOf(tm).setNetworkOperator(it)
            }
            shadowCm.networkCallbacks.forEach {
                if (fresh) it.onAvailable(network)
                it.onCapabilitiesChanged(network, caps)
            }
        }
        if (wanted.none { "active" in it.value }) shadowCm.setActiveNetworkInfo(null)
        pump()
    }

    /** Runs the pending scheduled jobs, as the job scheduler would. */
    @Suppress("UNCHECKED_CAST")
    fun runJobs(): Int {
        val jobs = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs
        for (job in jobs) {
            val type = Class.forName(job.service.className) as Class<android.app.job.JobService>
            val service = Robolectric.buildService(type).create().get()
            sent += "job ${job.id} ${short(job.service.className)}"
            service.onStartJob(jobParameters(job.id))
        }
        pump()
        return jobs.size
    }

    private fun jobParameters(id: Int): JobParameters {
        val ctor = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        ctor.isAccessible = true
        var intSeen = false
        val args = ctor.parameterTypes.map {
            when (it) {
                Int::class.javaPrimitiveType -> if (!intSeen) id.also { intSeen = true } else 0
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
        return ctor.newInstance(*args.toTypedArray()) as JobParameters
    }

    companion object {
        /** A UDP echo on 127.0.0.1, counting what it echoed; closing the socket ends it. */
        fun udpEcho(echoed: AtomicInteger = AtomicInteger()): DatagramSocket {
            val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
            Thread {
                val buf = ByteArray(2048)
                try {
                    while (true) {
                        val p = DatagramPacket(buf, buf.size)
                        socket.receive(p)
                        echoed.incrementAndGet()
                        socket.send(p)
                    }
                } catch (_: Exception) {
                }
            }.apply { isDaemon = true }.start()
            return socket
        }

        /** An AmneziaWG conf with two peers; the first one's endpoint is 127.0.0.1:[port]. */
        fun awgConf(port: Int) = """
            [Interface]
            PrivateKey = f4yIDbDa8E7pGv89DzTVc6Ozlt6fY9WEykYulOiFIj8=
            Address = 10.8.0.2/32
            DNS = 1.1.1.1
            Jc = 4
            Jmin = 40
            Jmax = 70
            H1 = 1

            [Peer]
            PublicKey = afjSvqH1O4Pyy257DGzaiGEUblLKGD5DQ4h3XsF5Dzo=
            AllowedIPs = 0.0.0.0/0
            Endpoint = 127.0.0.1:$port
            PersistentKeepalive = 1

            [Peer]
            PublicKey = AAcOFRwjKjE4P0ZNVFtiaXB3foWMk5qhqK+2vcTL0tk=
            AllowedIPs = 10.9.0.0/24
            Endpoint = 127.0.0.1:9
        """.trimIndent() + "\n"

        fun short(name: String) = name.substringAfterLast('.')

        fun extras(intent: Intent): Map<String, Any?> =
            intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: emptyMap()

        /** Printable form: byte arrays as b64, maps and lists as JSON-like text. */
        fun show(value: Any?): String = when (value) {
            null -> "null"
            is ByteArray -> "\"b64:${Base64.encodeToString(value, Base64.NO_WRAP)}\""
            is String -> quote(value)
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${quote(it.key.toString())}:${show(it.value)}" }
            is Collection<*> -> value.joinToString(",", "[", "]") { show(it) }
            else -> value.toString()
        }

        private fun quote(text: String) =
            "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""

        /** JSON text to channel arguments: a string "b64:..." is a byte array. */
        fun parse(text: String?): Any? {
            if (text.isNullOrBlank()) return null
            return convert(JSONTokener(text).nextValue())
        }

        private fun convert(value: Any?): Any? = when (value) {
            JSONObject.NULL, null -> null
            is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
            is String -> if (value.startsWith("b64:")) Base64.decode(value.substring(4), Base64.DEFAULT) else value
            else -> value
        }

        /** Intent extras from JSON; "enum:Class#NAME" is that enum constant. */
        fun putExtras(intent: Intent, json: String?): Intent {
            val map = parse(json) as? Map<*, *> ?: return intent
            for ((key, value) in map) {
                val k = key.toString()
                when (value) {
                    is String -> if (value.startsWith("enum:")) intent.putExtra(k, enumValue(value.substring(5))) else intent.putExtra(k, value)
                    is Boolean -> intent.putExtra(k, value)
                    is Int -> intent.putExtra(k, value)
                    is Number -> intent.putExtra(k, value.toLong())
                    is ByteArray -> intent.putExtra(k, value)
                }
            }
            return intent
        }

        @Suppress("UNCHECKED_CAST")
        private fun enumValue(spec: String): Serializable {
            val type = Class.forName(spec.substringBefore('#')) as Class<out Enum<*>>
            return type.enumConstants.first { it.name == spec.substringAfter('#') }
        }
    }
}
