// Stand-in for the kernel's dup(2) of a descriptor, which the Robolectric host only imitates by
// copying bytes into a fresh file; the start and the tests install it (robolectric.properties).
// A descriptor of a file is duplicated by opening the same file again; any other (a socket) by
// the JVM's dup2 onto a fresh descriptor.
package ir.teldatra.vpn_client.host;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class DeviceParcelFileDescriptor extends ShadowParcelFileDescriptor {
  @Implementation
  protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
    int number = ReflectionHelpers.getField(fd, "fd");
    Path link = Path.of("/proc/self/fd/" + number);
    File target = Files.isSymbolicLink(link) ? Files.readSymbolicLink(link).toFile() : null;
    if (target != null && target.isFile()) {
      // Reopening gives its own offset and always read-write, whereas dup(2) shares the original's
      // offset and access mode.
      return ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_WRITE);
    }
    ParcelFileDescriptor copy = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY);
    try {
      Method dup2 = Class.forName("sun.nio.ch.FileDispatcherImpl").getDeclaredMethod("dup0", FileDescriptor.class, FileDescriptor.class);
      dup2.setAccessible(true);
      dup2.invoke(null, fd, copy.getFileDescriptor());
    } catch (ReflectiveOperationException e) {
      copy.close();
      throw new IOException("dup failed", e);
    }
    return copy;
  }
}
