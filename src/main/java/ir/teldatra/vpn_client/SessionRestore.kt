/*
 * Reads the saved LastSession and, by its kind, either starts the V2Ray VPN service with the
 * stored xray config or starts the AWG tunnel through AwgTunnelController. Any exception from
 * either path is caught in run and logged only by class name, so a failed restore does not reach
 * the caller.
 */
package ir.teldatra.vpn_client

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

// Brings the tunnel back from the last persisted session.
object SessionRestore {
    private const val TAG = "SnetRestore"
    private const val V2RAY_SERVICE =
        "dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService"

    // Action and extra of the explicit intent that hands the saved xray config
    // to V2rayVPNService.
    const val ACTION_V2RAY_RESTORE = "ir.teldatra.vpn_client.V2RAY_RESTORE"
    const val EXTRA_CONFIG_JSON = "config_json"

    fun run(context: Context) {
        val session = LastSession.load(context)
        if (session == null) {
            Log.i(TAG, "nothing saved to restore")
            return
        }
        try {
            when (session.kind) {
                // The whole payload JSON object is turned back into a string and passed on
                // unchanged as the xray config.
                LastSession.KIND_XRAY -> restoreXray(context, session.payload.toString())
                LastSession.KIND_AWG -> {
                    val conf = session.payload.optString("conf")
                    // A payload without a name falls back to the controller's default name. A
                    // missing conf becomes an empty string, which restoreAwg rejects.
                    val backend = session.payload.optString("name", AwgTunnelController.DEFAULT_NAME)
                    restoreAwg(context, conf, backend)
                }
                else -> Log.w(TAG, "unknown session kind")
            }
        } catch (e: Exception) {
            Log.w(TAG, "restore failed: ${e.javaClass.simpleName}")
        }
    }

    private fun restoreXray(context: Context, configJson: String) {
        val intent = Intent(ACTION_V2RAY_RESTORE)
            .setClassName(context.packageName, V2RAY_SERVICE)
            .putExtra(EXTRA_CONFIG_JSON, configJson)
        // startForegroundService exists only from API 26, so older releases fall back to
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        Log.i(TAG, "xray restore started")
    }

    private fun restoreAwg(context: Context, conf: String, name: String) {
        if (conf.isBlank()) {
            Log.w(TAG, "awg restore skipped: empty config")
            return
        }
        AwgTrace.bind(context)
        AwgTunnelController.start(context, conf, name)
        Log.i(TAG, "awg restore up active=${AwgTunnelController.active}")
    }
}
