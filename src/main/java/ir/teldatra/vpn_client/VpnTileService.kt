/*
 * Quick Settings tile that treats the VPN as up when either KillSwitchVpnService.active or
 * SystemBridge's transport check says so. Starting to listen, and a tap while up, refresh its
 * state, label and, on Android 10 and later, a subtitle built from the last saved remark. A tap
 * while up sends a stop action to the V2Ray VPN service by class name; otherwise it launches
 * MainActivity with the tile-connect extra.
 */
package ir.teldatra.vpn_client

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

/**
 * Quick Settings tile showing the VPN state.
 *
 * Tapping while connected stops the tunnel; otherwise it opens the app
 * with a connect hint.
 */
class VpnTileService : TileService() {

  override fun onStartListening() {
    refresh()
  }

  override fun onClick() {
    if (isVpnUp()) {
      // Disconnect path: tell the service to stop.
      stopTunnel()
      // startService returns before the service stops, so this refresh may still show the tile as
      // active.
      refresh()
      return
    }
    // Connect path: open the app with the `tile_connect` extra.
    val intent =
      Intent(this, MainActivity::class.java)
        .addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        .putExtra(SystemBridge.EXTRA_TILE_CONNECT, true)
    // Request code 0 is reused, and FLAG_UPDATE_CURRENT makes the pending intent carry this
    // intent's extras.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // Android 14 requires PendingIntent-based launch.
      startActivityAndCollapse(
        PendingIntent.getActivity(
          this, 0, intent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        ),
      )
    } else {
      @Suppress("DEPRECATION")
      startActivityAndCollapse(intent)
    }
  }

  private fun refresh() {
    // qsTile is null when the tile is not bound, and then nothing is updated.
    val tile = qsTile ?: return
    val up = isVpnUp()
    val ctx = SnetStrings.wrap(this)
    tile.state = if (up) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
    tile.label = ctx.getString(R.string.tile_label)
    // Tile subtitles exist only from API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val remark =
        getSharedPreferences(SystemBridge.PREFS, MODE_PRIVATE)
          .getString(SystemBridge.KEY_LAST_REMARK, null)
          ?.takeIf { it.isNotBlank() }
      // While up, a blank or missing remark falls back to the connected notification text.
      tile.subtitle =
        if (up) (remark ?: ctx.getString(R.string.notif_connected))
        else ctx.getString(R.string.tile_disconnected)
    }
    tile.updateTile()
  }

  private fun isVpnUp(): Boolean =
    KillSwitchVpnService.active || SystemBridge.isVpnTransportUp(this)

  private fun stopTunnel() {
    try {
      // The service is addressed by explicit class name in this package; any exception is logged
      // so a tap cannot crash the tile.
      val intent =
        Intent()
          .setClassName(
            packageName,
            "dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService",
          )
          .setAction("ir.teldatra.vpn_client.V2RAY_USER_STOP")
      startService(intent)
    } catch (e: Exception) {
      Log.w(TAG, "tile stop failed", e)
    }
  }

  companion object {
    private const val TAG = "SnetTile"

    const val ACTION_STOP = "ir.teldatra.vpn_client.V2RAY_STOP"
  }
}
