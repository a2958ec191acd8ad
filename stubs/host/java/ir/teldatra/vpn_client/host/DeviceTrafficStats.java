// Stand-in for the kernel's per-uid traffic counters, which the Robolectric host lacks; the start
// and the tests install it (robolectric.properties) and set the counters.
package ir.teldatra.vpn_client.host;

import android.net.TrafficStats;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class DeviceTrafficStats extends ShadowTrafficStats {
  public static volatile long uidRx;
  public static volatile long uidTx;

  @Implementation
  protected static long getUidRxBytes(int uid) {
    // Any uid gets the same count, unlike a device's per-uid counters.
    return uidRx;
  }

  @Implementation
  protected static long getUidTxBytes(int uid) {
    return uidTx;
  }
}
