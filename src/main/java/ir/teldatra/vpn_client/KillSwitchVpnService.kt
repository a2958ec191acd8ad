package ir.teldatra.vpn_client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.FileInputStream
import java.net.InetAddress

/**
 * The VpnService that owns the one session TUN. With no tunnel attached the TUN drains every
 * packet, so nothing leaves outside a tunnel: that is the kill switch. A tunnel attaches to take a
 * duplicate of the TUN, and detaches to hand it back to draining.
 */
class KillSwitchVpnService : VpnService() {

    @Volatile private var released = false

    override fun onCreate() {
        super.onCreate()
        live = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> release("stop")
            ACTION_HANDOFF -> release("handoff")
            ACTION_USER_DISCONNECT -> {
                SystemBridge.deliverUserDisconnect(this)
                release("user")
            }
            ACTION_RESTORE -> {
                // Started in the foreground, so the notification goes up before anything else.
                promoteForeground()
                raiseTun()
                if (SystemBridge.isUiAttached()) {
                    SystemBridge.notifyRestoreRequested()
                } else {
                    val app = applicationContext
                    // Off the main thread: the restore waits for services that start on it. An
                    // AmneziaWG session brings its own TUN, so the kill switch hands off first, as
                    // the underlay restore does; an Xray session attaches to this one.
                    Thread({
                        if (LastSession.load(app)?.kind == LastSession.KIND_AWG) stopAndAwait(app, true)
                        SessionRestore.run(app)
                    }, "snet-ks-restore").start()
                }
            }
            else -> {
                intent?.getStringExtra(EXTRA_TITLE)?.let { title = it }
                intent?.getStringExtra(EXTRA_BODY)?.let { body = it }
                promoteForeground()
                if (!raiseTun()) release("unavailable")
            }
        }
        return START_NOT_STICKY
    }

    // Establishes the session TUN once; false without VPN consent or when establish fails.
    private fun raiseTun(): Boolean {
        if (sessionTun != null) return true
        if (prepare(this) != null) {
            Log.w(TAG, "no VPN consent")
            return false
        }
        val tun = try {
            Builder()
                .setSession(SnetStrings.get(this, R.string.app_name))
                .setMtu(1500)
                // The address that the tunnel's tun2socks peers with (26.26.26.2/30).
                .addAddress(InetAddress.getByName("26.26.26.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addAddress(InetAddress.getByName("fdfe:dcba:9876::1"), 126)
                .addRoute(InetAddress.getByName("::"), 0)
                .addDnsServer(InetAddress.getByName("1.1.1.1"))
                .establish()
        } catch (e: Exception) {
            Log.e(TAG, "establish failed", e)
            null
        } ?: return false
        sessionTun = tun
        attached = false
        startDrain(tun)
        Log.i(TAG, "session TUN up")
        return true
    }

    private fun promoteForeground() {
        if (released) return
        val shared = sharedShade
        try {
            if (shared != null) startForegroundCompat(SHARED_ID, shared)
            else startForegroundCompat(NOTIFICATION_ID, ownNotification())
        } catch (e: Exception) {
            Log.w(TAG, "startForeground failed", e)
        }
    }

    private fun startForegroundCompat(id: Int, notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(id, notification)
        }
    }

    private fun ownNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm?.getNotificationChannel(CHANNEL_ID) == null) {
            nm?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    SnetStrings.get(this, R.string.notif_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        val disconnect = PendingIntent.getBroadcast(
            this,
            0,
            Intent(UserDisconnectReceiver.ACTION).setClass(this, UserDisconnectReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentTitle(title ?: SnetStrings.get(this, R.string.kill_switch_title))
            .setContentText(body ?: SnetStrings.get(this, R.string.kill_switch_body))
            .setOngoing(true)
            .setSilent(true)
            .addAction(0, SnetStrings.get(this, R.string.disconnect), disconnect)
            .build()
    }

    // Closes the TUN, ends the service and tells Dart why.
    private fun release(reason: String) {
        if (released) return
        released = true
        closeSessionTun()
        VpnProtectServer.stop()
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
        stopSelf()
        Log.i(TAG, "released reason=$reason")
        SystemBridge.notifyKillSwitchReleased(reason)
    }

    override fun onRevoke() {
        release("revoked")
    }

    override fun onDestroy() {
        closeSessionTun()
        if (live === this) live = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "KillSwitchVpn"
        const val NOTIFICATION_ID = 7101
        // The tunnel's foreground notification id, so a shared notification is one shade entry.
        const val SHARED_ID = 1
        private const val CHANNEL_ID = "snet_guard"
        private const val AWAIT_MS = 5_000L
        const val ACTION_RESTORE = "ir.teldatra.vpn_client.KILL_SWITCH_RESTORE"
        const val ACTION_USER_DISCONNECT = "ir.teldatra.vpn_client.KILL_SWITCH_USER_DISCONNECT"
        const val ACTION_HANDOFF = "ir.teldatra.vpn_client.KILL_SWITCH_HANDOFF"
        const val ACTION_STOP = "ir.teldatra.vpn_client.KILL_SWITCH_STOP"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_BODY = "body"

        @Volatile private var live: KillSwitchVpnService? = null
        @Volatile private var sessionTun: ParcelFileDescriptor? = null
        @Volatile private var attached = false
        @Volatile private var sharedShade: Notification? = null
        @Volatile private var title: String? = null
        @Volatile private var body: String? = null

        /** True while the session TUN is up with no tunnel attached: traffic is drained. */
        @JvmStatic
        val active: Boolean
            get() = sessionTun != null && !attached

        @JvmStatic
        fun hasSessionTun(): Boolean = sessionTun != null

        @JvmStatic
        fun liveService(): KillSwitchVpnService? = live

        @JvmStatic
        @JvmOverloads
        fun start(context: Context, title: String? = null, body: String? = null) {
            val intent = Intent(context, KillSwitchVpnService::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body)
            ContextCompat.startForegroundService(context, intent)
        }

        /** Starts the kill switch and waits a bounded time; true when the TUN is up. */
        @JvmStatic
        @JvmOverloads
        fun startAndAwait(context: Context, title: String? = null, body: String? = null): Boolean {
            if (hasSessionTun()) return true
            if (prepare(context) != null) return false
            start(context, title, body)
            return waitFor { hasSessionTun() }
        }

        fun stop(context: Context, handoff: Boolean) {
            if (live == null && sessionTun == null) return
            context.startService(
                Intent(context, KillSwitchVpnService::class.java)
                    .setAction(if (handoff) ACTION_HANDOFF else ACTION_STOP),
            )
        }

        /** Stops the kill switch and waits a bounded time; true once the service is gone. */
        fun stopAndAwait(context: Context, handoff: Boolean): Boolean {
            stop(context, handoff)
            return waitFor { live == null && sessionTun == null }
        }

        fun protectSocketPath(context: Context): String? {
            val service = live ?: return null
            return if (VpnProtectServer.ensure(service)) VpnProtectServer.path(context) else null
        }

        fun rebindUnderlyingNetworks(): Boolean {
            val service = live ?: return false
            return SystemBridge.applyUnderlyingNetworks(service)
        }

        /** Shows the tunnel's notification in place of this service's own. */
        @JvmStatic
        fun shareShade(notification: Notification) {
            sharedShade = notification
            live?.promoteForeground()
        }

        @JvmStatic
        fun clearSharedShade() {
            if (sharedShade == null) return
            sharedShade = null
            live?.promoteForeground()
        }

        /** Hands a tunnel a duplicate of the session TUN; the kill switch stands down. */
        @JvmStatic
        fun attachSessionTun(): ParcelFileDescriptor? {
            val tun = sessionTun ?: return null
            return try {
                val dup = tun.dup()
                attached = true
                markLockdown(false)
                dup
            } catch (e: Exception) {
                Log.w(TAG, "attach failed", e)
                null
            }
        }

        /** Takes the session TUN back to draining; false when there is none. */
        @JvmStatic
        fun detachSessionToDrain(): Boolean {
            val tun = sessionTun ?: return false
            attached = false
            startDrain(tun)
            return true
        }

        // Reads and drops every packet while no tunnel is attached.
        private fun startDrain(tun: ParcelFileDescriptor) {
            markLockdown(true)
            Thread({
                val buf = ByteArray(32_767)
                // The stream is left open: closing it would close the TUN's descriptor.
                val input = FileInputStream(tun.fileDescriptor)
                try {
                    while (sessionTun === tun && !attached) {
                        if (input.read(buf) <= 0) Thread.sleep(200)
                    }
                } catch (_: Exception) {
                    // The TUN was closed.
                }
            }, "snet-ks-drain").apply { isDaemon = true }.start()
        }

        // The lockdown marker that SystemBridge.isLockdownPersisted reads: set while draining.
        private fun markLockdown(on: Boolean) {
            live?.getSharedPreferences(SystemBridge.PREFS, Context.MODE_PRIVATE)
                ?.edit()?.putBoolean(SystemBridge.KEY_LOCKDOWN, on)?.apply()
        }

        private fun closeSessionTun() {
            val tun = sessionTun ?: return
            sessionTun = null
            attached = false
            markLockdown(false)
            try {
                tun.close()
            } catch (_: Exception) {
            }
        }

        private fun waitFor(condition: () -> Boolean): Boolean {
            val deadline = System.currentTimeMillis() + AWAIT_MS
            while (!condition()) {
                if (System.currentTimeMillis() >= deadline) return false
                try {
                    Thread.sleep(50)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
            }
            return condition()
        }
    }
}
