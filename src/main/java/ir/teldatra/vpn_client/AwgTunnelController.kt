/*
 * Brings one tunnel up and down through the awg GoBackend, and reports traffic and handshake
 * figures while it runs. start parses the config text, builds or reuses a single GoBackend, turns
 * a SnetTunnel on, checks its state, promotes a foreground service, then records traffic
 * baselines; stop turns the tunnel off and resets that state. Each backend call goes through
 * onNative, which runs it on one daemon thread with a timeout. The tunnel's state callback keeps
 * active current and may start KillSwitchVpnService when the tunnel drops while userStop is false.
 * The public methods are synchronized on the object, so a start, stop or poll never interleaves
 * with another.
 */
package ir.teldatra.vpn_client

import android.content.Context
import android.net.TrafficStats
import android.net.VpnService
import android.util.Log
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.amnezia.awg.backend.BackendException
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

object AwgTunnelController {
  private const val TAG = "SnetAwg"
  private const val NATIVE_THREAD = "snet-awg-native"
  const val DEFAULT_NAME = "snet-awg"

  /**
   * Byte totals count from the moment the tunnel came up, the speeds are bytes per second since
   * the previous traffic() call, and durationSec is whole seconds since up.
   */
  data class TrafficSnapshot(
    val rxBytes: Long,
    val txBytes: Long,
    val downloadSpeed: Long,
    val uploadSpeed: Long,
    val durationSec: Long,
  )

  @Volatile
  private var backend: GoBackend? = null

  @Volatile
  private var current: SnetTunnel? = null

  @Volatile
  private var appContext: Context? = null

  /**
   * A single thread makes native calls run one after another, and as a daemon it does not keep the
   * process alive.
   */
  private val nativeExecutor: ExecutorService =
    Executors.newSingleThreadExecutor { r -> Thread(r, NATIVE_THREAD).apply { isDaemon = true } }

  @Volatile
  var active: Boolean = false
    private set

  /**
   * Set before a deliberate turn-off so the state callback does not read the resulting DOWN as a
   * dropped tunnel.
   */
  @Volatile
  private var userStop: Boolean = false

  @Volatile
  private var upAtMs: Long = 0L

  /**
   * The app uid's counters when the tunnel came up; traffic() subtracts these to get per-session
   * totals.
   */
  @Volatile
  private var baseRx: Long = 0L

  @Volatile
  private var baseTx: Long = 0L

  /**
   * lastRx, lastTx and lastStatsAtMs hold the previous poll, the reference point for the speeds.
   */
  @Volatile
  private var lastRx: Long = 0L

  @Volatile
  private var lastTx: Long = 0L

  @Volatile
  private var lastStatsAtMs: Long = 0L

  @Synchronized
  fun start(context: Context, conf: String, rawName: String = DEFAULT_NAME) {
    val app = context.applicationContext
    appContext = app
    AwgTrace.bind(app)
    AwgTrace.beginSession(rawName)
    AwgTrace.stage("conf", AwgTrace.summarizeConf(conf))
    AwgTrace.stage("vpn_prepare")
    // A non-null intent means the user has not granted VPN consent yet; start fails here rather
    // than launching that intent.
    val vpnPrep = VpnService.prepare(app)
    if (vpnPrep != null) {
      AwgTrace.error("VPN_NOT_AUTHORIZED prepareIntent=${vpnPrep.component}")
      throw IllegalStateException("VPN_NOT_AUTHORIZED")
    }
    AwgTrace.ok("vpn already authorized")

    val applied = sanitizeName(rawName)
    AwgTrace.stage("parse", "sessionName=$applied")
    val config = try {
      Config.parse(ByteArrayInputStream(conf.toByteArray(StandardCharsets.UTF_8)))
    } catch (e: Exception) {
      AwgTrace.error("config parse failed", e)
      throw IllegalStateException("AWG_PARSE_FAILED:${e.message}", e)
    }
    AwgTrace.ok("parsed peers=${config.peers.size} addresses=${config.`interface`.addresses.size}")

    val go = run {
      AwgTrace.stage("backend_init", "reuse=${backend != null}")
      try {
        // The backend is built at most once, on the native thread with a 15 s budget, and is
        // reused by later starts.
        backend ?: onNative("GoBackend()", 15_000) { GoBackend(app) }.also { backend = it }
      } catch (e: Exception) {
        AwgTrace.error("GoBackend construct failed", e)
        throw IllegalStateException("AWG_BACKEND_INIT:${e.message}", e)
      }
    }
    // A failed version query is not fatal; "?" is logged instead.
    val verStr = try {
      onNative("awgVersion", 5_000) { go.version }
    } catch (e: Exception) {
      AwgTrace.warn("awgVersion failed", e)
      "?"
    }
    AwgTrace.ok("GoBackend ready version=$verStr")

    // When the state goes from UP to something else and userStop is false, the callback starts
    // KillSwitchVpnService if the session is armed and the kill switch is on.
    val tun = SnetTunnel(applied) { state ->
      val wasActive = active
      active = state == Tunnel.State.UP
      AwgTrace.i("onStateChange=$state active=$active thread=${Thread.currentThread().name}")
      if (!active) upAtMs = 0L
      if (wasActive && !active && !userStop) {
        appContext?.let { ctx ->
          if (SystemBridge.isSessionArmed(ctx) && SystemBridge.isKillSwitchEnabled(ctx)) {
            KillSwitchVpnService.start(ctx)
          }
        }
      }
    }
    current = tun

    AwgTrace.stage("setState_UP")
    // Cleared before turning on, so a later unplanned drop reaches the kill switch check.
    userStop = false
    val tUp = System.currentTimeMillis()
    try {
      onNative("awgTurnOn", 45_000) { go.setState(tun, Tunnel.State.UP, config) }
    } catch (e: BackendException) {
      failStart(app, "setState UP BackendException reason=${e.reason}", e)
      throw IllegalStateException(e.reason.name, e)
    } catch (e: Exception) {
      failStart(app, "setState UP failed", e)
      throw IllegalStateException("AWG_SET_STATE:${e.message}", e)
    }
    AwgTrace.ok("setState UP returned in ${System.currentTimeMillis() - tUp}ms")

    // active is set from the state queried here, not from setState returning.
    val st = onNative("getState", 5_000) { go.getState(tun) }
    active = st == Tunnel.State.UP
    AwgTrace.stage("verify_up", "state=$st active=$active")
    if (!active) {
      failStart(app, "AWG_NOT_UP after setState")
      throw IllegalStateException("AWG_NOT_UP")
    }

    AwgTrace.stage("promote_fgs")
    // If promotion fails, the tunnel is turned off with userStop set and the fields are cleared
    // before throwing.
    val promoted = AwgVpnForeground.promote(app, applied)
    if (!promoted) {
      // As in stop(), so turning the tunnel off here does not start the kill switch.
      userStop = true
      try {
        onNative("awgTurnOff", 15_000) { go.setState(tun, Tunnel.State.DOWN, null) }
      } catch (_: Exception) {}
      current = null
      active = false
      upAtMs = 0L
      AwgTrace.error("AWG_FOREGROUND_FAILED — HyperOS may kill us without FGS")
      throw IllegalStateException("AWG_FOREGROUND_FAILED")
    }
    AwgTrace.ok("FGS promote done")

    // The config is saved only after the tunnel is up and in the foreground.
    LastSession.saveAwg(app, conf, rawName)
    upAtMs = System.currentTimeMillis()
    baseRx = uidRx()
    baseTx = uidTx()
    // lastStatsAtMs starts at upAtMs, so the first poll measures speed from the moment the tunnel
    // came up.
    lastRx = 0L
    lastTx = 0L
    lastStatsAtMs = upAtMs
    AwgTrace.stage(
      "up",
      "name=${tun.name} vpnUp=${SystemBridge.isVpnTransportUp(app)}",
    )
    AwgTrace.i("tunnel up name=${tun.name} baseRx=$baseRx baseTx=$baseTx")
    Log.i(TAG, "tunnel up name=${tun.name}")
    AwgTrace.startHeartbeat(1_500L, 10)
  }

  @Synchronized
  fun stop() {
    val go = backend
    val tun = current
    val app = appContext
    AwgTrace.stopHeartbeat()
    AwgTrace.stage("stop")
    // Set before DOWN is requested, so the callback from this turn-off skips the kill switch.
    userStop = true
    try {
      if (go != null && tun != null) {
        onNative("awgTurnOff", 20_000) { go.setState(tun, Tunnel.State.DOWN, null) }
        AwgTrace.ok("setState DOWN")
      } else {
        AwgTrace.i("stop noop go=${go != null} tunnel=${tun != null}")
      }
    } catch (e: Exception) {
      AwgTrace.warn("stop failed", e)
      Log.w(TAG, "stop failed", e)
    } finally {
      current = null
      active = false
      upAtMs = 0L
      baseRx = 0L
      baseTx = 0L
      lastRx = 0L
      lastTx = 0L
      lastStatsAtMs = 0L
      app?.let { AwgVpnForeground.demote(it) }
      AwgTrace.stage("down")
    }
  }

  @Synchronized
  fun traffic(): TrafficSnapshot? {
    if (!active) return null
    val now = System.currentTimeMillis()
    val start = if (upAtMs > 0L) upAtMs else now
    // Clamped so a counter below its baseline gives zero rather than a negative total.
    val rx = (uidRx() - baseRx).coerceAtLeast(0L)
    val tx = (uidTx() - baseTx).coerceAtLeast(0L)
    // At least 1 ms, so a second poll within the same millisecond cannot divide by zero.
    val elapsed = (now - lastStatsAtMs).coerceAtLeast(1L)
    // Example: rx moves from 50_000 to 150_000 over 2_000 ms, giving 100_000 * 1000 / 2000 =
    // 50_000 bytes per second.
    val rxSpeed = if (lastStatsAtMs > 0L) ((rx - lastRx).coerceAtLeast(0L) * 1000L) / elapsed else 0L
    val txSpeed = if (lastStatsAtMs > 0L) ((tx - lastTx).coerceAtLeast(0L) * 1000L) / elapsed else 0L
    lastRx = rx
    lastTx = tx
    lastStatsAtMs = now
    return TrafficSnapshot(
      rxBytes = rx,
      txBytes = tx,
      downloadSpeed = rxSpeed,
      uploadSpeed = txSpeed,
      durationSec = ((now - start) / 1000L).coerceAtLeast(0L),
    )
  }

  @Synchronized
  fun lastHandshakeMs(): Long {
    // -1 stands for no active tunnel, no backend or tunnel, or a failed query.
    if (!active) return -1L
    val go = backend ?: return -1L
    val tun = current ?: return -1L
    return try {
      onNative("getLastHandshake", 5_000) { go.getLastHandshake(tun) }
    } catch (e: Exception) {
      AwgTrace.warn("getLastHandshake failed", e)
      -1L
    }
  }

  /**
   * Clears tunnel fields and demotes the foreground service, but keeps backend for reuse.
   */
  private fun failStart(context: Context, message: String, error: Throwable? = null) {
    current = null
    active = false
    upAtMs = 0L
    AwgVpnForeground.demote(context)
    AwgTrace.error(message, error)
  }

  @Suppress("DEPRECATION")
  private fun uidRx(): Long =
    TrafficStats.getUidRxBytes(android.os.Process.myUid()).coerceAtLeast(0L)

  @Suppress("DEPRECATION")
  private fun uidTx(): Long =
    TrafficStats.getUidTxBytes(android.os.Process.myUid()).coerceAtLeast(0L)

  // Runs the block on the single native thread, waiting at most timeoutMs.
  private fun <T> onNative(what: String, timeoutMs: Long, block: () -> T): T {
    val t = Thread.currentThread()
    // A call already on the native thread runs inline, since queuing it behind itself on a single
    // thread would wait forever.
    if (t.name == NATIVE_THREAD) {
      return block()
    }
    AwgTrace.i("native call $what from=${t.name} -> $NATIVE_THREAD")
    val fut = nativeExecutor.submit(Callable { block() })
    return try {
      fut.get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (e: ExecutionException) {
      // Unwrapping lets callers catch the block's own exception, such as BackendException in
      // start.
      throw e.cause ?: e
    } catch (e: TimeoutException) {
      // The native thread is interrupted and the caller gets AWG_NATIVE_TIMEOUT with the call's
      // label.
      fut.cancel(true)
      AwgTrace.error("native call $what timed out after ${timeoutMs}ms", e)
      throw IllegalStateException("AWG_NATIVE_TIMEOUT:$what", e)
    }
  }

  private fun sanitizeName(raw: String): String {
    // Example: "Office VPN #2" becomes "OfficeVPN2"; the result is cut to 15 characters, and an
    // empty result falls back to DEFAULT_NAME.
    val cleaned = raw.filter { it.isLetterOrDigit() || it == '_' || it == '=' || it == '+' || it == '.' || it == '-' }
    return cleaned.take(15).ifEmpty { DEFAULT_NAME }
  }

  /**
   * Passes each backend state change to the callback given in start.
   */
  private class SnetTunnel(
    private val tunnelName: String,
    private val onChange: (Tunnel.State) -> Unit,
  ) : Tunnel {
    override fun getName(): String = tunnelName

    override fun onStateChange(newState: Tunnel.State) {
      onChange(newState)
    }
  }
}
