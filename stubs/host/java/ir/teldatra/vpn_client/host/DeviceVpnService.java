// Stand-in for the device's VPN part, which the Robolectric host lacks; the start and the tests
// install it (robolectric.properties) as the device would. protect() exempts a socket, and the
// VPN's always-on and lockdown state is what the host sets; with always-on the system's always-on
// VPN package (VpnManager) is this app.
package ir.teldatra.vpn_client.host;

import android.net.VpnManager;
import android.net.VpnService;
import java.net.DatagramSocket;
import java.net.Socket;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnManager;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class DeviceVpnService extends ShadowVpnService {
  public static volatile boolean alwaysOn;
  public static volatile boolean lockdown;

  @Implementation
  protected boolean protect(int socket) {
    return socket >= 0;
  }

  @Implementation
  protected boolean protect(Socket socket) {
    return socket != null && !socket.isClosed();
  }

  @Implementation
  protected boolean protect(DatagramSocket socket) {
    return socket != null && !socket.isClosed();
  }

  @Implementation
  protected boolean isAlwaysOn() {
    return alwaysOn;
  }

  @Implementation
  protected boolean isLockdownEnabled() {
    return lockdown;
  }

  @Implementation
  protected boolean setUnderlyingNetworks(android.net.Network[] networks) {
    return true;
  }

  /** The system's VPN settings: which package is the always-on VPN. */
  @Implements(VpnManager.class)
  public static class Manager extends ShadowVpnManager {
    @Implementation
    protected String getAlwaysOnVpnPackageForUser(int userId) {
      return alwaysOn ? RuntimeEnvironment.getApplication().getPackageName() : null;
    }
  }
}
