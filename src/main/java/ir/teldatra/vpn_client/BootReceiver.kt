package ir.teldatra.vpn_client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

// After boot: raises the kill switch for a locked or armed session and opens
// the UI when the user enabled auto-connect.
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        if (SystemBridge.shouldLockOnBoot(context)) {
            try {
                KillSwitchVpnService.start(context)
                Log.i(TAG, "kill switch raised on boot")
            } catch (e: Exception) {
                Log.w(TAG, "kill switch on boot failed", e)
            }
        }
        val autoConnect = context.getSharedPreferences(SystemBridge.PREFS, Context.MODE_PRIVATE)
            .getBoolean(SystemBridge.KEY_AUTO_CONNECT, false)
        if (autoConnect) {
            try {
                context.startActivity(
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(SystemBridge.EXTRA_AUTO_CONNECT, true),
                )
                Log.i(TAG, "auto-connect launched on boot")
            } catch (e: Exception) {
                Log.w(TAG, "auto-connect on boot failed", e)
            }
        }
    }

    companion object {
        private const val TAG = "SnetBoot"
    }
}
