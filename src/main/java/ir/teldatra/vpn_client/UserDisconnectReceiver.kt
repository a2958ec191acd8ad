/*
 * Forwards only broadcasts whose action equals ACTION to SystemBridge. A null intent or any other
 * action is ignored.
 */
package ir.teldatra.vpn_client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Forwards the user's Disconnect action to SystemBridge.
class UserDisconnectReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION) return
        SystemBridge.notifyUserDisconnect(context)
    }

    companion object {
        const val ACTION = "ir.teldatra.vpn_client.USER_DISCONNECT"
    }
}
