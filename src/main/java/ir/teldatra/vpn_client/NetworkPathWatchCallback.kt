/*
 * Listens to connectivity callbacks and turns them into underlay events on SystemBridge.
 * Availability of a non-VPN network and any loss are forwarded as plain event strings. Capability
 * changes compare the remembered transport before and after noteTransport, and raise a forced
 * path-change notification tagged caps or carrier.
 */
package ir.teldatra.vpn_client

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

    internal class NetworkPathWatchCallback(
        private val cm: ConnectivityManager,
        private val context: Context,
    ) : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (SystemBridge.isVpnNetwork(cm, network)) return
            SystemBridge.onUnderlayEvent(context, "available")
        }

        override fun onLost(network: Network) {
            SystemBridge.onUnderlayEvent(context, "lost")
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
            val prev = SystemBridge.lastKnownTransport
            SystemBridge.noteTransport(context)
            // Runs on every non-VPN capability change, before the comparison. So it is called even
            // when the transport branch wins, and then no carrier notification is sent.
            val carrierChanged = SystemBridge.consumeCarrierChange(context)
            if (SystemBridge.lastKnownTransport != prev) {
                SystemBridge.notifyNetworkPathChanged("caps", force = true)
                SystemBridge.onNativeUnderlayTransition(context.applicationContext, prev, SystemBridge.lastKnownTransport)
            } else if (carrierChanged) {
                SystemBridge.notifyNetworkPathChanged("carrier", force = true)
            }
        }
    }
