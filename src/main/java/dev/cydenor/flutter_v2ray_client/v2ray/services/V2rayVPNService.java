/*
 * Runs the VPN side of a V2Ray connection as an Android foreground service that accepts start,
 * restore, stop, status and delay intents and starts the core through V2rayCoreManager. The
 * session TUN is owned by a separate kill-switch service, which this class reaches only through
 * explicit intents and reflection. A start first secures that TUN and resolves the server host on
 * a worker thread, then starts the core on the main thread. When the core calls back through the
 * listener, setup attaches the TUN, launches the tun2socks native process and passes it the TUN
 * descriptor over a local socket. Static dial counters and the active-instance reference outlive a
 * re-created service, so a sticky restart can tell whether a dial is still owed. Teardown goes
 * through the idempotent quietStop, while a core exit runs guardThenStop so the session TUN is
 * handed over to drain first.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import dev.cydenor.flutter_v2ray_client.v2ray.core.V2rayCoreManager;
import dev.cydenor.flutter_v2ray_client.v2ray.interfaces.V2rayServicesListener;
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs;
import dev.cydenor.flutter_v2ray_client.v2ray.utils.TunnelTrace;
import dev.cydenor.flutter_v2ray_client.v2ray.utils.V2rayConfig;

import java.io.File;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2rayVPNService extends VpnService implements  V2rayServicesListener {
    // System DNS used when the config offers no routable server.
    private static final String DNS_FALLBACK = "1.1.1.1";

    // Must match the fully-qualified names used by the rest of the app.
    private static final String ACTION_KILL_SWITCH_HANDOFF =
            "ir.teldatra.vpn_client.KILL_SWITCH_HANDOFF";
    private static final String ACTION_KILL_SWITCH_RESTORE =
            "ir.teldatra.vpn_client.KILL_SWITCH_RESTORE";
    private static final String ACTION_KILL_SWITCH_GUARD =
            "ir.teldatra.vpn_client.KILL_SWITCH_GUARD";
    private static final String ACTION_KILL_SWITCH_USER_DISCONNECT =
            "ir.teldatra.vpn_client.KILL_SWITCH_USER_DISCONNECT";
    private static final String ACTION_USER_DISCONNECT =
            "ir.teldatra.vpn_client.USER_DISCONNECT";
    /**
     * Explicit component for the fallback broadcast in notifyUserDisconnect, resolved against this
     * app's package with setClassName.
     */
    private static final String USER_DISCONNECT_RECEIVER =
            "ir.teldatra.vpn_client.UserDisconnectReceiver";
    private static final String EXTRA_GUARD_RESULT = "guard_result";
    /**
     * Class name of the service that owns the session TUN; it is the target of explicit intents
     * and, through Class.forName, of every reflective static call below, so renaming that class
     * breaks both, with failures reaching only TunnelTrace.
     */
    private static final String KILL_SWITCH_SERVICE =
            "ir.teldatra.vpn_client.KillSwitchVpnService";
    /**
     * Looked up by reflection in saveLastSession; its static saveXray(Context, String) receives
     * the configToJson text.
     */
    private static final String LAST_SESSION =
            "ir.teldatra.vpn_client.LastSession";
    private static final long GUARD_TIMEOUT_MS = 3000L;

    // Dial generations requested vs. applied; static so a re-created service
    // instance still sees a dial that is pending.
    private static final AtomicLong PENDING_DIAL_GEN = new AtomicLong(0);
    /**
     * Written only by markDialApplied; volatile so the sticky-restart checks see the latest
     * generation from any thread.
     */
    private static volatile long appliedDialGen = 0;
    /**
     * Set true after a successful startForeground in promoteForeground and reset in quietStop and
     * onDestroy; noteForeground lets other code set it directly.
     */
    private static volatile boolean foregroundPromoted = false;

    /**
     * Each call requests one more dial; example: two calls with nothing applied leave pending at 2
     * and applied at 0, so hasPendingDial stays true until startWithConfig runs markDialApplied.
     */
    public static void armPendingDial() { PENDING_DIAL_GEN.incrementAndGet(); }
    private static boolean hasPendingDial() { return PENDING_DIAL_GEN.get() > appliedDialGen; }
    /**
     * Copies the whole counter, so any number of arms made before one start are settled by that
     * single start, while an arm made after it makes a dial pending again.
     */
    private static void markDialApplied() { appliedDialGen = PENDING_DIAL_GEN.get(); }

    public static boolean isForegroundPromoted() { return foregroundPromoted; }

    public static void noteForeground(boolean foregroundPromoted) {
        V2rayVPNService.foregroundPromoted = foregroundPromoted;
    }

    // How long the fd handoff to tun2socks keeps retrying.
    private static final long SEND_FD_BUDGET_MS = 5_000L;

    // Consecutive quick tun2socks restarts allowed before giving up.
    private static final int TUN2SOCKS_RESTART_MAX = 5;

    public static final String ACTION_STOP = "ir.teldatra.vpn_client.V2RAY_STOP";
    public static final String ACTION_USER_STOP = "ir.teldatra.vpn_client.V2RAY_USER_STOP";
    public static final String EXTRA_USER_DISCONNECT = "user_disconnect";
    /**
     * Restart from a stored config: the text written by configToJson arrives in EXTRA_CONFIG_JSON
     * and is started without being saved again.
     */
    static final String ACTION_RESTORE =
            "ir.teldatra.vpn_client.V2RAY_RESTORE";
    // Live connect-state probe; answered with a connection-info broadcast.
    static final String ACTION_QUERY_STATUS =
            "ir.teldatra.vpn_client.V2RAY_QUERY_STATUS";
    static final String EXTRA_CONFIG_JSON = "config_json";
    /**
     * Set in onCreate and cleared in onDestroy only while it still names that instance;
     * ensureSessionTun, rebindUnderlyingNetworks and current read it.
     */
    private static volatile V2rayVPNService activeService;

    /**
     * Null whenever no instance has been created or the last one was destroyed.
     */
    public static VpnService current() { return activeService; }

    public static void tunReplaced() {
        // Records the call and changes no state.
        TunnelTrace.add("tunReplaced ignored (single TUN)");
    }

    /** Re-bind the live tunnel to one non-VPN network with internet access,
     * falling back to the active network. */
    public static boolean rebindUnderlyingNetworks() {
        // The static is read once so a concurrent onDestroy cannot null it mid-method; the tunnel
        // must be attached, running and not stopping, otherwise false is returned and nothing is
        // changed.
        V2rayVPNService svc = activeService;
        if (svc == null || svc.mInterface == null || !svc.isRunning
                || svc.stopping) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    svc.getSystemService(CONNECTIVITY_SERVICE);
            // A null network list tells Android to follow the system default network, so the
            // tunnel still has an uplink when no connectivity manager is available.
            if (cm == null) {
                svc.setUnderlyingNetworks(null);
                TunnelTrace.add("setUnderlyingNetworks null (no cm)");
                return true;
            }
            Network chosen = null;
            // Takes the first network, in the order the system lists them, that is not itself a
            // VPN and has internet capability, so the tunnel never names a VPN as its own uplink.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c == null || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    chosen = n;
                    break;
                }
            }
            // Used only when no listed network qualified; it may be null as well, which is handled
            // below.
            if (chosen == null) chosen = cm.getActiveNetwork();
            if (chosen == null) {
                svc.setUnderlyingNetworks(null);
                TunnelTrace.add("setUnderlyingNetworks null (no active)");
                return true;
            }
            svc.setUnderlyingNetworks(new Network[]{ chosen });
            TunnelTrace.add("setUnderlyingNetworks ok");
            return true;
        } catch (Throwable t) {
            TunnelTrace.add("setUnderlyingNetworks failed: " + t);
            Log.w("V2rayVPNService", "setUnderlyingNetworks failed", t);
            return false;
        }
    }

    private V2rayConfig v2rayConfig;
    /**
     * Starts true; quietStop, onDestroy and the setup failure paths clear it, and launchTun2socks
     * and its waiter thread check it before starting or restarting tun2socks.
     */
    private boolean isRunning = true;
    // Set when Android revokes the VPN consent.
    private boolean revoked = false;
    /**
     * Session TUN descriptor obtained through attachSessionTun; null until setup attaches one and
     * again after closeTunInterface, and sendFileDescriptor compares against it to detect a
     * replaced TUN.
     */
    private ParcelFileDescriptor mInterface;
    /**
     * Current tun2socks process; volatile because its waiter thread compares against it to tell a
     * crash from a deliberate replace or stop.
     */
    private volatile Process process;
    private volatile String mSignature;
    /**
     * SOCKS port the running tun2socks was launched with; setup relaunches tun2socks when the
     * config's port no longer matches.
     */
    private int mSocksPort;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before registering as listener so that a core callback reaching setup, and
        // ensureSessionTun inside it, can already find a context through activeService.
        activeService = this;
        // Register this service as the core's listener.
        V2rayCoreManager.getInstance().setUpListener(this);
    }

    /**
     * Set by quietStop and onDestroy, cleared again by startWithConfig; volatile because worker
     * threads (the tun2socks waiter, the restart backoff, the posted start) read it to drop work
     * once teardown begins.
     */
    private volatile boolean stopping = false;
    // Set while guardThenStop is tearing the session down.
    private boolean guardPending = false;
    // Set on an explicit user stop; the session TUN is then released, not parked.
    private boolean releaseSession = false;

    // Starts posted by startWithConfig that have not yet reached startCore.
    private int pendingStarts = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one with neither action nor COMMAND is what a sticky restart delivers;
        // when no dial is owed and the core is up or starting, it returns at once without
        // re-posting the notification.
        if (isNoopStickyRestart(intent) && !hasPendingDial() && coreUpOrStarting()) {
            TunnelTrace.add("noop sticky restart");
            return START_STICKY;
        }
        TunnelTrace.add("onStartCommand action="
                + (intent == null ? "null" : String.valueOf(intent.getAction()))
                + " flags=" + flags
                + " pendingDial=" + hasPendingDial());
        // Status and delay probes leave the live notification alone while a session runs, since
        // promoteForeground would rebuild it with only a title; every other intent promotes first
        // so startForeground follows a foreground-service start quickly.
        if (isLiveProbe(intent) && coreUpOrStarting()) {
            TunnelTrace.add("live probe; keep connected notification");
        } else {
            promoteForeground();
        }
        try {
            // Any exception from dispatch ends in quietStop and START_NOT_STICKY, so the service
            // is not recreated after being killed.
            return handleStart(intent);
        } catch (Exception e) {
            Log.e("V2rayVPNService", "onStartCommand failed", e);
            TunnelTrace.add("onStartCommand failed: " + e);
            quietStop();
            return START_NOT_STICKY;
        }
    }

    /**
     * True while a startWithConfig worker has not yet reached startCore or while the core reports
     * running; null, status, delay and command-less intents use it to choose between keeping the
     * service and quietStop.
     */
    private boolean coreUpOrStarting() {
        return pendingStarts > 0
                || V2rayCoreManager.getInstance().isV2rayCoreRunning();
    }

    /**
     * A probe is ACTION_QUERY_STATUS or a MEASURE_DELAY command; a null intent never counts.
     */
    private static boolean isLiveProbe(Intent in) {
        if (in == null) return false;
        if (ACTION_QUERY_STATUS.equals(in.getAction())) return true;
        Serializable command = in.getSerializableExtra("COMMAND");
        return AppConfigs.V2RAY_SERVICE_COMMANDS.MEASURE_DELAY.equals(command);
    }

    /**
     * Example: an intent with no action and only a V2RAY_CONFIG extra counts as a no-op restart,
     * while any action, even ACTION_QUERY_STATUS, does not.
     */
    private static boolean isNoopStickyRestart(Intent in) {
        if (in == null) return true;
        if (in.getAction() != null) return false;
        return in.getSerializableExtra("COMMAND") == null;
    }

    /**
     * Dispatches in a fixed order: null intent, restore, user stop, plain stop, status query, then
     * the COMMAND enum, and returns the start mode onStartCommand gives back to the system.
     */
    private int handleStart(Intent in) {
        // Null-intent sticky restart: a pending dial restarts from AppConfigs.
        if (in == null && hasPendingDial() && AppConfigs.V2RAY_CONFIG != null) {
            TunnelTrace.add("null intent; restart from AppConfigs (pending dial)");
            // saveSession true re-persists the config taken from AppConfigs; the restore branch
            // below passes false because its config came from storage.
            return startWithConfig(AppConfigs.V2RAY_CONFIG, true);
        }
        if (in == null) {
            TunnelTrace.add("null intent; keep service if the core is up");
            // With nothing to keep alive, the kill-switch service is asked to restore the last
            // session and this service stops.
            if (!coreUpOrStarting()) {
                requestGuardRestore();
                quietStop();
                return START_NOT_STICKY;
            }
            return START_STICKY;
        }

        if (ACTION_RESTORE.equals(in.getAction())) {
            TunnelTrace.add("RESTORE");
            // configFromJson gives null for missing, empty or malformed text, or when the stored
            // core JSON is absent, and each of these ends in a quiet stop.
            V2rayConfig c = configFromJson(in.getStringExtra(EXTRA_CONFIG_JSON));
            if (c == null) {
                TunnelTrace.add("restore config unreadable");
                quietStop();
                return START_NOT_STICKY;
            }
            return startWithConfig(c, false);
        }
        // Checked before the plain ACTION_STOP branch because isUserStop matches an ACTION_STOP
        // carrying the user flag, which that branch would otherwise swallow; releaseSession is set
        // before quietStop so the session TUN is not handed over to drain and guardThenStop stays
        // inert.
        if (ACTION_USER_STOP.equals(in.getAction()) || isUserStop(in)) {
            TunnelTrace.add("user stop");
            releaseSession = true;
            releaseKillSwitchForUser(this);
            quietStop();
            // Clearing the shared config keeps a later null-intent or command-less restart from
            // redialling, since both of those paths need AppConfigs.V2RAY_CONFIG.
            AppConfigs.V2RAY_CONFIG = null;
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(in.getAction())) {
            TunnelTrace.add("ACTION_STOP");
            quietStop();
            AppConfigs.V2RAY_CONFIG = null;
            return START_NOT_STICKY;
        }
        if (ACTION_QUERY_STATUS.equals(in.getAction())) {
            // The state is broadcast before deciding whether to stop, so a caller always gets an
            // answer.
            broadcastConnectionInfo();
            if (!coreUpOrStarting()) {
                quietStop();
                return START_NOT_STICKY;
            }
            return START_STICKY;
        }

        // A COMMAND extra of another Serializable type makes this cast throw, which onStartCommand
        // turns into a quiet stop.
        AppConfigs.V2RAY_SERVICE_COMMANDS cmd =
                (AppConfigs.V2RAY_SERVICE_COMMANDS) in.getSerializableExtra("COMMAND");
        if (cmd == null) {
            // A command-less intent keeps the service only while the core is
            // up or starting; a pending dial gets a real start.
            if (hasPendingDial() && AppConfigs.V2RAY_CONFIG != null) {
                TunnelTrace.add("missing COMMAND; restart from AppConfigs (pending dial)");
                return startWithConfig(AppConfigs.V2RAY_CONFIG, true);
            }
            Log.w("V2rayVPNService", "No command found in intent");
            TunnelTrace.add("missing COMMAND; not destroying the process");
            if (!coreUpOrStarting()) { quietStop(); return START_NOT_STICKY; }
            return START_STICKY;
        }
        if (cmd.equals(AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE)) {
            TunnelTrace.add("START_SERVICE");
            V2rayConfig config =
                    (V2rayConfig) in.getSerializableExtra("V2RAY_CONFIG");
            if (config == null) {
                // Fall back to the global config that was set before starting the service
                config = AppConfigs.V2RAY_CONFIG;
            }
            if (config == null) {
                Log.w("V2rayVPNService", "V2RAY_CONFIG is null, cannot start service");
                TunnelTrace.add("V2RAY_CONFIG null");
                quietStop();
                return START_NOT_STICKY;
            }
            return startWithConfig(config, true);
        } else if (cmd.equals(AppConfigs.V2RAY_SERVICE_COMMANDS.STOP_SERVICE)) {
            TunnelTrace.add("STOP_SERVICE");
            quietStop();
            AppConfigs.V2RAY_CONFIG = null;
            return START_NOT_STICKY;
        } else if (cmd.equals(AppConfigs.V2RAY_SERVICE_COMMANDS.MEASURE_DELAY)) {
            // The delay is read on its own thread, and the command returns without waiting for it.
            new Thread(() -> {
                try {
                    // Package-scoped broadcast.
                    String packageName = getPackageName();
                    // Receivers listen for the package name plus this suffix; the delay travels as
                    // text in the DELAY extra.
                    Intent intent = new Intent(packageName + ".CONNECTED_V2RAY_SERVER_DELAY");
                    intent.setPackage(packageName);
                    intent.putExtra(
                            "DELAY",
                            String.valueOf(V2rayCoreManager.getInstance().getConnectedV2rayServerDelay())
                    );
                    sendBroadcast(intent);
                } catch (Exception e) {
                    Log.w("V2rayVPNService", "Failed to send delay broadcast", e);
                }
            }, "MEASURE_CONNECTED_V2RAY_SERVER_DELAY").start();
            // As for a status query: with no core up or starting, the service does not stay.
            if (!coreUpOrStarting()) {
                quietStop();
                return START_NOT_STICKY;
            }
        } else {
            // Unknown commands fall through to START_STICKY without touching the session.
            Log.w("V2rayVPNService", "Unknown command received");
            TunnelTrace.add("unknown command; ignored");
        }
        return START_STICKY;
    }

    // Promotes to foreground, then ensures the session TUN and resolves the
    // server host on a worker thread before starting the core on main.
    private int startWithConfig(V2rayConfig config, boolean saveSession) {
        // Settles every dial armed so far before the worker starts, so a sticky restart arriving
        // during this start does not dial a second time.
        markDialApplied();
        // Clearing stopping lets a fresh start follow an earlier stop on this instance; the posted
        // runnable checks it again to drop the start if a stop arrives meanwhile.
        stopping = false;
        isRunning = true;
        this.v2rayConfig = config;
        promoteForeground();
        if (saveSession) {
            saveLastSession(config);
        }
        final V2rayConfig cfg = config;
        // Counted here on the main thread and uncounted on the main thread in whichever runnable
        // the worker posts, so coreUpOrStarting covers the whole worker window.
        pendingStarts++;
        new Thread(() -> {
            // Runs on the worker because ensureSessionTun may poll for about 5 seconds; on failure
            // the count drops and the service stops, both on main.
            if (!ensureSessionTun()) {
                Log.e("VPN_SERVICE", "session TUN unavailable before startCore");
                TunnelTrace.add("session TUN unavailable before startCore");
                new Handler(Looper.getMainLooper()).post(() -> {
                    pendingStarts--;
                    quietStop();
                });
                return;
            }
            // Host resolution also runs off the main thread, and its result goes into startCore.
            final V2rayCoreManager.ProxyHostLookup lookup =
                    V2rayCoreManager.ProxyHostLookup.resolve(
                            getApplicationContext(), cfg.CONNECTED_V2RAY_SERVER_ADDRESS);
            new Handler(Looper.getMainLooper()).post(() -> {
                pendingStarts--;
                // A stop that arrived while the worker ran wins, and the core is not launched.
                if (stopping) return;
                // A core still running from an earlier dial is stopped without ending this
                // service, so startCore begins from a fresh loop while the notification stays up.
                if (V2rayCoreManager.getInstance().isV2rayCoreRunning()) {
                    V2rayCoreManager.getInstance().stopLoopKeepService();
                }
                if (V2rayCoreManager.getInstance().startCore(cfg, lookup)) {
                    Log.i("V2rayVPNService", "startCore returned true");
                    TunnelTrace.add("startCore returned true");
                    TunnelTrace.event("conn_stage", "S2", "start_ok", "startCore");
                } else {
                    // On failure the core is stopped explicitly; the S2 trace events record either
                    // outcome.
                    Log.e("V2rayVPNService", "Failed to start v2ray core");
                    TunnelTrace.add("startCore returned false");
                    TunnelTrace.event("conn_stage", "S2", "start_fail", "startCore");
                    // Stop everything
                    V2rayCoreManager.getInstance().stopCore();
                }
            });
        }, "snet-ensure-tun").start();
        // Returns before the core starts; the real outcome arrives later through the listener
        // callbacks and TunnelTrace.
        return START_STICKY;
    }

    // Core exited on its own: stop tun2socks, hand the session TUN over to
    // drain (or stop the session service), then stop quietly.
    private void guardThenStop() {
        // Example: after a user stop releaseSession is true, so a core exit that follows does not
        // drain the session TUN; a teardown already begun by quietStop or an earlier guard also
        // makes this return.
        if (stopping || guardPending || releaseSession) return; // teardown already in flight
        // With VPN consent revoked there is no session to keep, so the service just stops.
        if (revoked) {
            quietStop();
            return;
        }
        guardPending = true;
        TunnelTrace.add("core exited; detaching session TUN to drain");
        try {
            // tun2socks is destroyed before the handover so nothing in this process keeps using
            // the TUN while the session service drains it.
            if (process != null) {
                process.destroy();
                process = null;
            }
        } catch (Exception e) {
            Log.w("V2rayVPNService", "tun2socks destroy failed", e);
        }
        // If the session service cannot take the TUN to drain, it is told to stop outright;
        // failing even to reach it is only traced.
        if (!detachSessionToDrain()) {
            try {
                startService(new Intent("ir.teldatra.vpn_client.KILL_SWITCH_STOP")
                        .setClassName(getPackageName(), KILL_SWITCH_SERVICE));
            } catch (Exception noReserve) {
                TunnelTrace.add("session stop unavailable: "
                        + noReserve.getClass().getSimpleName());
            }
        }
        quietStop();
    }

    /**
     * Explicit broadcast to the app's user-disconnect receiver, used when the kill-switch service
     * cannot be started.
     */
    static void notifyUserDisconnect(Context context) {
        context.sendBroadcast(new Intent(ACTION_USER_DISCONNECT)
                .setClassName(context.getPackageName(), USER_DISCONNECT_RECEIVER));
    }

    /**
     * Only an ACTION_STOP whose EXTRA_USER_DISCONNECT is true counts; a missing extra means a
     * plain stop.
     */
    private static boolean isUserStop(Intent in) {
        return ACTION_STOP.equals(in.getAction())
                && in.getBooleanExtra(EXTRA_USER_DISCONNECT, false);
    }

    /**
     * Tells the kill-switch service that the user disconnected; startService can throw, for
     * example when the app may not start services from the background, and then the broadcast path
     * is used instead.
     */
    static void releaseKillSwitchForUser(Context context) {
        Intent intent = new Intent(ACTION_KILL_SWITCH_USER_DISCONNECT)
                .setClassName(context.getPackageName(), KILL_SWITCH_SERVICE);
        try {
            context.startService(intent);
        } catch (Exception e) {
            TunnelTrace.add("user disconnect start failed: " + e.getClass().getSimpleName());
            notifyUserDisconnect(context);
        }
    }

    // Persists the config through LastSession (looked up by reflection) off the main thread.
    private void saveLastSession(V2rayConfig c) {
        // configToJson gives null only on a JSONException, and then nothing is saved.
        final String json = configToJson(c);
        if (json == null) return;
        final Context app = getApplicationContext();
        // Reflection and storage run on a worker so the main thread does not wait; any failure,
        // including a missing class or method, is only traced.
        new Thread(() -> {
            try {
                Class.forName(LAST_SESSION)
                        .getMethod("saveXray", Context.class, String.class)
                        .invoke(null, app, json);
            } catch (Throwable t) {
                TunnelTrace.add("last session not saved: " + t.getClass().getSimpleName());
            }
        }, "snet-save-session").start();
    }

    // Asks the kill-switch service to restore the session.
    private void requestGuardRestore() {
        Intent guard = new Intent(ACTION_KILL_SWITCH_RESTORE)
                .setClassName(getPackageName(), KILL_SWITCH_SERVICE);
        try {
            // From Android O on, a service started while the app is in the background must go
            // through startForegroundService, which obliges the target to call startForeground
            // soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(guard);
            } else {
                startService(guard);
            }
            TunnelTrace.add("guard restore requested");
        } catch (Exception e) {
            TunnelTrace.add("guard restore unavailable: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Writes the fields needed to rebuild the config later, with configFromJson as its inverse; a
     * null value such as a missing remark makes org.json drop its key, and null lists are left
     * out, so both come back as null.
     */
    static String configToJson(V2rayConfig c) {
        try {
            JSONObject o = new JSONObject();
            o.put("address", c.CONNECTED_V2RAY_SERVER_ADDRESS);
            o.put("port", c.CONNECTED_V2RAY_SERVER_PORT);
            o.put("socks", c.LOCAL_SOCKS5_PORT);
            o.put("http", c.LOCAL_HTTP_PORT);
            if (c.BLOCKED_APPS != null) o.put("blockedApps", new JSONArray(c.BLOCKED_APPS));
            if (c.BYPASS_SUBNETS != null) o.put("bypassSubnets", new JSONArray(c.BYPASS_SUBNETS));
            // The full core JSON is stored as one string value, escaped inside the outer object
            // rather than nested in it.
            o.put("json", c.V2RAY_FULL_JSON_CONFIG);
            o.put("stats", c.ENABLE_TRAFFIC_STATICS);
            o.put("remark", c.REMARK);
            o.put("appName", c.APPLICATION_NAME);
            o.put("disconnect", c.NOTIFICATION_DISCONNECT_BUTTON_NAME);
            return o.toString();
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Returns null for null, empty or unparsable text and when the stored core JSON is missing or
     * empty, since a config without it cannot start; every other key falls back to a default.
     */
    static V2rayConfig configFromJson(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(text);
            String full = o.optString("json", "");
            if (full.isEmpty()) return null;
            V2rayConfig c = new V2rayConfig();
            c.CONNECTED_V2RAY_SERVER_ADDRESS = o.optString("address", "");
            c.CONNECTED_V2RAY_SERVER_PORT = o.optString("port", "");
            // Ports absent from the text keep the values V2rayConfig's constructor set.
            c.LOCAL_SOCKS5_PORT = o.optInt("socks", c.LOCAL_SOCKS5_PORT);
            c.LOCAL_HTTP_PORT = o.optInt("http", c.LOCAL_HTTP_PORT);
            c.BLOCKED_APPS = stringList(o.optJSONArray("blockedApps"));
            c.BYPASS_SUBNETS = stringList(o.optJSONArray("bypassSubnets"));
            c.V2RAY_FULL_JSON_CONFIG = full;
            c.ENABLE_TRAFFIC_STATICS = o.optBoolean("stats", false);
            c.REMARK = o.optString("remark", "");
            // optString with a null fallback gives null when the key is absent, matching a null
            // name that configToJson dropped.
            c.APPLICATION_NAME = o.optString("appName", null);
            c.NOTIFICATION_DISCONNECT_BUTTON_NAME =
                    o.optString("disconnect", null);
            // The icon resource id is not persisted.
            c.APPLICATION_ICON = 0;
            return c;
        } catch (JSONException ignored) {
            return null;
        }
    }

    private static ArrayList<String> stringList(JSONArray a) {
        // Keeps null distinct from empty: a missing array gives null and an empty one an empty
        // list; non-string elements such as numbers become their text.
        if (a == null) return null;
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    // The methods below reach KillSwitchVpnService's static API by reflection.
    public static void shareSessionShade(Notification n) {
        // Hands the foreground notification to the session service's static shareShade; any
        // failure, such as that class being absent, is only traced.
        try {
            Class.forName(KILL_SWITCH_SERVICE)
                    .getMethod("shareShade", Notification.class)
                    .invoke(null, n);
        } catch (Throwable t) {
            TunnelTrace.add("share shade: " + t.getClass().getSimpleName());
        }
    }

    public static void clearSessionShade() {
        // Counterpart of shareSessionShade, called from quietStop and onDestroy when this service
        // leaves the foreground.
        try {
            Class.forName(KILL_SWITCH_SERVICE)
                    .getMethod("clearSharedShade").invoke(null);
        } catch (Throwable t) {
            TunnelTrace.add("clear shade: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Fetches the session service's TUN descriptor through its static attachSessionTun, or null
     * when the call fails or yields null; setup stores the result in mInterface.
     */
    private static ParcelFileDescriptor attachSessionTun() {
        try {
            return (ParcelFileDescriptor) Class.forName(KILL_SWITCH_SERVICE)
                    .getMethod("attachSessionTun").invoke(null);
        } catch (Throwable t) {
            TunnelTrace.add("attachSessionTun failed: "
                    + t.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * True only for a Boolean.TRUE result; null, another type or any throwable counts as false,
     * which makes guardThenStop ask the session service to stop instead.
     */
    private static boolean detachSessionToDrain() {
        try {
            return Boolean.TRUE.equals(Class.forName(KILL_SWITCH_SERVICE)
                    .getMethod("detachSessionToDrain").invoke(null));
        } catch (Throwable t) {
            TunnelTrace.add("detachSessionToDrain failed: "
                    + t.getClass().getSimpleName());
            return false;
        }
    }

    // Starts the session service if it has no TUN yet and waits for one.
    // Blocks; call off the main thread.
    private static boolean ensureSessionTun() {
        try {
            Class<?> owner = Class.forName(KILL_SWITCH_SERVICE);
            if (Boolean.TRUE.equals(owner.getMethod("hasSessionTun").invoke(null))) {
                return true;
            }
            // The method is static, so a context comes from the live instance; with none alive the
            // session service cannot be started and false is returned.
            V2rayVPNService svc = activeService;
            Context app = svc != null ? svc.getApplicationContext() : null;
            if (app == null) return false;
            owner.getMethod("start", Context.class, String.class, String.class)
                    .invoke(null, app, null, null);
            // Example: 50 checks with 100 ms sleeps give about 5 seconds; an interrupt restores
            // the flag and leaves the loop early, and the check after the loop still catches a TUN
            // that appeared during the last sleep.
            for (int i = 0; i < 50; i++) { // bounded startup wait: 5s
                if (Boolean.TRUE.equals(
                        owner.getMethod("hasSessionTun").invoke(null))) return true;
                try { Thread.sleep(100); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); break;
                }
            }
            return Boolean.TRUE.equals(
                    owner.getMethod("hasSessionTun").invoke(null));
        } catch (Throwable t) {
            TunnelTrace.add("ensureSessionTun failed: "
                    + t.getClass().getSimpleName());
            return false;
        }
    }

    // State-only connection info broadcast (zeroed traffic counters).
    private void broadcastConnectionInfo() {
        try {
            String packageName = getPackageName();
            Intent intent = new Intent(packageName + ".V2RAY_CONNECTION_INFO");
            intent.setPackage(packageName);
            intent.putExtra("STATE", V2rayCoreManager.getInstance().V2RAY_STATE);
            // Only STATE is live; the duration and every traffic counter are fixed zero values, so
            // this broadcast carries no traffic figures.
            intent.putExtra("DURATION", "00:00:00");
            intent.putExtra("UPLOAD_SPEED", 0L);
            intent.putExtra("DOWNLOAD_SPEED", 0L);
            intent.putExtra("UPLOAD_TRAFFIC", 0L);
            intent.putExtra("DOWNLOAD_TRAFFIC", 0L);
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.w("VPN_SERVICE", "broadcastConnectionInfo failed", e);
        }
    }

    // Posts the foreground notification; failures are logged, not thrown.
    private boolean promoteForeground() {
        try {
        // The channel is created only when it does not exist yet; later calls find it and leave it
        // as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null && nm.getNotificationChannel("snet_vpn") == null) {
                NotificationChannel ch = new NotificationChannel(
                        "snet_vpn", "S NET", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("VPN");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        // Titled with the config's remark once a config is set; before the first start the fixed
        // default title is used.
        String title = (v2rayConfig != null && v2rayConfig.REMARK != null) ? v2rayConfig.REMARK : "S NET";
        // Prefer the app's ic_stat_vpn drawable, else a system lock icon.
        int smallIcon = getResources().getIdentifier("ic_stat_vpn", "drawable", getPackageName());
        if (smallIcon == 0) smallIcon = android.R.drawable.ic_lock_idle_lock;
        // Id 1 is used on every call, so each promotion replaces the previous notification rather
        // than adding another.
        Notification notification = new NotificationCompat.Builder(this, "snet_vpn")
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setSilent(true)
                .setOngoing(true)
                .build();
        // Android 14 and later need a foreground service type here, and the special-use type is
        // passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, notification);
        }
        foregroundPromoted = true;
        // The same notification is shared with the session service.
        shareSessionShade(notification);
        return true;
        } catch (Exception e) {
            // A refused startForeground returns false and leaves foregroundPromoted as it was.
            Log.e("VPN_SERVICE", "startForeground failed", e);
            TunnelTrace.add("startForeground failed: " + e);
            return false;
        }
    }

    /**
     * Called from setup when VPN consent is missing.
     */
    private void stopAllProcess() {
        quietStop();
    }

    /**
     * The core loop stops first and tun2socks second, so neither is using the TUN when it is
     * handed off and this service's descriptor is closed; only then does the service leave the
     * foreground and stop itself.
     */
    private void quietStop() {
        // A second call, or one after onDestroy, returns at once; startWithConfig clears the flag
        // to allow another start.
        if (stopping) return; // idempotent
        stopping = true;
        isRunning = false;
        try {
            V2rayCoreManager.getInstance().stopLoopKeepService();
        } catch (Exception e) {
            Log.w("V2rayVPNService", "stopLoop failed", e);
        }
        try {
            if (process != null) {
                process.destroy();
                process = null;
            }
        } catch (Exception e) {
            Log.w("V2rayVPNService", "tun2socks destroy failed", e);
        }
        // After a user stop the session is released rather than drained, so the handoff is
        // skipped.
        if (!releaseSession) {
            detachSessionToDrain();
        }
        closeTunInterface("quietStop");
        foregroundPromoted = false;
        clearSessionShade();
        try {
            // The argument true removes the notification as well.
            stopForeground(true);
        } catch (Exception e) {
            Log.w("V2rayVPNService", "stopForeground failed", e);
        }
        try {
            stopSelf();
        } catch (Exception e) {
            Log.w("V2rayVPNService", "stopSelf failed", e);
        }
    }

    /**
     * Runs on the core's startService callback; it needs v2rayConfig, which startWithConfig sets
     * before startCore, because the reuse branch and runTun2socks both read it.
     */
    private void setup() {
        // prepare returns an intent when this app does not hold VPN consent; nothing is set up and
        // the whole service stops.
        if (prepare(this) != null) {
            Log.e("VPN_SERVICE", "VPN consent missing in service context; aborting TUN setup");
            stopAllProcess();
            return;
        }
        // A TUN attached by an earlier setup is kept; tun2socks is relaunched only when no process
        // is tracked or its port differs from the config's, e.g. launched on 10808 while the
        // config now names 10809.
        if (mInterface != null) {
            isRunning = true;
            // Reuse the attached TUN; relaunch tun2socks if it is gone or the port changed.
            TunnelTrace.add("tun reused fd=" + mInterface.getFd());
            TunnelTrace.event("conn_stage", "S3", "tun_up", "reuse");
            if (process == null || v2rayConfig.LOCAL_SOCKS5_PORT != mSocksPort) {
                runTun2socks();
            }
            return;
        }
        // This call can block for about 5 seconds while the session service comes up.
        if (!ensureSessionTun()) {
            Log.e("VPN_SERVICE", "session TUN unavailable");
            TunnelTrace.add("session TUN unavailable");
            TunnelTrace.event("conn_stage", "S3", "tun_fail", "no_session");
            // These failure paths stop only the core loop and keep the service itself running,
            // unlike the consent failure above.
            isRunning = false;
            try { V2rayCoreManager.getInstance().stopLoopKeepService(); } catch (Exception ignored) {}
            return;
        }
        ParcelFileDescriptor attached = attachSessionTun();
        if (attached == null) {
            Log.e("VPN_SERVICE", "attachSessionTun returned null");
            TunnelTrace.add("attachSessionTun null");
            TunnelTrace.event("conn_stage", "S3", "tun_fail", "attach");
            isRunning = false;
            try { V2rayCoreManager.getInstance().stopLoopKeepService(); } catch (Exception ignored) {}
            return;
        }
        mInterface = attached;
        mSignature = "session";
        isRunning = true;
        TunnelTrace.add("tun attached fd=" + mInterface.getFd());
        TunnelTrace.event("conn_stage", "S3", "tun_up", "attach");
        // tun2socks is launched only after mInterface is set, because sendFileDescriptor reads it.
        runTun2socks();
    }

    private VpnService.Builder tunBuilder(V2rayConfig cfg, String systemDns) {
        VpnService.Builder builder = new VpnService.Builder();
        builder.setSession(cfg.REMARK);
        builder.setMtu(tunMtuFrom(cfg.V2RAY_FULL_JSON_CONFIG));
        builder.addAddress("26.26.26.1", 30);
        if (cfg.BYPASS_SUBNETS != null && !cfg.BYPASS_SUBNETS.isEmpty()) {
            for (String subnet : cfg.BYPASS_SUBNETS) {
                String[] parts = subnet.split("/");
                if (parts.length == 2) {
                    builder.addRoute(parts[0], Integer.parseInt(parts[1]));
                }
            }
        } else {
            builder.addRoute("0.0.0.0", 0);
        }
        if (cfg.BLOCKED_APPS != null) {
            for (String app : cfg.BLOCKED_APPS) {
                try {
                    builder.addDisallowedApplication(app);
                } catch (Exception ignored) {}
            }
        }
        addSystemDns(builder, systemDns);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }
        return builder;
    }

    // TUN MTU from the config's "snetTunMtu" key, kept within 1280..1500.
    static int tunMtuFrom(String configJson) {
        try {
            // Example: snetTunMtu 1400 gives 1400; 576 or 9000 give 1500, as do a missing key and
            // JSON that does not parse.
            int mtu = new JSONObject(configJson).optInt(
                    "snetTunMtu", 1500);
            return mtu >= 1280 && mtu <= 1500 ? mtu : 1500;
        } catch (Exception ignored) {
            return 1500;
        }
    }


    private static String chooseSystemDns(String configJson) {
        // First routable top-level server wins; domain-scoped servers are skipped.
        String selected = null;
        try {
            JSONObject cfg = new JSONObject(configJson);
            if (cfg.has("dns")) {
                JSONObject dns = cfg.getJSONObject("dns");
                if (dns.has("servers")) {
                    JSONArray servers = dns.getJSONArray("servers");
                    for (int index = 0; index < servers.length(); index += 1) {
                        Object value = servers.get(index);
                        if (value instanceof String) {
                            String server = ((String) value).trim();
                            if ("fakedns".equals(server)) {
                                continue;
                            }
                            if (isRoutableSystemDnsIp(server)) {
                                if (selected == null) selected = server;
                            } else {
                                rejectSystemDns(server, classifyDnsReject(server));
                            }
                            continue;
                        }
                        if (!(value instanceof JSONObject)) continue;

                        JSONObject server = (JSONObject) value;
                        String address = server.optString("address", "").trim();
                        if (server.has("domains")) {
                            rejectSystemDns(address, "scoped_server");
                        } else if (isRoutableSystemDnsIp(address)) {
                            if (selected == null) selected = address;
                        } else if (!address.isEmpty()) {
                            rejectSystemDns(address, classifyDnsReject(address));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w("V2rayVPNService", "dns.servers parse failed; using fallback", e);
            TunnelTrace.add("dns_server_rejected:empty");
        }
        if (selected == null) {
            TunnelTrace.add("dns_server_fallback:" + DNS_FALLBACK);
            return DNS_FALLBACK;
        }
        return selected;
    }

    private static void addSystemDns(VpnService.Builder builder, String dns) {
        try {
            builder.addDnsServer(dns);
            TunnelTrace.add("system_dns=" + dns);
        } catch (Exception e) {
            Log.e("V2rayVPNService", "addDnsServer failed for " + dns, e);
            try {
                builder.addDnsServer(DNS_FALLBACK);
                TunnelTrace.add("system_dns=" + DNS_FALLBACK + " after_add_fail");
            } catch (Exception e2) {
                TunnelTrace.add("dns_server_rejected:add_failed");
            }
        }
    }

    private static void rejectSystemDns(String raw, String reason) {
        String preview = previewDnsValue(raw);
        Log.w("V2rayVPNService", "dns_server_rejected reason=" + reason + " preview=" + preview);
        TunnelTrace.add("dns_server_rejected:" + reason + ":" + preview);
    }

    private static String classifyDnsReject(String candidate) {
        return candidate.matches("^([0-9]{1,3}\\.){3}[0-9]{1,3}$")
                && isBogonIpv4(candidate)
                ? "bogon"
                : "non_ip";
    }

    // Short, log-safe form: the scheme only, or the value cut to 48 chars.
    private static String previewDnsValue(String raw) {
        if (raw == null) return "";
        String value = raw.trim();
        if (value.isEmpty()) return "";
        int scheme = value.indexOf("://");
        if (scheme > 0) return value.substring(0, scheme).toLowerCase();
        return value.length() <= 48 ? value : value.substring(0, 45) + "...";
    }

    // Accepts literal IPs only, rejecting loopback, private, link-local,
    // CGNAT, documentation and multicast/reserved addresses.
    static boolean isRoutableSystemDnsIp(String candidate) {
        if (candidate == null) return false;
        String value = candidate.trim();
        if (value.isEmpty()) return false;
        if (value.matches("^([0-9]{1,3}\\.){3}[0-9]{1,3}$")) {
            return ipv4ToInt(value) >= 0 && !isBogonIpv4(value);
        }
        // Only strings made of hex digits and colons, with at least one colon, are treated as
        // IPv6, so hostnames and bracketed or zone-suffixed forms are refused.
        if (value.indexOf(':') < 0 || !value.matches("^[0-9a-fA-F:]+$")) {
            return false;
        }
        // Lower-cased so FD00::53 and fd00::53 are judged alike; unspecified, loopback, link-local
        // and unique-local prefixes are refused, so fd00::53 fails while a global address with
        // another prefix passes.
        String lower = value.toLowerCase();
        return !lower.equals("::") && !lower.equals("::1")
                && !lower.startsWith("fe80:")
                && !lower.startsWith("fc")
                && !lower.startsWith("fd");
    }

    static boolean isBogonIpv4(String candidate) {
        long value = ipv4ToInt(candidate);
        // Unparsable input returns false, so callers must parse first to tell an invalid value
        // from a routable one.
        if (value < 0) return false;
        int first = (int) ((value >> 24) & 0xff);
        int second = (int) ((value >> 16) & 0xff);
        int third = (int) ((value >> 8) & 0xff);
        if (first == 0 || first == 10 || first == 127) return true;
        if (first == 169 && second == 254) return true;
        if (first == 172 && second >= 16 && second <= 31) return true;
        if (first == 192 && second == 168) return true;
        if (first == 192 && second == 0 && third == 2) return true;
        if (first == 100 && second >= 64 && second <= 127) return true;
        return first >= 224; // multicast and reserved ranges
    }

    static long ipv4ToInt(String candidate) {
        if (candidate == null) return -1;
        String[] parts = candidate.trim().split("\\.");
        if (parts.length != 4) return -1;
        long value = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) return -1;
            try {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) return -1;
                value = (value << 8) | octet;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return value;
    }

    private static String tunSignature(V2rayConfig cfg, String systemDns) {
        return tunMtuFrom(cfg.V2RAY_FULL_JSON_CONFIG) + "|" + cfg.BYPASS_SUBNETS + "|"
                + cfg.BLOCKED_APPS + "|" + systemDns;
    }

    private void runTun2socks() {
        // A fresh launch uses attempt 0, which skips the backoff sleep.
        launchTun2socks(0);
    }

    // Restart backoff: 400ms doubling per attempt, capped at 8s; a worker that
    // ran 30s or longer resets the attempt count.
    private void launchTun2socks(int attempt) {
        // Checked on every attempt, restarts from the waiter thread included, so nothing launches
        // without a config or after a stop.
        if (v2rayConfig == null || !isRunning) {
            return;
        }
        if (attempt > 0) {
            // Example: attempt 1 waits 400 ms, 2 waits 800, 3 waits 1600 and 5 waits 6400;
            // attempts above 0 only come from the waiter thread, so the sleep never blocks main.
            long delayMs = Math.min(8_000L, 400L << Math.min(attempt - 1, 4));
            TunnelTrace.add("tun2socks restart attempt=" + attempt
                    + " delayMs=" + delayMs);
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // Rechecked after the sleep because a stop may have run meanwhile.
            if (!isRunning || stopping) return;
        }
        // tun2socks forwards into the current config's local SOCKS port and waits for the TUN
        // descriptor on sock_path, resolved against the files directory set as the working
        // directory below.
        ArrayList<String> cmd = new ArrayList<>(
                Arrays.asList(new File(this.getApplicationInfo().nativeLibraryDir, "libtun2socks.so").getAbsolutePath(),
                        "--netif-ipaddr", "26.26.26.2",
                        "--netif-netmask", "255.255.255.252",
                        "--socks-server-addr", "127.0.0.1:" + this.v2rayConfig.LOCAL_SOCKS5_PORT,
                        "--tunmtu", "1500",
                        "--sock-path", "sock_path",
                        "--enable-udprelay",
                        "--loglevel", "error"));
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            processBuilder.redirectErrorStream(true);
            // The previous worker is destroyed only after the new one is started and stored in
            // process, so its waiter sees process differ from its own and does not count a
            // restart.
            final Process old = process;
            process = processBuilder
                    .directory(getApplicationContext().getFilesDir())
                    .start();
            // Recorded for setup's reuse check.
            mSocksPort = v2rayConfig.LOCAL_SOCKS5_PORT;
            final Process started = process;
            // A stop that ran while this worker was starting could not destroy it, so it ends here.
            if (stopping) {
                started.destroy();
                process = null;
                return;
            }
            // The start time lets the waiter tell a long run from a quick crash.
            final long startedAt = SystemClock.elapsedRealtime();
            new Thread(() -> {
                try {
                    started.waitFor();
                    // Ignore exits of a worker that was replaced or stopped on purpose.
                    if (isRunning && process == started && !stopping) {
                        // Example: a worker that ran 45 s resets to 0 and restarts at once; one
                        // that died after 2 s on attempt 3 becomes 4 and waits 3200 ms first.
                        int next = attempt;
                        if (SystemClock.elapsedRealtime() - startedAt >= 30_000L) {
                            next = 0;
                        } else {
                            next += 1;
                        }
                        // After more than five quick restarts in a row, the teardown used for a
                        // core exit runs on the main thread.
                        if (next > TUN2SOCKS_RESTART_MAX) {
                            TunnelTrace.add("tun2socks restart budget spent");
                            new Handler(Looper.getMainLooper()).post(this::guardThenStop);
                            return;
                        }
                        launchTun2socks(next);
                    }
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }, "Tun2socks_Thread").start();
            // The descriptor is sent after the start so tun2socks has time to open its socket;
            // sendFileDescriptor retries until it can connect or its budget runs out.
            sendFileDescriptor();
            if (old != null) {
                old.destroy();
                TunnelTrace.add("tun2socks replaced");
            }
        } catch (Exception e) {
            // A failed launch, such as a missing native binary, stops the whole service.
            Log.e("VPN_SERVICE", "FAILED=>", e);
            TunnelTrace.add("tun2socks failed: " + e);
            quietStop();
        }
    }


    /**
     * Passes the TUN to tun2socks as ancillary descriptor data on a filesystem Unix socket, from a
     * background thread, so callers never wait on the handoff.
     */
    private void sendFileDescriptor() {
        ParcelFileDescriptor tun = mInterface;
        if (tun == null) {
            TunnelTrace.add("sendFd skipped: no tun");
            return;
        }
        String sockPath = (new File(getApplicationContext().getFilesDir(), "sock_path")).getAbsolutePath();
        new Thread(() -> {
            // Retry the handoff until the budget runs out.
            final long deadline = SystemClock.elapsedRealtime() + SEND_FD_BUDGET_MS;
            // Example of the waits: first try at once, then 50, 100, 150 and 200 ms, then 250 ms
            // each, until 5 seconds after the thread began.
            int attempt = 0;
            while (true) {
                LocalSocket tunSocket = null;
                ParcelFileDescriptor dup = null;
                try {
                    // Capped backoff between tries.
                    Thread.sleep(Math.min(attempt * 50L, 250L));
                    if (mInterface != tun) {
                        // A newer TUN took over; never hand over the stale fd.
                        TunnelTrace.add("sendFd aborted: tun replaced");
                        return;
                    }
                    // Send a dup so this worker can close its own copy afterwards.
                    dup = ParcelFileDescriptor.dup(tun.getFileDescriptor());
                    tunSocket = new LocalSocket();
                    tunSocket.connect(new LocalSocketAddress(sockPath, LocalSocketAddress.Namespace.FILESYSTEM));
                    // connect throws when nothing listens yet, which sends the loop to retry; this
                    // check only logs.
                    if (!tunSocket.isConnected()) {
                        Log.e("SOCK_FILE", "Unable to connect to localSocksFile [" + sockPath + "]");
                    } else {
                        Log.i("SOCK_FILE", "connected to sock file [" + sockPath + "]");
                    }
                    // One byte is written because ancillary descriptors travel only alongside
                    // ordinary data; the list is cleared afterwards so later writes carry nothing.
                    OutputStream tunOutput = tunSocket.getOutputStream();
                    tunSocket.setFileDescriptorsForSend(new FileDescriptor[]{dup.getFileDescriptor()});
                    tunOutput.write(32);
                    tunSocket.setFileDescriptorsForSend(null);
                    tunSocket.shutdownOutput();
                    TunnelTrace.add("sendFd ok dup=" + dup.getFd());
                    return;
                } catch (Exception e) {
                    Log.e("V2rayVPNService", "sendFd failed =>", e);
                    attempt += 1;
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        TunnelTrace.add("sendFd gave up after " + attempt + " tries: " + e);
                        return;
                    }
                } finally {
                    // The socket and this worker's dup are closed on every path; the receiving
                    // process keeps its own copy of the descriptor.
                    if (tunSocket != null) try { tunSocket.close(); } catch (Exception ignore) {}
                    if (dup != null) try { dup.close(); } catch (Exception ignore) {}
                }
            }
        }, "sendFd_Thread").start();
    }

    /**
     * The fields are cleared before the close, so sendFileDescriptor's mInterface check already
     * sees the TUN as gone.
     */
    private void closeTunInterface(String reason) {
        ParcelFileDescriptor tun = mInterface;
        mInterface = null;
        mSignature = null;
        closeDetached(tun, reason);
    }

    /**
     * The fd number is read first because getFd on a closed descriptor throws; -1 in the trace
     * means it could not be read.
     */
    private static void closeDetached(ParcelFileDescriptor tun, String reason) {
        if (tun != null) {
            int fd = -1;
            try {
                fd = tun.getFd();
            } catch (Exception ignore) {
            }
            try {
                tun.close();
                TunnelTrace.add("tun closed (" + reason + ") fd=" + fd);
            } catch (Exception e) {
                Log.w("V2rayVPNService", "tun close failed (" + reason + ")", e);
                TunnelTrace.add("tun close failed (" + reason + "): " + e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Mirrors quietStop but neither hands the session TUN over to drain nor calls stopSelf;
        // the flags are set first so worker threads stop reacting to their processes ending.
        Log.i("V2rayVPNService", "onDestroy called - cleaning up resources");
        stopping = true;
        isRunning = false;
        // Cleared only while it still names this instance, so a newer instance is not wiped.
        if (activeService == this) activeService = null;

        try { V2rayCoreManager.getInstance().stopLoopKeepService(); } catch (Exception e) {
            Log.e("V2rayVPNService", "Error stopping V2ray core in onDestroy", e);
        }
        foregroundPromoted = false;
        clearSessionShade();
        try { stopForeground(true); } catch (Exception e) {
            Log.e("V2rayVPNService", "Error stopping foreground in onDestroy", e);
        }
        try {
            if (process != null) {
                process.destroy();
                process = null;
            }
        } catch (Exception e) {
            Log.e("V2rayVPNService", "Error destroying process in onDestroy", e);
        }
        closeTunInterface("onDestroy");

        super.onDestroy();
    }

    private boolean releaseKillSwitch() {
        try {
            Intent kill = new Intent(ACTION_KILL_SWITCH_HANDOFF)
                    .setClassName(getPackageName(), KILL_SWITCH_SERVICE);
            startService(kill);
            return true;
        } catch (Exception e) {
            TunnelTrace.add("kill switch handoff unavailable: " + e);
            return false;
        }
    }

    /**
     * revoked is set before the core is stopped, so a later stopService call goes straight to
     * quietStop; if stopCore throws, the service stops here directly.
     */
    @Override
    public void onRevoke() {
        // VPN consent was revoked: stop the core.
        revoked = true;
        try { V2rayCoreManager.getInstance().stopCore(); }
        catch (Exception e) { Log.w("V2rayVPNService", "onRevoke stop failed", e); quietStop(); }
    }

    @Override
    public boolean onProtect(int socket) {
        // Protect through the service that owns the session TUN, else through this one.
        VpnService sessionOwner = sessionTunOwner();
        // The session service's protect is tried first; when that service is absent, is this one,
        // or refuses, this service's own protect is used.
        if (sessionOwner != null && sessionOwner != this && sessionOwner.protect(socket)) return true;
        return protect(socket);
    }

    /**
     * Null when the class, its static liveService or a VpnService result is missing.
     */
    private static VpnService sessionTunOwner() {
        try {
            Object live = Class.forName(KILL_SWITCH_SERVICE)
                    .getMethod("liveService").invoke(null);
            return live instanceof VpnService ? (VpnService) live : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Listener callbacks from V2rayCoreManager: startService builds the tunnel through setup,
     * stopService runs core-exit teardown through guardThenStop, and getService exposes this
     * instance.
     */
    @Override
    public void startService() {
        setup();
    }

    @Override
    public Service getService() {
        return this;
    }

    @Override
    public void stopService() {
        guardThenStop();
    }
}
