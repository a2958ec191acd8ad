package ir.teldatra.vpn_client

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.util.Log

// Keeps the app's own VPN out of the way of an in-app update. While "quiet"
// no native path (keep-alive job, underlay restore) brings a tunnel back.
object InstallWatchdog {
    private const val TAG = "SnetInstall"
    private const val KEY_INSTALL_QUIET = "install_quiet"

    @Volatile private var registered = false

    /** Called once per process start: quiet ends when an install session of this app is over. */
    fun register(app: Application) {
        synchronized(this) {
            if (registered) return
            registered = true
        }
        try {
            app.packageManager.packageInstaller.registerSessionCallback(
                object : PackageInstaller.SessionCallback() {
                    override fun onCreated(sessionId: Int) {}
                    override fun onBadgingChanged(sessionId: Int) {}
                    override fun onActiveChanged(sessionId: Int, active: Boolean) {}
                    override fun onProgressChanged(sessionId: Int, progress: Float) {}
                    override fun onFinished(sessionId: Int, success: Boolean) {
                        Log.i(TAG, "session $sessionId finished success=$success")
                        clearQuiet(app)
                    }
                },
                Handler(Looper.getMainLooper()),
            )
        } catch (e: Exception) {
            Log.w(TAG, "session callback not registered", e)
        }
    }

    /** Releases every tunnel of this app so the system installer is not blocked by it. */
    fun releaseVpnForInstall(context: Context) {
        val app = context.applicationContext
        // Marked first so stopping the tunnels below triggers no native restore.
        markQuiet(app)
        SystemBridge.notifySideloadPreparing()
        Log.i(TAG, "releasing VPN for install")
        try {
            app.startService(
                Intent(SystemBridge.ACTION_V2RAY_STOP)
                    .setClassName(app.packageName, SystemBridge.V2RAY_SERVICE),
            )
        } catch (e: Exception) {
            Log.w(TAG, "stop xray failed", e)
        }
        try {
            if (AwgTunnelController.active) AwgTunnelController.stop()
        } catch (e: Exception) {
            Log.w(TAG, "stop awg failed", e)
        }
        try {
            KillSwitchVpnService.stopAndAwait(app, false)
        } catch (e: Exception) {
            Log.w(TAG, "stop kill switch failed", e)
        }
    }

    fun isQuiet(context: Context): Boolean = prefs(context).getBoolean(KEY_INSTALL_QUIET, false)

    fun clearQuiet(context: Context) {
        prefs(context).edit().putBoolean(KEY_INSTALL_QUIET, false).apply()
    }

    private fun markQuiet(context: Context) {
        prefs(context).edit().putBoolean(KEY_INSTALL_QUIET, true).apply()
        Log.i(TAG, "install quiet set")
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(SystemBridge.PREFS, Context.MODE_PRIVATE)
}
