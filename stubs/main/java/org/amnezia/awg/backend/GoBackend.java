// Stand-in for the AmneziaWG native tunnel engine (GoBackend), which no registry serves: only what this app calls.
// It owns the VpnService and the TUN like the real backend; its "engine" only exchanges probe datagrams with the
// first peer's endpoint (no WireGuard crypto, no packet forwarding) so that handshake times are real round trips.
package org.amnezia.awg.backend;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.InetEndpoint;
import org.amnezia.awg.config.InetNetwork;
import org.amnezia.awg.config.Interface;
import org.amnezia.awg.config.Peer;

/** Brings one tunnel at a time up or down on the app's own VpnService. */
public final class GoBackend {
    private static final String TAG = "AwgBackend";
    private static final long SERVICE_WAIT_MS = 10_000L;
    private static final int DEFAULT_MTU = 1280;
    private static final int DEFAULT_PROBE_INTERVAL_S = 5;

    /** Completed with the live VpnService once it is created; replaced when it is destroyed. */
    private static volatile CompletableFuture<VpnService> vpnService = new CompletableFuture<>();
    /** The backend whose tunnel currently holds the TUN, told when the service goes away. */
    private static volatile GoBackend owner;

    private final Context context;
    private final Map<Tunnel, Tunnel.State> states = new ConcurrentHashMap<>();
    private volatile Tunnel running;
    private volatile Engine engine;
    private ParcelFileDescriptor tun;
    private VpnService runningService;

    public GoBackend(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public String getVersion() {
        return "0.0.0-standin";
    }

    public Tunnel.State getState(Tunnel tunnel) {
        Tunnel.State s = states.get(tunnel);
        return s != null ? s : Tunnel.State.DOWN;
    }

    /** Wall-clock ms of the last reply from the peer's endpoint, 0 when none yet. */
    public long getLastHandshake(Tunnel tunnel) {
        Engine e = engine;
        return e != null && running == tunnel ? e.lastReplyMs : 0L;
    }

    /**
     * Moves {@code tunnel} to {@code state} (TOGGLE flips it). UP needs {@code config}, starts the
     * VpnService if needed and waits for it, so it must not be called on the main thread.
     */
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config)
            throws BackendException {
        Tunnel.State now = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = now == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.DOWN) {
            if (running == tunnel) stopRunning();
            return report(tunnel, now, Tunnel.State.DOWN);
        }
        if (config == null) throw new BackendException(BackendException.Reason.INVALID_CONFIG, "UP needs a config");
        Tunnel previous = running;
        if (previous != null) {
            stopRunning();
            if (previous != tunnel) report(previous, Tunnel.State.UP, Tunnel.State.DOWN);
        }
        try {
            startRunning(tunnel, config);
        } catch (BackendException e) {
            report(tunnel, now, Tunnel.State.DOWN);
            throw e;
        }
        return report(tunnel, now, Tunnel.State.UP);
    }

    private Tunnel.State report(Tunnel tunnel, Tunnel.State before, Tunnel.State after) {
        states.put(tunnel, after);
        if (before != after) tunnel.onStateChange(after);
        return after;
    }

    private void startRunning(Tunnel tunnel, Config config) throws BackendException {
        if (android.net.VpnService.prepare(context) != null) {
            throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED, "VPN permission not granted");
        }
        VpnService service = awaitService();
        ParcelFileDescriptor fd = establish(service, tunnel.getName(), config);
        Engine e = new Engine(service, config, tunnel.getName());
        tun = fd;
        engine = e;
        runningService = service;
        running = tunnel;
        owner = this;
        e.thread.start();
        Log.i(TAG, "tunnel " + tunnel.getName() + " up, probing " + e.endpoint);
    }

    private void stopRunning() {
        Engine e = engine;
        if (e != null) e.stop();
        ParcelFileDescriptor fd = tun;
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException ex) {
                Log.w(TAG, "closing TUN failed", ex);
            }
        }
        engine = null;
        tun = null;
        runningService = null;
        running = null;
        if (owner == this) owner = null;
    }

    private VpnService awaitService() throws BackendException {
        CompletableFuture<VpnService> f = vpnService;
        if (!f.isDone() && Looper.myLooper() == Looper.getMainLooper()) {
            // The service is created by the main loop, so waiting here could only time out.
            throw new BackendException(BackendException.Reason.UNABLE_TO_START_VPN,
                    "setState(UP) called on the main thread before the VPN service was created");
        }
        try {
            if (context.startService(new Intent(context, VpnService.class)) == null) {
                throw new BackendException(BackendException.Reason.UNABLE_TO_START_VPN, "VPN service not declared");
            }
            return vpnService.get(SERVICE_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new BackendException(BackendException.Reason.UNABLE_TO_START_VPN,
                    "VPN service not created within " + SERVICE_WAIT_MS + " ms", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BackendException(BackendException.Reason.UNABLE_TO_START_VPN, "interrupted", e);
        } catch (ExecutionException | RuntimeException e) {
            throw new BackendException(BackendException.Reason.UNABLE_TO_START_VPN, String.valueOf(e), e);
        }
    }

    private static ParcelFileDescriptor establish(VpnService service, String name, Config config)
            throws BackendException {
        Interface iface = config.getInterface();
        ParcelFileDescriptor fd;
        try {
            android.net.VpnService.Builder b = service.new Builder();
            for (InetNetwork a : iface.getAddresses()) b.addAddress(a.getAddress(), a.getMask());
            for (InetAddress d : iface.getDnsServers()) b.addDnsServer(d);
            for (String domain : iface.getDnsSearchDomains()) {
                try {
                    b.addSearchDomain(domain);
                } catch (RuntimeException ignored) {
                    // Search domains are optional.
                }
            }
            for (Peer p : config.getPeers()) {
                for (InetNetwork r : p.getAllowedIps()) b.addRoute(r.getNetworkAddress(), r.getMask());
            }
            b.setMtu(iface.getMtu() != null ? iface.getMtu() : DEFAULT_MTU);
            b.setSession(name);
            fd = b.establish();
        } catch (RuntimeException e) {
            throw new BackendException(BackendException.Reason.TUN_CREATION_ERROR, String.valueOf(e), e);
        }
        if (fd == null) {
            throw new BackendException(BackendException.Reason.TUN_CREATION_ERROR, "establish() returned null");
        }
        return fd;
    }

    /** Called off the main thread when the VpnService is revoked or destroyed. */
    private synchronized void serviceGone(VpnService service) {
        Tunnel t = running;
        if (t == null || runningService != service) return;
        Log.w(TAG, "VPN service gone, tunnel " + t.getName() + " down");
        stopRunning();
        report(t, Tunnel.State.UP, Tunnel.State.DOWN);
    }

    private static void notifyGone(VpnService service) {
        GoBackend o = owner;
        if (o != null) new Thread(() -> o.serviceGone(service), "awg-service-gone").start();
    }

    /** Sends a probe to the first peer endpoint and records the time of every reply. */
    private static final class Engine implements Runnable {
        final InetEndpoint endpoint;
        final Thread thread;
        private final android.net.VpnService service;
        private final int intervalMs;
        private final int header;
        private volatile boolean active = true;
        private volatile DatagramSocket socket;
        volatile long lastReplyMs;

        Engine(android.net.VpnService service, Config config, String name) {
            this.service = service;
            InetEndpoint ep = null;
            int keepalive = 0;
            for (Peer p : config.getPeers()) {
                if (p.getEndpoint() != null) {
                    ep = p.getEndpoint();
                    keepalive = p.getPersistentKeepalive();
                    break;
                }
            }
            endpoint = ep;
            intervalMs = (keepalive > 0 ? keepalive : DEFAULT_PROBE_INTERVAL_S) * 1000;
            // AmneziaWG replaces the initiation message type with H1 when it is a single value.
            String h1 = config.getInterface().getAmneziaOptions().get("H1");
            header = h1 != null && h1.indexOf('-') < 0 ? (int) Long.parseLong(h1) : 1;
            thread = new Thread(this, "awg-engine-" + name);
            thread.setDaemon(true);
        }

        @Override
        public void run() {
            while (active && endpoint != null) {
                try {
                    exchange();
                } catch (IOException e) {
                    if (!active) break;
                    Log.w(TAG, "probe to " + endpoint + " failed: " + e);
                    try {
                        Thread.sleep(intervalMs);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
        }

        private void exchange() throws IOException {
            InetSocketAddress target = endpoint.resolve();
            try (DatagramSocket s = new DatagramSocket()) {
                socket = s;
                if (!active) return;
                if (!service.protect(s)) Log.w(TAG, "protect() refused the engine socket");
                s.connect(target);
                byte[] buf = new byte[2048];
                while (active) {
                    s.send(new DatagramPacket(probe(), 148));
                    long deadline = System.currentTimeMillis() + intervalMs;
                    for (long left; active && (left = deadline - System.currentTimeMillis()) > 0; ) {
                        s.setSoTimeout((int) left);
                        try {
                            s.receive(new DatagramPacket(buf, buf.length));
                            lastReplyMs = System.currentTimeMillis();
                        } catch (SocketTimeoutException e) {
                            break;
                        }
                    }
                }
            } finally {
                socket = null;
            }
        }

        private byte[] probe() {
            ByteBuffer b = ByteBuffer.allocate(148).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(header).putInt(ThreadLocalRandom.current().nextInt());
            return b.array();
        }

        void stop() {
            active = false;
            DatagramSocket s = socket;
            if (s != null) s.close();
            thread.interrupt();
        }
    }

    /** The VpnService the backend's TUN belongs to; started by {@link GoBackend#setState}. */
    public static class VpnService extends android.net.VpnService {
        @Override
        public void onCreate() {
            super.onCreate();
            if (!vpnService.complete(this)) vpnService = CompletableFuture.completedFuture(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            return START_NOT_STICKY;
        }

        @Override
        public void onRevoke() {
            notifyGone(this);
            super.onRevoke();
        }

        @Override
        public void onDestroy() {
            if (vpnService.getNow(null) == this) vpnService = new CompletableFuture<>();
            notifyGone(this);
            super.onDestroy();
        }
    }
}
