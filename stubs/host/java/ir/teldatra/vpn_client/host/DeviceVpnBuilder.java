// Stand-in for the device's TUN, which the Robolectric host lacks; the start and the tests install
// it (robolectric.properties) as the device would: establish() gives a real open descriptor.
package ir.teldatra.vpn_client.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class DeviceVpnBuilder {
  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    // A temp file, where a device gives a TUN interface.
    File tun = File.createTempFile("tun", ".dev");
    tun.deleteOnExit();
    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
  }
}
