// Stand-in for the native Xray core, which no registry serves. It takes the full JSON config and
// the resolved server address/port, serves a minimal SOCKS5 CONNECT relay (no auth) on
// 127.0.0.1:<the config's socks inbound port> that dials each target directly, and measures the
// delay as the TCP connect time to the server. Every socket it dials is handed to the protect
// callback by its descriptor before it connects, and is not used when that answers false. It
// counts the bytes its relay moves each way. It runs until stop().
package xraycore;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntPredicate;
import org.json.JSONArray;
import org.json.JSONObject;

public final class XrayCore {
    private final String configJson;
    private final String serverAddress;
    private final int serverPort;
    private final IntPredicate protect;
    private final AtomicLong uplink = new AtomicLong();
    private final AtomicLong downlink = new AtomicLong();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private volatile Thread acceptor;
    private volatile boolean stopped;

    /** protect is given each outgoing socket's descriptor before it connects. */
    public XrayCore(String configJson, String serverAddress, int serverPort, IntPredicate protect) {
        this.configJson = configJson;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.protect = protect;
    }

    /** Binds the SOCKS inbound; onExit runs if the core stops without stop(). */
    public synchronized void start(Runnable onExit) throws Exception {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), socksPort(configJson)));
        server = ss;
        acceptor = daemon(() -> {
            try {
                while (!stopped) {
                    Socket client = ss.accept();
                    open.add(client);
                    daemon(() -> serve(client));
                }
            } catch (IOException e) {
                if (!stopped && onExit != null) onExit.run();
            }
        });
    }

    public boolean isRunning() { return server != null && !stopped; }

    /** Bytes relayed from the SOCKS clients out, and back to them. */
    public long uplinkBytes() { return uplink.get(); }

    public long downlinkBytes() { return downlink.get(); }

    public synchronized void stop() {
        stopped = true;
        close(server);
        open.forEach(XrayCore::close);
        // The port is freed only when the blocked accept returns; wait so a new core can bind it.
        Thread t = acceptor;
        if (t != null && t != Thread.currentThread()) {
            try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** TCP connect time to the server in ms, or -1 on failure or after ~3 s. */
    public long measureDelay() {
        try (Socket s = dialSocket()) {
            if (s == null) return -1L;
            long t0 = System.nanoTime();
            s.connect(new InetSocketAddress(serverAddress, serverPort), 3000);
            return Math.max(1L, (System.nanoTime() - t0) / 1_000_000L);
        } catch (Exception e) {
            return -1L;
        }
    }

    private static int socksPort(String json) throws Exception {
        JSONArray inbounds = new JSONObject(json).optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.optJSONObject(i);
            if (in != null && "socks".equalsIgnoreCase(in.optString("protocol"))) return in.optInt("port", 10808);
        }
        // With no socks inbound in the config, this stub still opens port 10808, whereas the real
        // core opens only the inbounds the config lists.
        return 10808;
    }

    private void serve(Socket client) {
        Socket target = null;
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            if (in.read() != 5) return;
            boolean noAuth = false;
            for (byte m : in.readNBytes(in.read())) noAuth |= m == 0;
            // Only the no-auth method is ever accepted here; the real core's socks inbound can
            // also use username/password authentication when its config asks for it.
            out.write(new byte[]{5, (byte) (noAuth ? 0 : 0xFF)});
            byte[] head = noAuth ? in.readNBytes(4) : new byte[0];
            if (head.length < 4 || head[0] != 5) return;
            String host;
            if (head[3] == 3) host = new String(in.readNBytes(in.read()), "US-ASCII");
            else if (head[3] == 1 || head[3] == 4) {
                host = InetAddress.getByAddress(in.readNBytes(head[3] == 1 ? 4 : 16)).getHostAddress();
            } else { reply(out, 8); return; }
            int port = (in.read() << 8) | in.read();
            // Every command but CONNECT gets code 7 here, while the real core's socks inbound can
            // also serve UDP ASSOCIATE when UDP is enabled in its settings.
            if (head[1] != 1) { reply(out, 7); return; }
            target = dialSocket();
            if (target == null) { reply(out, 1); return; }
            open.add(target);
            try { target.connect(new InetSocketAddress(host, port), 10_000); }
            catch (Exception e) { reply(out, 5); return; }
            reply(out, 0);
            final Socket t = target;
            Thread up = daemon(() -> pipe(client, t, uplink));
            pipe(t, client, downlink);
            up.join();
        } catch (Exception ignored) {
        } finally {
            for (Socket s : new Socket[]{target, client}) if (s != null) { close(s); open.remove(s); }
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
    }

    // A socket for an outgoing connection, or null when protect refused it. A channel's socket
    // has its descriptor before it connects.
    private Socket dialSocket() throws IOException {
        SocketChannel channel = SocketChannel.open();
        if (!protect.test(descriptor(channel))) {
            channel.close();
            return null;
        }
        return channel.socket();
    }

    private static int descriptor(SocketChannel channel) throws IOException {
        try {
            java.lang.reflect.Field fdVal = channel.getClass().getDeclaredField("fdVal");
            fdVal.setAccessible(true);
            return fdVal.getInt(channel);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("no descriptor", e);
        }
    }

    // Copies from -> to until EOF, counting, then half-closes to; an error closes both ends.
    private static void pipe(Socket from, Socket to, AtomicLong moved) {
        byte[] buf = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) >= 0; ) { out.write(buf, 0, n); moved.addAndGet(n); }
            to.shutdownOutput();
        } catch (IOException e) { close(from); close(to); }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "xraycore");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }
}
