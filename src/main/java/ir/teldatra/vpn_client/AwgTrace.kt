/*
 * Records AmneziaWG connect diagnostics as timestamped lines. Each line goes to an in-memory ring,
 * to logcat and, via reflection, to an optional TunnelTrace class, and the newest lines are copied
 * with the session, stage and last error into SharedPreferences. Until bind supplies a context,
 * the persist and restore steps return early, so lines stay in memory only. A typical flow is
 * beginSession, then stage, ok, warn and error calls, with startHeartbeat posting periodic status
 * lines on the main looper until its beat limit or stopHeartbeat. dumpForUi combines the live ring
 * with persisted state left by a different session.
 */
package ir.teldatra.vpn_client

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Persistent AmneziaWG diagnostics: steps, errors and heartbeats are kept in SharedPreferences
 * (bounded) so they can be read after the process dies. Also mirrored into TunnelTrace when present.
 */
object AwgTrace {
    private const val TAG = "SnetAwg"
    private const val PREFS = "snet_awg_diag"
    private const val KEY_RING = "ring"
    private const val KEY_LAST_ERROR = "last_error"
    private const val KEY_LAST_STAGE = "last_stage"
    private const val KEY_SESSION = "session"
    /**
     * The ring keeps up to 120 lines in memory, but persistRing writes only the newest 80.
     */
    private const val MAX_RING = 120
    private const val MAX_PERSIST = 80

    @Volatile private var app: Context? = null
    /**
     * SimpleDateFormat is not thread-safe, so format() locks on this instance before using it.
     */
    private val stampFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    /** Lines for this process — readable via dumpForUi() without Android logcat. */
    private val ring = CopyOnWriteArrayList<String>()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var sessionId: String = "-"
    @Volatile private var lastError: String = ""
    /**
     * The values "idle" and "down" stop i() from persisting the ring, and restoreFromDisk replaces
     * "idle" with "restored:<stage>".
     */
    @Volatile internal var lastStage: String = "idle"
    /**
     * Incremented by every start and stop, so a beat holding an older token knows it is stale and
     * stops.
     */
    @Volatile private var heartbeatToken = 0
    private var heartbeatRunnable: Runnable? = null

    fun bind(context: Context) {
        app = context.applicationContext
        restoreFromDisk()
    }

    fun beginSession(label: String) {
        // For example, millis ending in 12345 with label "handshake-retry" gives
        // "12345-handshake-re", because the label is cut to 12 characters.
        sessionId = "${System.currentTimeMillis() % 100000}-${label.take(12)}"
        lastError = ""
        lastStage = "begin"
        // Stops beats left from an earlier session so they do not log under the new session id.
        stopHeartbeat()
        i(
            "session=$sessionId begin label=$label sdk=${Build.VERSION.SDK_INT} " +
                "abis=${Build.SUPPORTED_ABIS.joinToString()}",
        )
        persistMeta()
    }

    fun stage(name: String, detail: String = "") {
        lastStage = name
        i("step $name${if (detail.isBlank()) "" else " $detail"}")
        event(name)
        persistMeta()
    }

    /** Connect-telemetry event derived from the stage name. */
    private fun event(name: String) {
        // Keeps only letters, digits, '_' and '-', up to 40 characters, so "fgs await!" becomes
        // "fgsawait".
        val safe = name.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(40)
        // Only begin and fgs_await_service map to bootstrap_dns, and only down and stop map to
        // steady. Every other name, including an empty one, counts as handshake.
        val stage = when (safe) {
            "begin", "fgs_await_service" -> "bootstrap_dns"
            "down", "stop" -> "steady"
            else -> "handshake"
        }
        i(
            "EVT " + JSONObject()
                .put("name", "conn_stage")
                .put("core", "awg")
                .put("stage", stage)
                .put("outcome", "awg_" + safe)
                .put("detail", safe)
                .toString(),
        )
    }

    fun ok(msg: String) = i("ok $msg")

    fun warn(msg: String, error: Throwable? = null) {
        // Unlike error(), a warning leaves lastError unchanged. Unlike i(), it persists the ring
        // whatever the stage.
        val line = format("WARN $msg${errorSuffix(error)}")
        push(line)
        if (error != null) Log.w(TAG, msg, error) else Log.w(TAG, msg)
        mirrorTunnelTrace(line)
        persistRing()
    }

    fun error(msg: String, error: Throwable? = null) {
        // The stored lastError is capped at 500 characters, while the ring line keeps the full
        // text.
        lastError = "$msg${errorSuffix(error)}".take(500)
        val line = format("ERROR $msg${errorSuffix(error)}")
        push(line)
        if (error != null) Log.e(TAG, msg, error) else Log.e(TAG, msg)
        mirrorTunnelTrace(line)
        persistMeta()
        persistRing()
    }

    fun i(msg: String) {
        val line = format(msg)
        push(line)
        Log.i(TAG, msg)
        mirrorTunnelTrace(line)
        // While idle or down, the line exists only in memory until a later write persists the
        // ring.
        if (lastStage != "idle" && lastStage != "down") persistRing()
    }

    fun startHeartbeat(intervalMs: Long = 2000, maxBeats: Int = 8) {
        stopHeartbeat()
        val token = ++heartbeatToken
        val beat = object : Runnable {
            var n = 0
            override fun run() {
                // A beat from a superseded start returns before logging anything.
                if (token != heartbeatToken) return
                n++
                val ctx = app
                // Reported as false when no context is bound or when the check throws.
                val vpnUp = ctx != null && try {
                    SystemBridge.isVpnTransportUp(ctx)
                } catch (_: Exception) {
                    false
                }
                i(
                    "heartbeat #$n active=${AwgTunnelController.active} vpnUp=$vpnUp " +
                        "stage=$lastStage pid=${android.os.Process.myPid()}",
                )
                persistMeta()
                persistRing()
                // With the defaults, 8 beats run 2 s apart, about 16 s in all. The token is
                // checked again in case stopHeartbeat ran during this beat.
                if (n >= maxBeats || token != heartbeatToken) return
                main.postDelayed(this, intervalMs)
            }
        }
        heartbeatRunnable = beat
        // The first beat fires after one interval, not immediately.
        main.postDelayed(beat, intervalMs)
    }

    fun stopHeartbeat() {
        // Bumping the token also stops a beat that has already been dequeued and is running, which
        // removeCallbacks cannot reach.
        heartbeatToken++
        heartbeatRunnable?.let { main.removeCallbacks(it) }
        heartbeatRunnable = null
    }

    /**
     * Multiline and case-insensitive, this returns the trimmed value of the first "key = value"
     * line, so "  jc = 4 " gives "4". It returns an empty string when no line matches.
     */
    private fun confField(conf: String, key: String): String =
        Regex("(?im)^\\s*${Regex.escape(key)}\\s*=\\s*(.+)\\s*$")
            .find(conf)?.groupValues?.getOrNull(1)?.trim().orEmpty()

    /**
     * An empty key gives "-", and a key of up to 10 characters is shown unchanged. A longer one
     * keeps its first 6 and last 4 characters around an ellipsis.
     */
    private fun shortKey(key: String): String =
        if (key.isEmpty()) "-" else if (key.length <= 10) key else "${key.take(6)}…${key.takeLast(4)}"

    /**
     * Missing fields show "-". PrivateKey and I1 are reported only as present or absent, and the
     * peer key is shortened.
     */
    fun summarizeConf(conf: String): String =
        "bytes=${conf.length} " +
            "endpoint=${confField(conf, "Endpoint").ifEmpty { "-" }} " +
            "addr=${confField(conf, "Address").ifEmpty { "-" }} " +
            "allowed=${confField(conf, "AllowedIPs").ifEmpty { "-" }} " +
            "jc=${confField(conf, "Jc").ifEmpty { "-" }} " +
            "jmin=${confField(conf, "Jmin").ifEmpty { "-" }} " +
            "jmax=${confField(conf, "Jmax").ifEmpty { "-" }} " +
            "s1=${confField(conf, "S1").ifEmpty { "-" }} " +
            "s2=${confField(conf, "S2").ifEmpty { "-" }} " +
            "h1=${confField(conf, "H1").ifEmpty { "-" }} " +
            "peer=${shortKey(confField(conf, "PublicKey"))} " +
            "priv=${confField(conf, "PrivateKey").isNotEmpty()} " +
            "i1=${confField(conf, "I1").isNotEmpty()}"

    /** Human-readable dump for UI / support, including the persisted state of a previous process. */
    fun dumpForUi(context: Context): String {
        // Binding here also restores the persisted error and stage if this process has not set
        // them yet.
        bind(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val diskRing = prefs.getString(KEY_RING, "").orEmpty()
        val diskErr = prefs.getString(KEY_LAST_ERROR, "").orEmpty()
        val diskStage = prefs.getString(KEY_LAST_STAGE, "").orEmpty()
        val diskSession = prefs.getString(KEY_SESSION, "").orEmpty()
        return buildString {
            appendLine("=== AWG diag ===")
            appendLine("pid=${android.os.Process.myPid()} session=$sessionId stage=$lastStage")
            appendLine("active=${AwgTunnelController.active}")
            if (lastError.isNotBlank()) appendLine("lastError=$lastError")
            // The persisted block is shown only when its session differs from the current one. For
            // the same session, it would repeat the live ring.
            if (diskSession.isNotBlank() && diskSession != sessionId) {
                appendLine("--- previous process (persisted) ---")
                appendLine("session=$diskSession stage=$diskStage")
                if (diskErr.isNotBlank()) appendLine("lastError=$diskErr")
                if (diskRing.isNotBlank()) appendLine(diskRing)
            }
            appendLine("--- live ring ---")
            if (ring.isEmpty()) {
                appendLine("(empty)")
            } else {
                for (line in ring) appendLine(line)
            }
        }.trimEnd()
    }

    private fun format(msg: String): String {
        val ts = synchronized(stampFmt) { stampFmt.format(Date()) }
        return "$ts awg[$sessionId] $msg"
    }

    private fun push(line: String) {
        ring.add(line)
        // Drops the oldest lines first, keeping the ring at 120 or fewer.
        while (ring.size > MAX_RING) ring.removeAt(0)
    }

    private fun mirrorTunnelTrace(line: String) {
        try {
            // The class is looked up by name on each call, and any failure, including the class
            // being absent, is ignored.
            val cls = Class.forName("dev.cydenor.flutter_v2ray_client.v2ray.utils.TunnelTrace")
            cls.getMethod("add", String::class.java).invoke(null, line)
        } catch (_: Exception) {
            // TunnelTrace is optional; ignore when it is not available.
        }
    }

    private fun persistMeta() {
        val ctx = app ?: return
        try {
            // apply() writes asynchronously, and exceptions are swallowed so diagnostics never
            // break the caller.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LAST_ERROR, lastError)
                .putString(KEY_LAST_STAGE, lastStage)
                .putString(KEY_SESSION, sessionId)
                .apply()
        } catch (_: Exception) {}
    }

    private fun persistRing() {
        val ctx = app ?: return
        try {
            // Overwrites the whole stored ring with the newest 80 lines joined by newlines.
            val text = ring.takeLast(MAX_PERSIST).joinToString("\n")
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_RING, text)
                .putString(KEY_LAST_ERROR, lastError)
                .putString(KEY_LAST_STAGE, lastStage)
                .putString(KEY_SESSION, sessionId)
                .apply()
        } catch (_: Exception) {}
    }

    private fun restoreFromDisk() {
        val ctx = app ?: return
        try {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Only fills fields still at their initial values, so values set in this process win
            // over disk.
            if (lastError.isBlank()) {
                lastError = prefs.getString(KEY_LAST_ERROR, "").orEmpty()
            }
            if (lastStage == "idle") {
                prefs.getString(KEY_LAST_STAGE, "")?.takeIf { it.isNotBlank() }?.let {
                    lastStage = "restored:$it"
                }
            }
        } catch (_: Exception) {}
    }

    private fun errorSuffix(error: Throwable?): String {
        if (error == null) return ""
        return " :: " + buildList {
            var t: Throwable? = error
            var guard = 0
            // Follows at most 4 causes, which also ends self-referencing chains. For example, a
            // RuntimeException wrapping an IOException gives " :: RuntimeException:msg <-
            // IOException:msg".
            while (t != null && guard < 4) {
                add("${t::class.java.simpleName}:${t.message.orEmpty()}")
                t = t.cause
                guard++
            }
        }.joinToString(" <- ")
    }
}
