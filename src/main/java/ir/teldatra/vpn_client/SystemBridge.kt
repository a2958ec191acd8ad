package ir.teldatra.vpn_client

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.NotificationManager
import android.app.StatusBarManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.VpnManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.ZipFile

/**
 * Process-wide bridge between the Flutter channels and the native VPN services. Its state lives in
 * this object and in the PREFS shared preferences.
 */
object SystemBridge {

  const val CHANNEL = "snet/system"
  private const val USER_RELEASE_MS = 5_000L
  private const val TAG = "SnetSystem"
  const val PREFS = "snet_system"
  const val KEY_KILL_SWITCH = "kill_switch_enabled"
  const val KEY_LOCKDOWN = "lockdown_active"
  const val KEY_LAST_REMARK = "last_remark"
  const val KEY_SESSION_ARMED = "session_armed"
  const val KEY_AUTO_CONNECT = "auto_connect_on_boot"
  const val KEY_USER_DISCONNECT = "user_disconnect"
  const val KEY_MOBILE_DATA_HANDOVER = "mobile_data_handover"
  const val EXTRA_TILE_CONNECT = "tile_connect"
  const val EXTRA_AUTO_CONNECT = "auto_connect"

  internal const val V2RAY_SERVICE =
    "dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService"
  private const val V2RAY_PROXY_SERVICE =
    "dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayProxyOnlyService"
  internal const val ACTION_V2RAY_STOP = "ir.teldatra.vpn_client.V2RAY_STOP"
  private const val ACTION_V2RAY_USER_STOP = "ir.teldatra.vpn_client.V2RAY_USER_STOP"
  private const val KEY_SYS_ALWAYS_ON = "sys_always_on"
  private const val KEY_SYS_LOCKDOWN = "sys_lockdown"
  private const val NETWORK_NOTIFY_DEBOUNCE_MS = 1_500L
  private const val UNDERLAY_POLL_MS = 4_000L
  private const val UNDERLAY_RESTORE_SETTLE_MS = 800L

  /**
   * Null while no Flutter engine is attached; every notify then returns without delivering.
   */
  private var events: MethodChannel? = null
  private val io = Executors.newSingleThreadExecutor { r ->
    Thread(r, "snet-system").apply { isDaemon = true }
  }
  // Dedicated pool for protected-underlay DNS queries, kept separate from
  // `io` (which serialises tunnel start/stop) so queries do not queue behind
  // a slow handoff. Threads are daemons and the pool is bounded.
  private val dnsIo = Executors.newFixedThreadPool(8) { r ->
    Thread(r, "snet-dns").apply { isDaemon = true }
  }
  internal val mainHandler = Handler(Looper.getMainLooper())
  // Until this time new session starts from the bridge are refused; set by
  // releaseUserSession for USER_RELEASE_MS.
  @Volatile private var rejectSessionStartUntil = 0L
  private var lastNetworkNotifyAt = 0L
  // Last known physical (non-VPN) underlay class: "wifi", "cell", "eth" or
  // "unknown" before the first reading.
  @Volatile internal var lastKnownTransport: String = "unknown"

  private var networkCallback: ConnectivityManager.NetworkCallback? = null
  private var underlayPoll: Runnable? = null

  /**
   * "unknown" never allows a native restore.
   */
  internal fun underlayAllowsNativeRestore(
      transport: String,
      mobileDataHandoverAllowed: Boolean,
  ): Boolean =
      when (transport) {
        "wifi" -> true
        "cell" -> mobileDataHandoverAllowed
        "eth" -> true
        else -> false
      }

  private fun isMobileDataHandoverAllowed(context: Context): Boolean =
      readBool(context, KEY_MOBILE_DATA_HANDOVER, false)

  /**
   * Handles a network callback or poll tick: refreshes the underlay class,
   * notifies Dart on loss, availability or underlay change, drives the
   * native hold/restore logic and reports a carrier change on the same
   * underlay.
   */
  internal fun onUnderlayEvent(context: Context, reason: String) {
    val app = context.applicationContext
    val before = lastKnownTransport
    noteTransport(app)
    val underlayChanged = before != lastKnownTransport
    // Capability and poll events reach Dart only when the underlay class changed. "lost" and
    // "available" always try, subject to the debounce unless the class also changed.
    if (reason == "lost" || reason == "available" || underlayChanged) {
      notifyNetworkPathChanged(reason, force = underlayChanged)
    }
    // Runs even when nothing changed; it returns at once for equal underlays.
    onNativeUnderlayTransition(app, before, lastKnownTransport)
    // Called on every event so the carrier baseline keeps tracking. A carrier change is reported
    // only when the underlay class stayed the same, because an underlay change has already been
    // force-notified above.
    if (consumeCarrierChange(app) && !underlayChanged) {
      notifyNetworkPathChanged("carrier", force = true)
    }
  }

  internal fun onNativeUnderlayTransition(
      context: Context,
      previousUnderlay: String,
      underlay: String,
  ) {
    if (previousUnderlay == underlay) return
    if (!isSessionArmed(context)) {
      nativeAwaitingUnderlay = false
      return
    }
    if (InstallWatchdog.isQuiet(context)) return
    // A known underlay has been lost. A live AWG tunnel is only re-pointed at whatever network
    // remains. Otherwise the session is held until an allowed underlay returns.
    if (previousUnderlay != "unknown" && underlay == "unknown") {
      if (AwgTunnelController.active) {
        rebindAmneziaVpnService()
        return
      }
      nativeAwaitingUnderlay = true
      io.execute { nativeHoldUnderlay(context) }
      return
    }
    // Moving onto cellular from another underlay without mobile-data consent is treated like a
    // loss and holds the session. A stay on "cell" never reaches this branch, because equal
    // underlays return above.
    if (underlay == "cell" &&
        !isMobileDataHandoverAllowed(context) &&
        previousUnderlay != "cell") {
      nativeAwaitingUnderlay = true
      io.execute { nativeHoldUnderlay(context) }
      return
    }
    // A restore is queued only while a hold is pending. Example: wifi→unknown sets the hold. A
    // later unknown→cell restores only with consent, while unknown→wifi or unknown→eth always
    // restores.
    if (nativeAwaitingUnderlay && underlayAllowsNativeRestore(
            underlay,
            isMobileDataHandoverAllowed(context),
        )) {
      io.execute { nativeRestoreUnderlay(context) }
    }
  }

  /**
   * While waiting for a usable underlay: stops the xray core and the AWG
   * tunnel, then raises the kill switch if it is enabled and AWG is down.
   */
  private fun nativeHoldUnderlay(context: Context) {
    // Runs later on the `io` executor, so the hold may already have been cancelled by a restore or
    // a disarm; both are re-checked here.
    if (!nativeAwaitingUnderlay || !isSessionArmed(context)) return
    Log.i(TAG, "native underlay hold (Flutter may be paused)")
    try {
      val stop = Intent(ACTION_V2RAY_STOP).setClassName(context.packageName, V2RAY_SERVICE)
      context.startService(stop)
    } catch (e: Exception) {
      Log.w(TAG, "native hold: stop xray failed", e)
    }
    try {
      if (AwgTunnelController.active) AwgTunnelController.stop()
    } catch (e: Exception) {
      Log.w(TAG, "native hold: stop awg failed", e)
    }
    // The kill switch goes up only if the AWG stop actually took effect and the user enabled it.
    if (!AwgTunnelController.active && isKillSwitchEnabled(context)) {
      try {
        KillSwitchVpnService.startAndAwait(context)
      } catch (e: Exception) {
        Log.w(TAG, "native hold: kill switch failed", e)
      }
    }
  }

  /**
   * Ends a native hold once an allowed underlay is back: after a short
   * settle delay, hands the kill switch off and restores the last session.
   */
  private fun nativeRestoreUnderlay(context: Context) {
    // The flag is tested and cleared under one lock, before the settle sleep. A second restore
    // queued on `io` (from another underlay event or from setMobileDataHandover) then finds it
    // false and returns, so only one restore runs per hold.
    val current = synchronized(this) {
      val transport = lastKnownTransport
      if (!nativeAwaitingUnderlay || !isSessionArmed(context)) return
      if (!underlayAllowsNativeRestore(transport, isMobileDataHandoverAllowed(context))) {
        Log.i(TAG, "native underlay restore held via=$transport (no mobile-data consent)")
        return
      }
      nativeAwaitingUnderlay = false
      transport
    }
    Log.i(TAG, "native underlay restore via=$current")
    try {
      // The underlay is given UNDERLAY_RESTORE_SETTLE_MS (800 ms) to settle before the kill switch
      // hands off. If the sleep is interrupted, the restore is abandoned and the awaiting flag
      // stays cleared.
      Thread.sleep(UNDERLAY_RESTORE_SETTLE_MS)
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
      return
    }
    // Checked again after the sleep, because the session may have been disarmed in the meantime.
    if (!isSessionArmed(context)) return
    try {
      KillSwitchVpnService.stopAndAwait(context, true)
    } catch (e: Exception) {
      Log.w(TAG, "native restore: handoff failed", e)
    }
    try {
      SessionRestore.run(context)
    } catch (e: Exception) {
      Log.w(TAG, "native restore failed", e)
    }
  }

  /** Returns true when [network] carries TRANSPORT_VPN. */
  internal fun isVpnNetwork(cm: ConnectivityManager, network: Network): Boolean =
      try {
        cm.getNetworkCapabilities(network)?.hasTransport(
          NetworkCapabilities.TRANSPORT_VPN) == true
      } catch (e: Exception) { false }

  internal fun notifyNetworkPathChanged(reason: String, force: Boolean = false) {
    val now = System.currentTimeMillis()
    // Debounce: non-forced notifications within 1,500 ms of the last one are dropped. Example: at
    // t=0 and t=1000 the second is dropped, and at t=1600 it is sent.
    if (!force && now - lastNetworkNotifyAt < NETWORK_NOTIFY_DEBOUNCE_MS) return
    // The window is advanced before the events check, so a notification dropped for lack of a
    // channel still starts a new debounce window.
    lastNetworkNotifyAt = now
    val ev = events ?: return
    mainHandler.post {
      // lastKnownTransport is read when the posted block runs, not when it was queued.
      try { ev.invokeMethod("networkPathChanged", mapOf(
          "reason" to reason, "transport" to lastKnownTransport)) }
      catch (_: Exception) {}
    }
  }

  // Last observed operator of the default-data subscription. Catches a
  // carrier change while the underlay stays cellular.
  @Volatile private var lastKnownCarrier: String = ""
  // False until the first carrier read has seeded the baseline.
  private var carrierSeeded = false

  private fun defaultDataOperator(context: Context): String = try {
    val tm = context.getSystemService(TelephonyManager::class.java)
    val subId = SubscriptionManager.getDefaultDataSubscriptionId()
    // With no valid default-data subscription the unscoped TelephonyManager is asked instead.
    val scoped = if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        tm?.createForSubscriptionId(subId) else tm
    scoped?.networkOperator ?: ""
  } catch (_: Exception) {
    ""
  }

  /**
   * True once per operator change of the default-data subscription while
   * the current underlay is cellular.
   */
  internal fun consumeCarrierChange(context: Context): Boolean {
    val current = defaultDataOperator(context)
    // The first read only seeds the baseline and never counts as a change.
    if (!carrierSeeded) {
      carrierSeeded = true
      lastKnownCarrier = current
      return false
    }
    // An absent carrier is not a change target; keep the last real one.
    if (current.isEmpty()) return false
    val previous = lastKnownCarrier
    lastKnownCarrier = current
    // An empty baseline comes from seeding with no operator. The first real operator becomes the
    // baseline and is not reported as a change.
    if (previous.isEmpty() || previous == current) return false
    // The baseline is updated even when this returns false. A change first seen while off cellular
    // is consumed without being reported.
    return transportLabel(context) == "cell"
  }

  /**
   * Picks the physical (non-VPN) network to use as the VPN underlay.
   *
   * Order: wifi, cellular on the default-data subscription, any cellular,
   * ethernet, then any physical internet network; within each group a
   * validated network wins. Falls back to the active network when it is not
   * a VPN, else null.
   */
  fun pickUnderlayNetwork(context: Context): Network? {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
    val dataSubId = SubscriptionManager.getDefaultDataSubscriptionId()

    val nets = ArrayList<Network>()
    val caps = HashMap<Network, NetworkCapabilities>()
    // Networks reporting NET_CAPABILITY_VALIDATED are preferred over
    // merely present ones.
    val validated = HashSet<Network>()
    for (n in cm.allNetworks) {
      val c = cm.getNetworkCapabilities(n) ?: continue
      if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
      if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
      nets.add(n)
      caps[n] = c
      if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
        validated.add(n)
      }
    }

    // Same rule as preferValidated: the first validated network in allNetworks order, else the
    // first of that transport.
    fun pick(transport: Int): Network? {
      val of = nets.filter { caps[it]?.hasTransport(transport) == true }
      // Prefer a network that also reports VALIDATED.
      val confirmed = of.filter { it in validated }
      return (if (confirmed.isNotEmpty()) confirmed.first() else of.firstOrNull())
    }

    pick(NetworkCapabilities.TRANSPORT_WIFI)?.let { return it }

    // On a multi-SIM device prefer the cellular network of the default-data
    // subscription.
    val cellCandidates = nets.filter {
      caps[it]?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
    }
    // subscriptionIds exists only on API 31+. Without it, or without a valid default-data
    // subscription, this list is empty and the choice falls through to any cellular network.
    val dataSubCandidates = cellCandidates.filter { n ->
      dataSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID &&
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
          caps[n]?.subscriptionIds?.contains(dataSubId) == true
    }
    fun preferValidated(list: List<Network>): Network? {
      if (list.isEmpty()) return null
      val confirmed = list.filter { it in validated }
      return if (confirmed.isNotEmpty()) confirmed.first() else list.first()
    }
    preferValidated(dataSubCandidates)?.let { return it }
    preferValidated(cellCandidates)?.let { return it }

    pick(NetworkCapabilities.TRANSPORT_ETHERNET)?.let { return it }
    // Last resort among physical networks: any internet path.
    preferValidated(nets)?.let { return it }

    // Nothing physical is visible; use the active network unless it is a VPN.
    val active = cm.activeNetwork ?: return null
    if (isVpnNetwork(cm, active)) return null
    return active
  }

  internal fun noteTransport(context: Context) {
    lastKnownTransport = transportLabel(context)
  }

  /**
   * Only validated, non-VPN internet networks count, with priority wifi > cell > eth. Unvalidated
   * wifi next to validated cellular reads "cell", although pickUnderlayNetwork would still choose
   * that wifi.
   */
  private fun transportLabel(context: Context): String {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "unknown"
    return try {
      // Only validated, non-VPN internet networks count as an underlay.
      var validatedWifi = false; var cell = false; var eth = false
      for (n in cm.allNetworks) {
        val c = cm.getNetworkCapabilities(n) ?: continue
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
        if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
        if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) continue
        val wifi = c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val cellular = c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        val ethernet = c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        if (wifi) validatedWifi = true
        if (cellular) cell = true
        if (ethernet) eth = true
      }
      when {
        validatedWifi -> "wifi"
        cell -> "cell"
        eth -> "eth"
        else -> "unknown"
      }
    } catch (_: Exception) {
      "unknown"
    }
  }

  /**
   * Written on the main thread and read on the `io` executor, hence volatile.
   */
  @Volatile private var nativeAwaitingUnderlay: Boolean = false

  /**
   * Identity of the physical default network: for cellular the operator of
   * the default-data subscription, for wifi/ethernet the default gateways,
   * DNS servers and DNS domains. Empty when nothing usable is known.
   */
  private fun networkIdentity(context: Context): Map<String, String> {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return emptyMap()
    return try {
      // Eligible: non-VPN, INTERNET and VALIDATED. Prefer the active network;
      // otherwise take the first eligible one.
      var candidate: Network? = null
      for (n in cm.allNetworks) {
        val c = cm.getNetworkCapabilities(n) ?: continue
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
        if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
        if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) continue
        // The active network wins outright; otherwise the first eligible network in allNetworks
        // order is kept.
        if (n == cm.activeNetwork) { candidate = n; break }
        if (candidate == null) candidate = n
      }
      val def = candidate ?: return emptyMap()
      val caps = cm.getNetworkCapabilities(def) ?: return emptyMap()
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        val operator = defaultDataOperator(context)
        // A cellular network without a readable operator gives no identity rather than a partial
        // one.
        if (operator.isEmpty()) return emptyMap()
        return mapOf("transport" to "cell", "material" to operator)
      }
      val transport = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
        else -> return emptyMap()
      }
      val lp = cm.getLinkProperties(def) ?: return emptyMap()
      val gateways = lp.routes
          .filter { it.isDefaultRoute && it.gateway != null }
          .mapNotNull { it.gateway?.hostAddress }.sorted()
      val dns = lp.dnsServers.mapNotNull { it.hostAddress }.sorted()
      // Without gateways or DNS servers there is nothing to identify the network by.
      if (gateways.isEmpty() && dns.isEmpty()) return emptyMap()
      val material = (gateways + dns + listOf(lp.domains ?: "")).joinToString("|")
      mapOf("transport" to transport, "material" to material)
    } catch (e: Exception) {
      Log.w(TAG, "networkIdentity failed", e)
      emptyMap()
    }
  }

  /** Registers the process-wide network callback once. */
  private fun startNetworkPathWatch(context: Context) {
    if (networkCallback != null) return
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
    noteTransport(context)
    val cb = object : ConnectivityManager.NetworkCallback() {
      // Every callback hops to the main thread, where the poll also runs. onUnderlayEvent and its
      // plain fields (lastNetworkNotifyAt, carrierSeeded, lastKnownCarrier) are therefore touched
      // by one thread only.
      private fun dispatch(action: Runnable) { mainHandler.post(action) }
      override fun onCapabilitiesChanged(
          network: Network, caps: NetworkCapabilities) {
        // The request matches VPN networks too, so their capability updates are filtered out here.
        // onAvailable and onLost still fire for any matching network, VPN included.
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
          dispatch { onUnderlayEvent(context, "capabilities") }
        }
      }
      override fun onAvailable(network: Network) {
        dispatch { onUnderlayEvent(context, "available") }
      }
      override fun onLost(network: Network) {
        dispatch { onUnderlayEvent(context, "lost") }
      }
    }
    try {
      cm.registerNetworkCallback(
          NetworkRequest.Builder()
              .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
          cb,
      )
      // Set only after a successful registration, so a failed registration is attempted again on
      // the next call.
      networkCallback = cb
      // Idempotent with the call in register(). The poll still starts there even if this
      // registration failed.
      startUnderlayPoll(context)
    } catch (e: Exception) { Log.w(TAG, "registerNetworkCallback failed", e) }
  }

  /** Slow periodic fallback for underlay changes that arrive without a callback. */
  private fun startUnderlayPoll(context: Context) {
    if (underlayPoll != null) return
    val app = context.applicationContext
    val poll = object : Runnable {
      override fun run() {
        onUnderlayEvent(app, "poll")
        // Reschedules itself every 4 s until stopUnderlayPoll removes the pending run.
        mainHandler.postDelayed(this, UNDERLAY_POLL_MS)
      }
    }
    underlayPoll = poll
    mainHandler.postDelayed(poll, UNDERLAY_POLL_MS)
  }

  private fun stopUnderlayPoll() {
    underlayPoll?.let { mainHandler.removeCallbacks(it) }
    underlayPoll = null
  }

  /**
   * Each engine attach replaces the event channel. The network callback is registered only once
   * per process.
   */
  fun register(messenger: BinaryMessenger, activity: MainActivity) {
    events = MethodChannel(messenger, "snet/system_events")
    // Seed the transport watcher and the fallback poll before Dart calls in.
    startNetworkPathWatch(activity.applicationContext)
    startUnderlayPoll(activity.applicationContext)
    MethodChannel(messenger, CHANNEL)
      .setMethodCallHandler { call, result ->
        when (call.method) {
          "networkIdentity" -> result.success(networkIdentity(activity.applicationContext))
          "systemVpnState" -> result.success(systemVpnState(activity.applicationContext))
          "isKillSwitchActive" -> result.success(KillSwitchVpnService.active)
          "isVpnInterfaceUp" -> result.success(KillSwitchVpnService.hasSessionTun() ||
              KillSwitchVpnService.active || isVpnTransportUp(activity))
          "isAwgActive" -> result.success(AwgTunnelController.active)
          "isInstallQuiet" -> result.success(InstallWatchdog.isQuiet(activity))

          "isAlwaysOnVpn" -> result.success(isAlwaysOnVpn(activity))
          "releaseUserSession" -> {
            val proxyOnly = call.argument<Boolean>("proxyOnly") ?: false
            val app = activity.applicationContext
            // Always answer once the release attempt returns.
            io.execute {
              try {
                releaseUserSession(app, proxyOnly)
              } catch (e: Exception) {
                Log.e(TAG, "releaseUserSession failed", e)
              }
              activity.runOnUiThread { result.success(null) }
            }
          }
          "prepareForSideload" -> io.execute {
            try { InstallWatchdog.releaseVpnForInstall(activity.applicationContext) }
            catch (e: Exception) { Log.e(TAG, "prepareForSideload failed", e) }
            activity.runOnUiThread { result.success(null) }
          }
          "setSessionArmed" -> {
            // A missing or non-Boolean argument disarms.
            val armed = (call.arguments as? Boolean) ?: false
            val app = activity.applicationContext
            // Off the main thread, on the tunnel executor.
            io.execute {
              try { markSessionArmed(app, armed) }
              catch (e: Exception) { Log.e(TAG, "setSessionArmed failed", e) }
              activity.runOnUiThread { result.success(null) }
            }
          }
          "setKillSwitchEnabled" -> {
            writeBool(activity, KEY_KILL_SWITCH, (call.arguments as? Boolean) ?: false)
            result.success(null)
          }
          "setAutoConnectOnBoot" -> {
            writeBool(activity, KEY_AUTO_CONNECT, (call.arguments as? Boolean) ?: false)
            result.success(null)
          }
          "consumeAutoConnect" -> result.success(activity.consumeAutoConnect())
          "setMobileDataHandover" -> {
            val allowed = (call.arguments as? Boolean) ?: false
            val app = activity.applicationContext
            writeBool(app, KEY_MOBILE_DATA_HANDOVER, allowed)
            // Granting consent during a pending hold on cellular restores at once, without waiting
            // for the next underlay event. Withdrawing consent does not start a hold here.
            if (
                nativeAwaitingUnderlay &&
                    underlayAllowsNativeRestore(lastKnownTransport, allowed)
            ) {
              io.execute { nativeRestoreUnderlay(app) }
            }
            result.success(null)
          }
          "consumeUserDisconnect" -> result.success(consumeUserDisconnect(activity))

          // Sends one UDP datagram through a socket protected by the live
          // kill-switch service, so it leaves on the physical underlay
          // instead of the tunnel.
          "protectedUdpQuery" -> {
            val host = call.argument<String>("host")
            val port = call.argument<Int>("port")
            val timeout = call.argument<Int>("timeoutMs") ?: 700
            val packet = call.argument<ByteArray>("packet")
            // On dnsIo so queries are not serialised behind tunnel start and stop on `io`.
            dnsIo.execute {
              val answer = protectedUdpQuery(host, port, timeout, packet)
              activity.runOnUiThread { result.success(answer) }
            }
          }
          "vpnProtectPath" -> {
            val app = activity.applicationContext
            io.execute {
              val path = try {
                // An existing session TUN is returned even inside the user-release window. A new
                // kill-switch start is refused in that window, and the result is null.
                if (KillSwitchVpnService.hasSessionTun() ||
                    (!rejectSessionStart() &&
                        KillSwitchVpnService.startAndAwait(app)))
                    KillSwitchVpnService.protectSocketPath(app) else null
              } catch (e: Exception) {
                Log.e(TAG, "vpnProtectPath failed", e); null
              }
              activity.runOnUiThread { result.success(path) }
            }
          }
          // Returns a path only when the kill-switch TUN already exists;
          // never starts a VPN, unlike vpnProtectPath above.
          "existingProtectPath" -> {
            val app = activity.applicationContext
            io.execute {
              // During the user-release window this returns null even if the TUN exists, unlike
              // vpnProtectPath.
              val path = if (!rejectSessionStart() &&
                  KillSwitchVpnService.hasSessionTun())
                  KillSwitchVpnService.protectSocketPath(app) else null
              activity.runOnUiThread { result.success(path) }
            }
          }

          "startKillSwitch" -> {
            @Suppress("UNCHECKED_CAST") val args = call.arguments as? Map<String, Any?>
            val app = activity.applicationContext
            io.execute {
              val ok = try {
                KillSwitchVpnService.startAndAwait(
                    app,
                    args?.get("title") as? String,
                    args?.get("body") as? String,
                )
              } catch (e: Exception) {
                Log.e(TAG, "startKillSwitch failed", e); false
              }
              activity.runOnUiThread { result.success(ok) }
            }
          }
          "stopKillSwitch" -> {
            val app = activity.applicationContext
            io.execute {
              try { KillSwitchVpnService.stopAndAwait(app, false) }
              catch (e: Exception) { Log.e(TAG, "stopKillSwitch failed", e) }
              activity.runOnUiThread { result.success(null) }
            }
          }
          "prepareHandoff" -> {
            val app = activity.applicationContext
            io.execute {
              try { KillSwitchVpnService.stopAndAwait(app, true) }
              catch (e: Exception) { Log.e(TAG, "prepareHandoff failed", e) }
              activity.runOnUiThread { result.success(null) }
            }
          }
          "nativeExecutable" -> {
            result.success(nativeExecutable(
                activity, call.arguments as? String ?: ""))
          }
          "waitUntilVpnReleased" -> {
            // Clamped to 200..15,000 ms. Example: a missing argument gives 5,000, 100 gives 200
            // and 30,000 gives 15,000.
            val timeoutMs = ((call.arguments as? Number)?.toLong() ?: 5_000L)
                .coerceIn(200L, 15_000L)
            val app = activity.applicationContext
            io.execute {
              val stable = try { waitUntilVpnReleased(app, timeoutMs) }
              catch (e: Exception) { Log.e(TAG, "waitUntilVpnReleased failed", e); false }
              activity.runOnUiThread { result.success(stable) }
            }
          }
          "openVpnSettings" -> {
            result.success(openVpnSettings(activity))
          }
          "startAwg" -> {
            @Suppress("UNCHECKED_CAST") val args = call.arguments as? Map<String, Any?>
            val conf = (args?.get("conf") as? String) ?: ""
            val name = (args?.get("name") as? String) ?: AwgTunnelController.DEFAULT_NAME
            // A blank config fails at once, without queueing anything on `io`.
            if (conf.isBlank()) {
              result.error("awg", "missing config", null)
            } else {
              val app = activity.applicationContext
              AwgTrace.bind(app)
              // The start runs on the tunnel executor, off the main thread.
              io.execute {
                try {
                  AwgTrace.i("bridge startAwg name=$name")
                  AwgTunnelController.start(app, conf, name)
                  activity.runOnUiThread { result.success(null) }
                } catch (e: Exception) {
                  val msg = e.message ?: e.javaClass.simpleName
                  AwgTrace.error("bridge startAwg failed", e)
                  Log.e(TAG, "startAwg failed", e)
                  activity.runOnUiThread {
                    result.error("awg", msg, AwgTrace.dumpForUi(app))
                  }
                }
              }
            }
          }
          "stopAwg" -> io.execute {
            try { AwgTunnelController.stop() } catch (e: Exception) { Log.e(TAG, "stopAwg failed", e) }
            activity.runOnUiThread { result.success(null) }
          }
          "awgLastHandshake" -> io.execute {
            val lastHandshakeMs = try {
              AwgTunnelController.lastHandshakeMs()
            } catch (e: Exception) {
              // -1 stands for an unreadable handshake time.
              AwgTrace.warn("awgLastHandshake failed", e); -1L
            }
            activity.runOnUiThread { result.success(lastHandshakeMs) }
          }
          "awgTraffic" -> io.execute {
            val snapshot = try {
              AwgTunnelController.traffic()
            } catch (e: Exception) {
              AwgTrace.warn("awgTraffic failed", e); null
            }
            val stats = snapshot?.let {
              mapOf(
                  "rxBytes" to it.rxBytes,
                  "txBytes" to it.txBytes,
                  "downloadSpeed" to it.downloadSpeed,
                  "uploadSpeed" to it.uploadSpeed,
                  "durationSec" to it.durationSec,
              )
            }
            activity.runOnUiThread { result.success(stats) }
          }
          "setLastRemark" -> {
            writeString(activity, KEY_LAST_REMARK, (call.arguments as? String) ?: "")
            result.success(null)
          }
          "nudgeV2rayStatus" -> {
            nudgeV2rayStatus(activity)
            result.success(null)
          }
          "requestAddQsTile" -> {
            result.success(requestAddQsTile(activity))
          }
          "consumeTileConnect" -> {
            result.success(activity.consumeTileConnect())
          }

          "tunnelTrace" -> {
            val app = activity.applicationContext
            // Clamped: 10 gives 50, 9,000 gives 5,000, missing gives 400.
            val lines = (call.argument<Int>("lines") ?: 400).coerceIn(50, 5000)
            val wide = call.argument<Boolean>("verbose") ?: false
            io.execute {
              val trace = try { collectTunnelTrace(app, lines, wide) }
              catch (e: Exception) {
                Log.e(TAG, "tunnelTrace failed", e); "tunnelTrace failed: ${e.message}"
              }
              activity.runOnUiThread { result.success(trace) }
            }
          }

          // Re-points the live VPN services at the current physical underlay.
          "rebindUnderlyingNetworks" -> {
            result.success(rebindUnderlyingNetworks())
          }

          "installUpdate" -> {
            // Off the main thread so the installer hand-off cannot freeze the UI.
            val path = call.arguments as? String
            val app = activity.applicationContext
            // A missing or blank path fails at once, without queueing on `io`.
            if (path.isNullOrBlank()) {
              result.success(false)
            } else io.execute {
              val ok = try {
                SideloadInstaller.install(app, Uri.fromFile(File(path)))
                true
              } catch (e: Exception) {
                Log.e(TAG, "installUpdate failed", e); false
              }
              activity.runOnUiThread { result.success(ok) }
            }
          }

          else -> result.notImplemented()
        }
      }
  }

  /** True when the active network or any network carries TRANSPORT_VPN. */
  fun isVpnTransportUp(context: Context): Boolean {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
    return try {
      val active = cm.getNetworkCapabilities(cm.activeNetwork)
      if (active?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return true
      cm.allNetworks.any {
        cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
      }
    } catch (_: Exception) {
      false
    }
  }

  fun rejectSessionStart(): Boolean = System.currentTimeMillis() < rejectSessionStartUntil

  /**
   * User-initiated release: blocks new session starts for USER_RELEASE_MS,
   * asks the v2ray service to stop, stops the kill switch and clears the VPN
   * notifications.
   */
  private fun releaseUserSession(context: Context, proxyOnly: Boolean) {
    // Set before anything is stopped, so a vpnProtectPath queued behind this on `io` cannot
    // restart the kill switch. Example: a release at t refuses starts until t+5000 ms.
    rejectSessionStartUntil = System.currentTimeMillis() + USER_RELEASE_MS
    val tunnelComponent =
        if (proxyOnly) V2RAY_PROXY_SERVICE else V2RAY_SERVICE
    try {
      context.startService(
          Intent().setClassName(context, tunnelComponent)
              .setAction(ACTION_V2RAY_USER_STOP)
      )
    } catch (e: Exception) {
      Log.w(TAG, "user core stop failed", e)
    }
    try {
      KillSwitchVpnService.stopAndAwait(context, false)
    } catch (e: Exception) {
      Log.w(TAG, "user guard stop failed", e)
    }
    cancelVpnNotifications(context)
  }

  /** Clears the kill-switch shade and cancels both VPN notification ids. */
  private fun cancelVpnNotifications(context: Context) {
    KillSwitchVpnService.clearSharedShade()
    try {
      context.getSystemService(NotificationManager::class.java)?.apply {
        cancel(KillSwitchVpnService.SHARED_ID)
        cancel(KillSwitchVpnService.NOTIFICATION_ID)
      }
    } catch (e: Exception) {
      Log.w(TAG, "cancel vpn notification failed", e)
    }
  }

  /**
   * Sends one small UDP datagram and returns the raw reply, or null.
   *
   * The socket is protected through the live kill-switch service before it
   * sends, so it leaves on the physical underlay rather than through the
   * tunnel. Only IPv4 literals are accepted as host.
   */
  private fun protectedUdpQuery(
      host: String?,
      port: Int?,
      timeoutMs: Int,
      packet: ByteArray?,
  ): ByteArray? {
    // port must be 1..65535 and the packet 2..4096 bytes; anything else gets null without touching
    // the network.
    if (host.isNullOrBlank() || port == null || packet == null ||
        port !in 1..65535 || packet.size !in 2..4096)
        return null
    // Accept only an IPv4 literal so no name resolution happens here.
    if (!host.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))) return null
    // Without a live kill-switch service nothing is sent, so there is never an unprotected send.
    val guard = KillSwitchVpnService.liveService() ?: return null
    val socket = DatagramSocket()
    return try {
      socket.use { sock ->
        sock.soTimeout = timeoutMs.coerceIn(50, 5_000)
        // protect() exempts the socket from the VPN's routes.
        if (!guard.protect(sock)) {
          Log.w(TAG, "protect refused underlay DNS socket")
          // Returns from the whole function; `use` still closes the socket.
          return null
        }
        val to = InetAddress.getByName(host)
        sock.send(DatagramPacket(packet, packet.size, to, port))
        // A reply longer than 4096 bytes is truncated by the receive. The copy below keeps only
        // the bytes actually received.
        val buf = ByteArray(4096)
        val dp = DatagramPacket(buf, buf.size)
        sock.receive(dp)
        buf.copyOf(dp.length)
      }
    } catch (_: Exception) {
      null // timeout / no route
    }
  }

  /**
   * Waits until the kill switch is inactive and no VPN transport is up, or
   * until [timeoutMs] has passed.
   */
  private fun waitUntilVpnReleased(context: Context, timeoutMs: Long): Boolean {
    // Polls every 150 ms. Example: a 5,000 ms timeout allows about 34 checks before false is
    // returned.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (KillSwitchVpnService.active || isVpnTransportUp(context)) {
      val now = System.currentTimeMillis()
      if (now >= deadline) {
        Log.w(TAG, "VPN interface still up after ${timeoutMs}ms")
        return false
      }
      try { Thread.sleep(150) } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        // On interrupt it stops waiting and reports the state seen at that moment.
        return !(KillSwitchVpnService.active || isVpnTransportUp(context))
      }
    }
    return true
  }

  // Re-binds the v2ray service, the kill-switch service and the Amnezia
  // service to the current underlay; true if any of them succeeded.
  private fun rebindUnderlyingNetworks(): Boolean {
    val v2rayOk = try {
      val vpnService = Class.forName(V2RAY_SERVICE)
      vpnService.getMethod("rebindUnderlyingNetworks").invoke(null) as? Boolean ?: false
    } catch (e: Exception) {
      Log.w(TAG, "xray rebindUnderlyingNetworks unavailable", e)
      false
    }
    val guardOk = KillSwitchVpnService.rebindUnderlyingNetworks()
    val awgOk = rebindAmneziaVpnService()
    // All three rebinds have already run before the OR, so one failing does not skip the others.
    return guardOk || v2rayOk || awgOk
  }

  // The Amnezia TUN is owned by org.amnezia.awg.backend.GoBackend.
  private fun rebindAmneziaVpnService(): Boolean {
    val vpn = amneziaVpnService() ?: return false
    return applyUnderlyingNetworks(vpn)
  }

  // Reads GoBackend's static vpnService future; returns the service only
  // when the future is done.
  private fun amneziaVpnService(): VpnService? = try {
    val backendClass = Class.forName("org.amnezia.awg.backend.GoBackend")
    val field = backendClass.getDeclaredField("vpnService")
    field.isAccessible = true
    val future = field.get(null)
    if (future == null) null
    else {
      val isDone = future.javaClass.getDeclaredMethod("isDone")
      isDone.isAccessible = true
      if (isDone.invoke(future) != true) null
      else {
        val get = future.javaClass.getDeclaredMethod("get")
        get.isAccessible = true
        get.invoke(future) as? VpnService
      }
    }
  } catch (e: Exception) {
    Log.w(TAG, "awg VpnService unavailable", e); null
  }

  private fun v2rayVpnService(): VpnService? = try {
    val cls = Class.forName(V2RAY_SERVICE)
    cls.getMethod("current").invoke(null) as? VpnService
  } catch (_: Exception) { null }

  /**
   * Sets [vpn]'s underlying network to the picked underlay, or null when
   * none is available. Returns false if the call failed.
   */
  internal fun applyUnderlyingNetworks(
      vpn: VpnService,
  ): Boolean {
    return try {
      val u = pickUnderlayNetwork(vpn)
      // Passing null makes the VPN follow the system default network.
      vpn.setUnderlyingNetworks(if (u != null) arrayOf(u) else null)
      true
    } catch (e: Exception) {
      Log.w(TAG, "setUnderlyingNetworks on service failed", e)
      false
    }
  }

  /**
   * Always-on and lockdown state of the system VPN.
   *
   * On API 29+ a live VpnService of this process is asked directly and the
   * answer is persisted. Otherwise the state is derived from the always-on
   * package and the persisted values; "live" is then false.
   */
  private fun systemVpnState(context: Context): Map<String, Any?> {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The first live VpnService of this process answers, in this order.
      val vpn = KillSwitchVpnService.liveService() ?: v2rayVpnService() ?: amneziaVpnService()
      if (vpn != null) {
        val alwaysOn = vpn.isAlwaysOn
        val lockdown = vpn.isLockdownEnabled
        prefs.edit()
            .putInt(KEY_SYS_ALWAYS_ON, if (alwaysOn) 1 else 0)
            .putInt(KEY_SYS_LOCKDOWN, if (lockdown) 1 else 0)
            .apply()
        return mapOf("alwaysOn" to alwaysOn, "lockdown" to lockdown, "live" to true)
      }
    }
    // No package match but "1" persisted earlier gives null (unknown); no match and nothing or 0
    // persisted gives false.
    val alwaysOn: Boolean? = if (isAlwaysOnVpn(context)) true else {
      if (prefs.getInt(KEY_SYS_ALWAYS_ON, -1) == 1) null else false
    }
    val lockdownPref = prefs.getInt(KEY_SYS_LOCKDOWN, -1)
    // Lockdown is false whenever always-on is false; otherwise it is the persisted 1/0, or null if
    // never stored (-1).
    val lockdown: Boolean? = when {
      alwaysOn == false -> false
      lockdownPref >= 0 -> lockdownPref == 1
      else -> null
    }
    return mapOf("alwaysOn" to alwaysOn, "lockdown" to lockdown, "live" to false)
  }

  private fun isAlwaysOnVpn(context: Context): Boolean = try {
    // The hidden getter is per user (uid / 100000) and lives on VpnManager from API 31.
    val cm: Any? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          context.getSystemService(VpnManager::class.java)
        } else context.getSystemService(ConnectivityManager::class.java)
    if (cm == null) false
    else {
      val getAlwaysOnVpnPackage =
        cm.javaClass.getMethod("getAlwaysOnVpnPackageForUser", Int::class.javaPrimitiveType)
      getAlwaysOnVpnPackage.invoke(cm, android.os.Process.myUid() / 100_000) == context.packageName
    }
  } catch (_: Exception) { false }

  private fun openVpnSettings(activity: Activity): Boolean = try {
    activity.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
    true
  } catch (_: ActivityNotFoundException) {
    false
  } catch (_: SecurityException) {
    false
  }

  private fun nudgeV2rayStatus(context: Context) {
    try {
      val intent = Intent().setClassName(context.packageName, V2RAY_SERVICE)
      intent.action = "ir.teldatra.vpn_client.V2RAY_QUERY_STATUS"
      context.startService(intent)
    } catch (e: Exception) {
      Log.w(TAG, "nudgeV2rayStatus failed", e)
    }
  }

  private fun requestAddQsTile(activity: Activity): Boolean {
    // The add-tile prompt exists only on API 33+.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
    return try {
      val sbm = activity.getSystemService(StatusBarManager::class.java) ?: return false
      sbm.requestAddTileService(
          ComponentName(activity, VpnTileService::class.java),
          SnetStrings.get(activity, R.string.tile_label),
          Icon.createWithResource(activity, R.drawable.ic_stat_vpn),
          { r -> activity.runOnUiThread(r) },
      ) {
        // The prompt's outcome is ignored.
      }
      true
    } catch (e: Exception) {
      Log.w(TAG, "requestAddQsTile failed", e)
      false
    }
  }

  private fun writeBool(context: Context, key: String, value: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putBoolean(key, value).apply()
  }

  private fun readBool(context: Context, key: String, default: Boolean): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, default)

  fun isKillSwitchEnabled(context: Context): Boolean =
    readBool(context, KEY_KILL_SWITCH, false)

  /** Lock on boot when the kill switch is enabled and either lockdown was
   * persisted or a session was armed. */
  fun shouldLockOnBoot(context: Context): Boolean =
    isKillSwitchEnabled(context) &&
        (isLockdownPersisted(context) || readBool(context, KEY_SESSION_ARMED, false))

  /** User connect intent, synced from Dart. */
  fun isSessionArmed(context: Context): Boolean =
    readBool(context, KEY_SESSION_ARMED, false)

  /** Persisted lockdown marker. */
  fun isLockdownPersisted(context: Context): Boolean =
    readBool(context, KEY_LOCKDOWN, false)

  fun notifySideloadPreparing() {
    val ev = events ?: return
    mainHandler.post {
      try { ev.invokeMethod("sideloadPreparing", null) } catch (_: Exception) {}
    }
  }

  fun notifyKillSwitchReleased(reason: String) {
    val ev = events ?: return
    mainHandler.post {
      try { ev.invokeMethod("killSwitchReleased", reason) } catch (_: Exception) {}
    }
  }

  fun notifyRestoreRequested() {
    val ev = events ?: return
    mainHandler.post {
      try { ev.invokeMethod("restoreRequested", null) } catch (_: Exception) {}
    }
  }

  /**
   * Records a user disconnect, informs Dart and then stops the kill-switch
   * service.
   */
  fun notifyUserDisconnect(context: Context) {
    // Dart is told first, then the kill-switch service is stopped.
    deliverUserDisconnect(context)
    try {
      KillSwitchVpnService.stop(context.applicationContext, false)
    } catch (e: Exception) {
      Log.w(TAG, "user disconnect stop failed", e)
    }
  }
  /**
   * Persists the user-disconnect flag, disarms the session, stops an active
   * AWG tunnel and delivers "userDisconnect" to an attached Dart listener.
   */
  fun deliverUserDisconnect(context: Context) {
    val app = context.applicationContext
    // The flag is persisted before delivery, so a Dart side that is not attached can still read it
    // through consumeUserDisconnect.
    writeBool(app, KEY_USER_DISCONNECT, true)
    markSessionArmed(app, false)
    if (AwgTunnelController.active) {
      // On its own thread so the caller, possibly the main thread, does not wait for the tunnel
      // stop.
      Thread({ AwgTunnelController.stop() }, "snet-user-awg-stop").start()
    }
    val ev = events ?: return
    val deliver = Runnable {
      try { ev.invokeMethod("userDisconnect", null) } catch (e: Exception) {}
    }
    // Deliver inline when already on the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) deliver.run()
    else mainHandler.post(deliver)
  }

  /** Consume-once user-disconnect check. */
  fun consumeUserDisconnect(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val flagged = prefs.getBoolean(KEY_USER_DISCONNECT, false)
    // Cleared on read, so only the first call after a disconnect returns true.
    if (flagged) prefs.edit().putBoolean(KEY_USER_DISCONNECT, false).apply()
    return flagged
  }

  /** Whether a Flutter event channel is currently attached. */
  fun isUiAttached(): Boolean = events != null

  /** Drop the live event channel on engine detach so late callbacks no-op. */
  fun unregister() {
    // Clearing the channel makes later notifications no-ops; the network callback itself stays
    // registered.
    events = null
    stopUnderlayPoll()
  }

  /**
   * Records the connect intent. Arming clears the install quiet state and
   * schedules the keep-alive job; disarming ends any native hold, cancels
   * the job and clears the last session.
   */
  fun markSessionArmed(context: Context, armed: Boolean) {
    // Written before the side effects, so isSessionArmed already reflects the new intent while
    // they run.
    writeBool(context, KEY_SESSION_ARMED, armed)
    if (armed) {
      InstallWatchdog.clearQuiet(context)
      KeepAliveJob.schedule(context)
    } else {
      // Disarming cancels any pending native hold or restore.
      nativeAwaitingUnderlay = false
      KeepAliveJob.cancel(context)
      LastSession.clear(context)
    }
  }

  private fun writeString(context: Context, key: String, value: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putString(key, value).apply()
  }

  /**
   * Absolute path of a packaged native executable named lib*.so, taken from
   * nativeLibraryDir or, failing that, extracted from the APK; null if not
   * found.
   */
  private fun nativeExecutable(context: Context, rawName: String): String? {
    return try {
      val name = rawName.trim()
      // Accept only a plain lib*.so file name, never a path.
      val soName = Regex("lib[A-Za-z0-9_.-]+\\.so")
      // Example: "libfoo.so" passes; "../libfoo.so" and "foo" return null.
      if (!soName.matches(name)) return null

      val installed = File(context.applicationInfo.nativeLibraryDir, name)
      if (readyNativeExec(installed)) {
        Log.i(TAG, "nativeExecutable $name → nativeLibraryDir (${installed.length()} B)")
        return installed.absolutePath
      }

      // Not extracted at install time: copy it out of the APK or its splits.
      val extracted = extractPackagedNative(context, name)
      if (extracted != null) {
        Log.w(
          TAG,
          "nativeExecutable $name missing from nativeLibraryDir; " +
            "using ${extracted.parentFile?.name}/${extracted.name} " +
            "(${extracted.length()} B)",
        )
        extracted.absolutePath
      } else {
        Log.w(
          TAG,
          "nativeExecutable $name not found " +
            "(nativeLibraryDir=${context.applicationInfo.nativeLibraryDir})",
        )
        null
      }
    } catch (e: Exception) {
      Log.w(TAG, "nativeExecutable failed", e)
      null
    }
  }

  // A regular file larger than 1000 bytes is made world readable and
  // executable and counts as usable.
  private fun readyNativeExec(file: File): Boolean {
    // Files of 1,000 bytes or fewer are rejected. The permission calls' results are not checked.
    if (!file.isFile || file.length() <= 1_000L) return false
    file.setReadable(true, false)
    file.setExecutable(true, false)
    return true
  }

  // Extracts lib/<abi>/<name> from the base APK or a split into app-private
  // storage, trying each supported ABI and each destination in turn.
  private fun extractPackagedNative(context: Context, name: String): File? {
    val abis = Build.SUPPORTED_ABIS.toList()
    val apks = mutableListOf(File(context.applicationInfo.sourceDir))
    context.applicationInfo.splitSourceDirs?.forEach { apks.add(File(it)) }
    val destinations =
      listOf(File(context.filesDir, "native-exec"), context.codeCacheDir)
    for (apk in apks.filter { it.isFile }) {
      // An APK that lacks the library for every supported ABI is skipped.
      ZipFile(apk).use { zip ->
        // First supported ABI, in priority order, that packages this library.
        val entry = abis.asSequence()
          .mapNotNull { abi -> zip.getEntry("lib/$abi/$name") }
          .firstOrNull() ?: return@use
        for (directory in destinations) {
          // The first destination where the copy succeeds and the file passes readyNativeExec
          // wins; any existing file there is overwritten.
          if (!directory.exists() && !directory.mkdirs()) continue
          val target = File(directory, name)
          try {
            zip.getInputStream(entry).use { input ->
              target.outputStream().use { output -> input.copyTo(output) }
            }
          } catch (e: Exception) {
            Log.w(TAG, "extract $name from ${apk.name} → ${directory.name} failed", e)
            continue
          }
          if (!readyNativeExec(target)) continue
          return target
        }
      }
    }
    return null
  }

  /**
   * The system's record of recent process exits of this app, newest first
   * (API 30+).
   */
  private fun collectExitReasons(context: Context): String {
    // Below API 30 the section is empty and is later dropped from the trace.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return ""
    return try {
      val am = context.getSystemService(ActivityManager::class.java) ?: return ""
      // At most six records, and pid 0 covers every process of the package.
      val records = am.getHistoricalProcessExitReasons(context.packageName, 0, 6)
      if (records.isEmpty()) return "=== process exits === none recorded"
      val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
      buildString {
        appendLine("=== process exits (newest first) ===")
        for (r in records) {
          append(fmt.format(Date(r.timestamp)))
          append(" pid=").append(r.pid)
          append(" reason=").append(exitReasonName(r.reason))
          append(" status=").append(r.status)
          append(" importance=").append(r.importance)
          r.description?.takeIf { it.isNotBlank() }?.let { append(" :: ").append(it) }
          append('\n')
        }
      }.trimEnd()
    } catch (e: Exception) {
      "process exits unavailable: ${e.message}"
    }
  }

  /** Interactive, doze, power-save and battery-optimisation state. */
  private fun powerState(context: Context): String = try {
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    "interactive=${pm.isInteractive} doze=${pm.isDeviceIdleMode} " +
        "powerSave=${pm.isPowerSaveMode} " +
        "batteryOptIgnored=${pm.isIgnoringBatteryOptimizations(context.packageName)}"
  } catch (e: Exception) {
    "power=? ${e.javaClass.simpleName}"
  }

  private fun exitReasonName(reason: Int): String = when (reason) {
    ApplicationExitInfo.REASON_ANR -> "ANR"
    ApplicationExitInfo.REASON_CRASH -> "CRASH(java)"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH(native)"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE"
    ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INIT_FAILURE"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
    ApplicationExitInfo.REASON_OTHER -> "OTHER"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
    ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
    ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
    else -> "UNKNOWN($reason)"
  }

  /**
   * VPN diagnostic snapshot: bridge state, process exit reasons, the
   * [AwgTrace] dump, the v2ray TunnelTrace dump and a filtered logcat tail.
   */
  private fun collectTunnelTrace(
      context: Context,
      lines: Int = 400,
      verbose: Boolean = false,
  ): String {
    AwgTrace.bind(context)
    val sdk = Build.VERSION.SDK_INT
    val state = "sdk=$sdk vpnUp=${isVpnTransportUp(context)} " +
        "killSwitchPref=${isKillSwitchEnabled(context)} " +
        "sessionTun=${KillSwitchVpnService.hasSessionTun()} " +
        "ksDrain=${KillSwitchVpnService.active} " +
        "awg=${AwgTunnelController.active} " +
        "alwaysOn=${isAlwaysOnVpn(context)} " +
        "pid=${android.os.Process.myPid()} ${powerState(context)}"
    val reasons = collectExitReasons(context)
    val awg = try { AwgTrace.dumpForUi(context) } catch (e: Exception) { "AwgTrace dump failed: ${e.message}" }
    val tracer = try {
      val cls = Class.forName("dev.cydenor.flutter_v2ray_client.v2ray.utils.TunnelTrace")
      cls.getMethod("dump").invoke(null) as? String ?: ""
    } catch (e: Exception) {
      "TunnelTrace unavailable: ${e.javaClass.simpleName} ${e.message}"
    }
    val native = try {
      val filters = mutableListOf(
          "VPN_SERVICE:V", "V2rayVPNService:V", "V2rayCoreManager:V",
          "FlutterV2rayPlugin:V",
          "SnetSystem:V", "SnetAwg:V", "SnetAwgFg:V", "KillSwitchVpn:V", "SnetInstall:V",
          "AmneziaWG/GoBackend:V", "AmneziaWG/SharedLibraryLoader:V",
          "AmneziaWG/AwgQuickBackend:V", "AmneziaWG/BypassSocket:V",
          if (verbose) "GoLog:I" else "GoLog:E",
          "AwgVPN:V",
          "WireGuard/GoBackend:V",
          "tun2socks:V",
          // Native and runtime fatals.
          "AndroidRuntime:E", "DEBUG:E", "libc:F",
          if (verbose) "flutter:I" else "flutter:S",
          if (verbose) "*:W" else "*:S",
      )
      // "-d" dumps the buffer and exits, and "-t" keeps the last `lines` entries. The final "*:S"
      // or "*:W" sets the level for tags not listed.
      val proc = Runtime.getRuntime().exec(
          arrayOf("logcat", "-d", "-t", "$lines", "-v", "time") + filters)
      // The output is read to the end before waitFor, so the process cannot stall on a full pipe.
      proc.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
          .trim().also { proc.waitFor() }
    } catch (e: Exception) {
      "logcat: ${e.message}"
    }
    // Blank sections are dropped, so the snapshot has no empty lines between parts.
    return listOf(state, reasons, awg, tracer, native).filter { it.isNotBlank() }
        .joinToString("\n")
  }
}
