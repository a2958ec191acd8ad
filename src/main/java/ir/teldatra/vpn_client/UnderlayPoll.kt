/*
 * Polls the underlying transport and notifies SystemBridge when it or the carrier changes. It uses
 * the same comparison as the network callback, tagged poll.
 */
package ir.teldatra.vpn_client

import android.content.Context

    // Re-checks the underlying transport every four seconds on the main handler.
    internal class UnderlayPoll(private val app: Context) : Runnable {
        override fun run() {
            val prev = SystemBridge.lastKnownTransport
            SystemBridge.noteTransport(app)
            val carrierChanged = SystemBridge.consumeCarrierChange(app)
            if (SystemBridge.lastKnownTransport != prev) {
                SystemBridge.notifyNetworkPathChanged("poll", force = true)
                SystemBridge.onNativeUnderlayTransition(app, prev, SystemBridge.lastKnownTransport)
            } else if (carrierChanged) {
                SystemBridge.notifyNetworkPathChanged("carrier", force = true)
            }
            // Reposts itself after each run, so the loop continues until the runnable is removed
            // from mainHandler.
            SystemBridge.mainHandler.postDelayed(this, 4000L)
        }
    }
