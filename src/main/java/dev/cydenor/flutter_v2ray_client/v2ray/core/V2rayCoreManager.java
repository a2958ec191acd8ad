package dev.cydenor.flutter_v2ray_client.v2ray.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import dev.cydenor.flutter_v2ray_client.v2ray.interfaces.V2rayServicesListener;
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs;
import dev.cydenor.flutter_v2ray_client.v2ray.utils.TunnelTrace;
import dev.cydenor.flutter_v2ray_client.v2ray.utils.V2rayConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Locale;

import xraycore.XrayCore;

/**
 * Owns the one Xray core of the process: starts it for a session config, reports its state and
 * delay, and stops it, telling the hosting service through its {@link V2rayServicesListener}.
 * While the core runs it broadcasts the connection info once a second.
 */
public final class V2rayCoreManager {
    private static final String TAG = "V2rayCoreManager";
    private static final V2rayCoreManager INSTANCE = new V2rayCoreManager();

    public static V2rayCoreManager getInstance() {
        return INSTANCE;
    }

    public volatile AppConfigs.V2RAY_STATES V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;

    private volatile V2rayServicesListener listener;
    private volatile XrayCore core;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable connectionInfo = this::broadcastConnectionInfo;
    // The running core's start time and traffic switch, and its counters at the last broadcast.
    private long coreUpAt;
    private boolean trafficStats;
    private long lastUplink;
    private long lastDownlink;

    private V2rayCoreManager() {
    }

    public void setUpListener(V2rayServicesListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the core for cfg, dialling the server at the address lookup resolved, then asks the
     * listener to bring up the TUN. Returns false, with the state disconnected, when the core
     * does not start. Runs on the main thread; it only binds a local port, so it returns quickly.
     */
    public boolean startCore(V2rayConfig cfg, ProxyHostLookup lookup) {
        if (cfg == null || cfg.V2RAY_FULL_JSON_CONFIG == null || cfg.V2RAY_FULL_JSON_CONFIG.isEmpty()) {
            Log.e(TAG, "startCore: no config");
            TunnelTrace.add("core start refused: no config");
            V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;
            return false;
        }
        // A core left running is replaced, never doubled.
        if (core != null) stopCoreOnly("restart");
        V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_CONNECTING;
        int port = parsePort(cfg.CONNECTED_V2RAY_SERVER_PORT);
        String address = lookup != null ? lookup.address() : cfg.CONNECTED_V2RAY_SERVER_ADDRESS;
        if (lookup != null && !lookup.isResolved()) {
            TunnelTrace.add("core dials unresolved host: " + lookup.error());
        }
        TunnelTrace.add("core starting socks=" + cfg.LOCAL_SOCKS5_PORT
                + " server=" + (lookup != null && lookup.isLiteral() ? "literal" : "resolved")
                + " port=" + port);
        // Each socket the core dials leaves outside the TUN through the hosting service.
        final XrayCore started = new XrayCore(cfg.V2RAY_FULL_JSON_CONFIG, address, port, fd -> {
            V2rayServicesListener l = listener;
            return l != null && l.onProtect(fd);
        });
        try {
            started.start(() -> onCoreExited(started));
        } catch (Exception e) {
            Log.e(TAG, "core failed to start", e);
            TunnelTrace.add("core start failed: " + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : " " + e.getMessage()));
            started.stop();
            V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;
            return false;
        }
        core = started;
        V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_CONNECTED;
        Log.i(TAG, "core running");
        TunnelTrace.add("core running");
        V2rayServicesListener l = listener;
        if (l != null) {
            try {
                l.startService();
            } catch (Exception e) {
                Log.e(TAG, "listener startService failed", e);
                TunnelTrace.add("listener startService failed: " + e);
                stopCoreOnly("startService failed");
                return false;
            }
        } else {
            TunnelTrace.add("core running without a service listener");
        }
        // The TUN setup may itself stop the core (no consent, no session TUN): report that as a
        // failed start so the caller tears the session down.
        if (!isV2rayCoreRunning()) {
            TunnelTrace.add("core stopped during TUN setup");
            V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;
            return false;
        }
        coreUpAt = SystemClock.elapsedRealtime();
        trafficStats = cfg.ENABLE_TRAFFIC_STATICS;
        lastUplink = 0;
        lastDownlink = 0;
        mainHandler.removeCallbacks(connectionInfo);
        mainHandler.postDelayed(connectionInfo, 1000);
        return true;
    }

    public boolean isV2rayCoreRunning() {
        XrayCore c = core;
        return c != null && c.isRunning();
    }

    /** Stops the core and leaves the hosting service alone. */
    public void stopLoopKeepService() {
        stopCoreOnly("stopLoop");
    }

    /** Stops the core, then ends the hosting service through the listener. */
    public void stopCore() {
        stopCoreOnly("stopCore");
        V2rayServicesListener l = listener;
        if (l != null) {
            try {
                l.stopService();
            } catch (Exception e) {
                Log.w(TAG, "listener stopService failed", e);
                TunnelTrace.add("listener stopService failed: " + e);
            }
        }
    }

    /** Connect time to the server in ms as the running core measures it, else -1. Blocks up to ~3 s. */
    public long getConnectedV2rayServerDelay() {
        XrayCore c = core;
        if (c == null || !c.isRunning()) return -1L;
        long delay = c.measureDelay();
        TunnelTrace.add("core delay=" + delay);
        return delay;
    }

    private void stopCoreOnly(String reason) {
        XrayCore c;
        synchronized (this) {
            c = core;
            core = null;
        }
        mainHandler.removeCallbacks(connectionInfo);
        V2RAY_STATE = AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;
        if (c != null) {
            try {
                c.stop();
            } catch (Exception e) {
                Log.w(TAG, "core stop failed", e);
            }
            TunnelTrace.add("core stopped (" + reason + ")");
        }
    }

    // The core died without being asked to: treat it like a stop of the whole session, on main.
    private void onCoreExited(XrayCore exited) {
        mainHandler.post(() -> {
            if (core != exited) return; // already stopped or replaced
            Log.w(TAG, "core exited on its own");
            TunnelTrace.add("core exited on its own");
            stopCore();
        });
    }

    // The package-scoped connection info: duration since the core came up, and with traffic
    // stats on, what the core carried each way and its growth in the last second.
    private void broadcastConnectionInfo() {
        XrayCore c = core;
        V2rayServicesListener l = listener;
        if (c == null || !c.isRunning() || l == null) return;
        long uplink = trafficStats ? c.uplinkBytes() : 0L;
        long downlink = trafficStats ? c.downlinkBytes() : 0L;
        long seconds = (SystemClock.elapsedRealtime() - coreUpAt) / 1000L;
        try {
            Context context = l.getService();
            Intent intent = new Intent(context.getPackageName() + ".V2RAY_CONNECTION_INFO");
            intent.setPackage(context.getPackageName());
            intent.putExtra("STATE", V2RAY_STATE);
            intent.putExtra("DURATION", String.format(Locale.US, "%02d:%02d:%02d",
                    seconds / 3600, seconds / 60 % 60, seconds % 60));
            intent.putExtra("UPLOAD_SPEED", uplink - lastUplink);
            intent.putExtra("DOWNLOAD_SPEED", downlink - lastDownlink);
            intent.putExtra("UPLOAD_TRAFFIC", uplink);
            intent.putExtra("DOWNLOAD_TRAFFIC", downlink);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.w(TAG, "connection info broadcast failed", e);
        }
        lastUplink = uplink;
        lastDownlink = downlink;
        mainHandler.postDelayed(connectionInfo, 1000);
    }

    private static int parsePort(String port) {
        try {
            return Integer.parseInt(port == null ? "" : port.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The server host resolved to one IP address before the core starts, so the core never
     * needs DNS (which may not work yet while the TUN is up). A literal address is kept as is; a
     * failed lookup keeps the host name and records why.
     */
    public static final class ProxyHostLookup {
        private final String address;
        private final boolean literal;
        private final String error;

        private ProxyHostLookup(String address, boolean literal, String error) {
            this.address = address;
            this.literal = literal;
            this.error = error;
        }

        /** Blocks on DNS: call off the main thread. */
        public static ProxyHostLookup resolve(Context context, String host) {
            String h = host == null ? "" : host.trim();
            // "[2001:db8::1]" is the bracketed form of an IPv6 literal.
            if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
            if (h.isEmpty()) {
                TunnelTrace.add("proxy host lookup: empty host");
                return new ProxyHostLookup(h, false, "empty host");
            }
            if (isIpLiteral(h)) {
                return new ProxyHostLookup(h, true, null);
            }
            long t0 = System.nanoTime();
            try {
                InetAddress[] all = lookup(context, h);
                InetAddress pick = all[0];
                // IPv4 first: it works on every underlay the TUN may sit on.
                for (InetAddress a : all) {
                    if (a instanceof Inet4Address) {
                        pick = a;
                        break;
                    }
                }
                long ms = (System.nanoTime() - t0) / 1_000_000L;
                TunnelTrace.add("proxy host resolved in " + ms + "ms ("
                        + (pick instanceof Inet4Address ? "v4" : "v6") + ")");
                return new ProxyHostLookup(pick.getHostAddress(), false, null);
            } catch (Throwable e) {
                String why = e.getClass().getSimpleName();
                Log.w(TAG, "proxy host lookup failed", e);
                TunnelTrace.add("proxy host lookup failed: " + why);
                return new ProxyHostLookup(h, false, why);
            }
        }

        /** What the core dials: the resolved IP, or the host itself when unresolved. */
        public String address() {
            return address;
        }

        public boolean isLiteral() {
            return literal;
        }

        public boolean isResolved() {
            return error == null;
        }

        /** Why the lookup failed, or null. */
        public String error() {
            return error;
        }

        // Resolves on a non-VPN network with internet access when there is one, so the answer
        // does not depend on the tunnel; otherwise through the process default.
        private static InetAddress[] lookup(Context context, String host) throws Exception {
            Network underlay = context == null ? null : underlay(context);
            if (underlay != null) {
                try {
                    InetAddress[] all = underlay.getAllByName(host);
                    if (all != null && all.length > 0) return all;
                } catch (Throwable e) {
                    // Throwable: off a device the per-network resolver may be missing entirely.
                    Log.w(TAG, "underlay lookup failed; using the default resolver", e);
                }
            }
            InetAddress[] all = InetAddress.getAllByName(host);
            if (all == null || all.length == 0) throw new java.net.UnknownHostException(host);
            return all;
        }

        private static Network underlay(Context context) {
            try {
                ConnectivityManager cm = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) return null;
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities c = cm.getNetworkCapabilities(n);
                    if (c != null && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                            && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        return n;
                    }
                }
            } catch (Throwable e) {
                Log.w(TAG, "no underlay network", e);
            }
            return null;
        }

        private static boolean isIpLiteral(String h) {
            if (h.matches("^\\d{1,3}(\\.\\d{1,3}){3}$")) {
                for (String part : h.split("\\.")) {
                    if (Integer.parseInt(part) > 255) return false;
                }
                return true;
            }
            // IPv6: hex groups and colons, optionally ending in a dotted quad or a zone id.
            return h.indexOf(':') >= 0 && h.matches("^[0-9A-Fa-f:.]+(%[\\w.]+)?$");
        }
    }
}
