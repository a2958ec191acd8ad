// Stand-in for the system UI that hosts Quick Settings tiles, which the Robolectric host lacks;
// the start and the tests install it (robolectric.properties): collapsing the shade to start an
// activity sends the tile's PendingIntent.
package ir.teldatra.vpn_client.host;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class DeviceTileService extends ShadowTileService {
  @Implementation
  protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
    // Sends the intent; unlike a device, it collapses no panel.
    pendingIntent.send();
  }
}
