// Stand-in for the device's package installer, which under the Robolectric host commits every
// session at once with no status; the start and the tests install it (robolectric.properties).
// A commit is answered as the device's installer does for a session that requires user action:
// pending, with the installer app's confirm activity; the host may set another answer (success,
// or failure with a message) for the next commit. The installer app itself, PACKAGE with its
// ACTIVITY that confirms installs and views APKs, is installed on the device by the host.
package ir.teldatra.vpn_client.host;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class DevicePackageInstaller extends ShadowPackageInstaller.ShadowSession {
  public static final String PACKAGE = "com.android.packageinstaller";
  public static final String ACTIVITY = PACKAGE + ".InstallStart";

  public static volatile int nextStatus = PackageInstaller.STATUS_PENDING_USER_ACTION;
  public static volatile String nextMessage;

  @Implementation
  protected void commit(IntentSender statusReceiver) {
    // Answers whatever the session holds and installs nothing; on a device, success means the
    // package was installed.
    Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, nextStatus);
    if (nextMessage != null) result.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, nextMessage);
    if (nextStatus == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      result.putExtra(Intent.EXTRA_INTENT,
          new Intent("android.content.pm.action.CONFIRM_INSTALL").setClassName(PACKAGE, ACTIVITY));
    }
    nextStatus = PackageInstaller.STATUS_PENDING_USER_ACTION;
    nextMessage = null;
    try {
      statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
    } catch (IntentSender.SendIntentException e) {
      throw new IllegalStateException(e);
    }
  }
}
