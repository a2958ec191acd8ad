// Stand-in for the device's UNIX-domain sockets (android.net.LocalSocket), which throw "socket not
// created" under the Robolectric host; the start and the tests install it (robolectric.properties).
// It runs over the JVM's UNIX-domain channels. The JVM cannot pass descriptors (SCM_RIGHTS), so
// descriptors sent to a socket that this process serves are handed over in process, with the byte
// that carries them. The host's data folders are deeper than a socket path may be (108 bytes), so
// a long path is reached through a short alias in the temp folder.
package ir.teldatra.vpn_client.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalSocket.class)
public class DeviceLocalSocket {
  /** Listeners by the descriptor that bind() gave, for LocalServerSocket(FileDescriptor). */
  static final Map<FileDescriptor, DeviceLocalSocket> BOUND = new ConcurrentHashMap<>();
  /** Descriptors in flight to each path that this process serves. */
  static final Map<String, Queue<FileDescriptor[]>> IN_FLIGHT = new ConcurrentHashMap<>();

  private SocketChannel channel;
  private ServerSocketChannel server;
  private FileDescriptor boundFd;
  private String path;
  private boolean serving;
  private FileDescriptor[] toSend;
  private FileDescriptor[] received;

  static LocalSocket accepted(SocketChannel channel, String path) {
    LocalSocket socket = new LocalSocket();
    DeviceLocalSocket shadow = Shadow.extract(socket);
    shadow.channel = channel;
    shadow.path = path;
    shadow.serving = true;
    return socket;
  }

  private static Path reachable(String path) {
    if (path.length() < 100) return Path.of(path);
    return Path.of(System.getProperty("java.io.tmpdir"), "snet-" + Integer.toHexString(path.hashCode()) + ".sock");
  }

  @Implementation
  protected void bind(LocalSocketAddress address) throws IOException {
    // The address's namespace is ignored and the name is always taken as a filesystem path; on a
    // device, a name in the abstract namespace, the default, has no file.
    path = address.getName();
    Path alias = reachable(path);
    if (!alias.toString().equals(path)) Files.deleteIfExists(alias);
    server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    server.bind(UnixDomainSocketAddress.of(alias));
    boundFd = new FileDescriptor();
    BOUND.put(boundFd, this);
    IN_FLIGHT.put(path, new ConcurrentLinkedQueue<>());
  }

  @Implementation
  protected FileDescriptor getFileDescriptor() {
    // Gives something only after bind, and then a blank FileDescriptor used as a key into BOUND,
    // not an open one; on a device this is the socket's own descriptor.
    return boundFd;
  }

  @Implementation
  protected void connect(LocalSocketAddress address) throws IOException {
    path = address.getName();
    Path alias = reachable(path);
    // A socket that another process serves is reached through a link at the alias.
    if (!alias.toString().equals(path) && !IN_FLIGHT.containsKey(path)) {
      Files.deleteIfExists(alias);
      Files.createSymbolicLink(alias, Path.of(path));
    }
    channel = SocketChannel.open(UnixDomainSocketAddress.of(alias));
  }

  @Implementation
  protected void connect(LocalSocketAddress address, int timeout) throws IOException {
    connect(address);
  }

  @Implementation
  protected boolean isConnected() {
    return channel != null && channel.isConnected();
  }

  @Implementation
  protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
    toSend = fds;
  }

  @Implementation
  protected FileDescriptor[] getAncillaryFileDescriptors() {
    FileDescriptor[] out = received;
    received = null;
    return out;
  }

  @Implementation
  protected InputStream getInputStream() throws IOException {
    InputStream in = Channels.newInputStream(channel);
    return new InputStream() {
      @Override
      public int read() throws IOException {
        int b = in.read();
        if (b >= 0) takeDescriptors();
        return b;
      }

      @Override
      public int read(byte[] buf, int off, int len) throws IOException {
        int n = in.read(buf, off, len);
        if (n > 0) takeDescriptors();
        return n;
      }
    };
  }

  private void takeDescriptors() {
    // Only a socket accepted here ever receives, and it gets the sender's own FileDescriptor
    // objects, where SCM_RIGHTS on a device hands new descriptors to either end.
    Queue<FileDescriptor[]> queue = serving ? IN_FLIGHT.get(path) : null;
    FileDescriptor[] fds = queue == null ? null : queue.poll();
    if (fds != null) received = fds;
  }

  @Implementation
  protected OutputStream getOutputStream() throws IOException {
    OutputStream out = Channels.newOutputStream(channel);
    return new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        handOver();
        out.write(b);
      }

      @Override
      public void write(byte[] buf, int off, int len) throws IOException {
        if (len > 0) handOver();
        out.write(buf, off, len);
      }
    };
  }

  // Queued before the byte goes out, so the reader finds them when the byte arrives.
  private void handOver() {
    Queue<FileDescriptor[]> queue = IN_FLIGHT.get(path);
    if (toSend != null && queue != null) queue.add(toSend.clone());
  }

  @Implementation
  protected void shutdownOutput() throws IOException {
    channel.shutdownOutput();
  }

  @Implementation
  protected void close() throws IOException {
    if (channel != null) channel.close();
    if (server != null) {
      server.close();
      BOUND.remove(boundFd);
      IN_FLIGHT.remove(path);
    }
  }

  /** The listening side: LocalServerSocket over a descriptor that bind() gave. */
  @Implements(LocalServerSocket.class)
  public static class Server {
    private ServerSocketChannel server;
    private String path;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
      DeviceLocalSocket bound = BOUND.get(fd);
      if (bound == null) throw new IOException("not a bound socket");
      server = bound.server;
      path = bound.path;
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
      return accepted(server.accept(), path);
    }

    // As on a device, closing a server made over a given descriptor has no effect: the descriptor
    // stays its owner's to close.
    @Implementation
    protected void close() {}
  }
}
