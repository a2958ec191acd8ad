package ir.teldatra.vpn_client

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import android.util.Log

// Receives the PackageInstaller commit result of SideloadInstaller and
// finishes at once; it has no UI of its own.
class InstallApkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
        finish()
    }

    private fun handle(intent: Intent?) {
        if (intent == null) return
        // Only the commit result (or a bare explicit intent) is handled.
        if (intent.action != null && intent.action != ACTION_INSTALL_COMMITTED) return
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = confirmIntent(intent)
                val started = confirm != null && try {
                    startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    true
                } catch (e: Exception) {
                    Log.w(TAG, "session $sessionId confirm failed", e)
                    false
                }
                Log.i(TAG, "session $sessionId awaiting user confirm started=$started")
                // Without the installer's prompt the update is handed to the system installer.
                if (!started) fallBack(sessionId)
            }
            PackageInstaller.STATUS_SUCCESS -> Log.i(TAG, "session $sessionId installed")
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w(TAG, "session $sessionId failed status=$status msg=$message")
                fallBack(sessionId)
            }
        }
    }

    // The session install failed: offer the copied APK to the system installer and end the quiet
    // state so the keep-alive paths may restore the tunnel again.
    private fun fallBack(sessionId: Int) {
        val viewed = try {
            SideloadInstaller.viewWithSystemInstaller(this)
        } catch (e: Exception) {
            Log.w(TAG, "system installer fallback failed", e)
            false
        }
        Log.i(TAG, "session $sessionId fallback viewed=$viewed")
        InstallWatchdog.clearQuiet(this)
    }

    private fun confirmIntent(intent: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }

    companion object {
        private const val TAG = "SnetInstall"
        const val ACTION_INSTALL_COMMITTED = "ir.teldatra.vpn_client.INSTALL_COMMITTED"
    }
}
