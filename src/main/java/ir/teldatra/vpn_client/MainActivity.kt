/*
 * Hosts the Flutter UI and adds native pieces around it. Launch and new intents record
 * auto-connect and tile-connect flags that callers read once each through the consume methods, and
 * in debuggable builds two intent actions start an Xray or AmneziaWG tunnel from a config file
 * under /data/local/tmp. configureFlutterEngine registers SystemBridge and a "snet/apps" channel
 * whose only method lists launcher apps with PNG icons. Slow work runs on one single-thread
 * executor that is shut down in onDestroy, and channel results are posted back to the UI thread.
 */
package ir.teldatra.vpn_client

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs
import dev.cydenor.flutter_v2ray_client.v2ray.utils.Utilities
import dev.cydenor.flutter_v2ray_client.v2ray.utils.V2rayConfig
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    /**
     * Single worker thread, so smoke startups and app listings run one at a time in submission
     * order, off the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Cleared only by consumeAutoConnect, so a request stays pending until something reads it.
     */
    private var pendingAutoConnect = false
    private var pendingTileConnect = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AwgTrace.bind(applicationContext)
        // onCreate overwrites both flags from the launching intent.
        pendingAutoConnect = intent.getBooleanExtra(SystemBridge.EXTRA_AUTO_CONNECT, false)
        pendingTileConnect = intent.getBooleanExtra(SystemBridge.EXTRA_TILE_CONNECT, false)
        maybeSmokeAwg(intent)
        maybeSmokeXray(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the original launch
        // intent.
        setIntent(intent)
        // Only sets the flags, never clears them, so an intent without the extra leaves an earlier
        // unconsumed request pending.
        if (intent.getBooleanExtra(SystemBridge.EXTRA_AUTO_CONNECT, false)) {
            pendingAutoConnect = true
        }
        if (intent.getBooleanExtra(SystemBridge.EXTRA_TILE_CONNECT, false)) {
            pendingTileConnect = true
        }
        maybeSmokeAwg(intent)
        maybeSmokeXray(intent)
    }

    /**
     * Debug-only boot into the Xray tunnel from an external file:
     * `adb shell am start -n ir.teldatra.vpn_client/.MainActivity -a ir.teldatra.vpn_client.SMOKE_XRAY`
     *
     * Brings the kill-switch service up first, then starts the v2ray VPN service.
     */
    private fun maybeSmokeXray(intent: Intent?) {
        // Runs only for this action in a debuggable build; other builds return here.
        if (intent?.action != ACTION_SMOKE_XRAY || (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return
        }
        val file = File("/data/local/tmp/snet_smoke_xray.json")
        if (!file.isFile) {
            Log.e(TAG, "SMOKE_XRAY missing ${file.path}")
            return
        }
        val configText = file.readText(Charsets.UTF_8)
        // A null result means the file was rejected, and nothing is started.
        val config: V2rayConfig? = Utilities.parseV2rayJsonFile("smoke-xray", configText, null, null)
        if (config == null) {
            Log.e(TAG, "SMOKE_XRAY config rejected")
            return
        }
        val appContext = applicationContext
        val startCmd = Intent()
            .setClassName(packageName, "dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService")
            .putExtra("COMMAND", AppConfigs.V2RAY_SERVICE_COMMANDS.START_SERVICE)
            .putExtra("V2RAY_CONFIG", config)
        // Order matters: startAndAwait returns and the session is marked armed before the v2ray
        // service is asked to start.
        executor.execute {
            KillSwitchVpnService.startAndAwait(appContext)
            SystemBridge.markSessionArmed(appContext, true)
            startForegroundService(startCmd)
            Log.i(TAG, "SMOKE_XRAY started")
        }
    }

    /**
     * Debug-only boot into the AmneziaWG tunnel straight from an external config, for
     * end-to-end QA without walking the UI: stop any running engine, then bring the tunnel
     * up and log whether it is active.
     */
    private fun maybeSmokeAwg(intent: Intent?) {
        if (intent?.action != ACTION_SMOKE_AWG || (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return
        }
        val file = File("/data/local/tmp/snet_smoke_awg.conf")
        if (!file.isFile) {
            Log.e(TAG, "SMOKE_AWG missing ${file.path}")
            return
        }
        val conf = file.readText(Charsets.UTF_8).trim()
        // A blank or missing "name" extra falls back to "smoke-awg".
        val name = intent.getStringExtra("name")?.trim().orEmpty().ifEmpty { "smoke-awg" }
        val appContext = applicationContext
        if (conf.isEmpty()) {
            Log.e(TAG, "SMOKE_AWG empty conf file")
            return
        }
        Log.i(TAG, "SMOKE_AWG starting name=$name")
        executor.execute {
            try {
                // Asks the v2ray service to stop first; a failure here is only logged and the AWG
                // start still goes ahead.
                val stopIntent = Intent()
                    .setClassName(packageName, "dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService")
                    .setAction("ir.teldatra.vpn_client.V2RAY_STOP")
                startService(stopIntent)
            } catch (e: Exception) {
                Log.w(TAG, "smoke stopV2Ray skipped", e)
            }
            try {
                // Fixed 800 ms pause after the stop request before the AWG tunnel is started.
                Thread.sleep(800)
                AwgTunnelController.start(appContext, conf, name)
                Log.i(TAG, "SMOKE_AWG up active=${AwgTunnelController.active}")
            } catch (e: Exception) {
                Log.e(TAG, "SMOKE_AWG failed", e)
            }
        }
    }

    /** Returns and clears the pending auto-connect signal. */
    fun consumeAutoConnect(): Boolean {
        // Read-and-reset, so each request returns true at most once.
        val value = pendingAutoConnect
        pendingAutoConnect = false
        return value
    }

    /** Returns and clears the pending tile-connect request. */
    fun consumeTileConnect(): Boolean {
        val value = pendingTileConnect
        pendingTileConnect = false
        return value
    }

    override fun onDestroy() {
        // Tasks already submitted still run; submissions after this are rejected.
        executor.shutdown()
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // SystemBridge receives this activity; cleanUpFlutterEngine unregisters it when the engine
        // is detached.
        SystemBridge.register(flutterEngine.dartExecutor.binaryMessenger, this)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "snet/apps")
            .setMethodCallHandler { call, result ->
                if (call.method != "listLauncherApps") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                // Package queries and icon encoding run on the executor; the reply is delivered on
                // the UI thread, where Flutter expects it.
                executor.execute {
                    try {
                        val apps = listLauncherApps()
                        runOnUiThread { result.success(apps) }
                    } catch (e: Exception) {
                        runOnUiThread { result.error("apps", e.message, null) }
                    }
                }
            }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        SystemBridge.unregister()
        super.cleanUpFlutterEngine(flutterEngine)
    }

    /**
     * Launcher-visible apps (other than ours) with their icons rendered to PNG, sorted by
     * label.
     */
    @Suppress("DEPRECATION")
    private fun listLauncherApps(): List<Map<String, Any>> {
        val pm = packageManager
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // API 33 and later take the ResolveInfoFlags overload; older releases use the int-flags
        // form covered by the deprecation suppression.
        val activities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(query, PackageManager.ResolveInfoFlags.of(0))
        } else {
            pm.queryIntentActivities(query, 0)
        }
        val self = packageName
        val seen = HashSet<String>()
        // 40 dp converted to pixels, never below 40 px; density 2.75 gives 110 px.
        val iconSize = (40 * resources.displayMetrics.density).toInt().coerceAtLeast(40)
        val result = mutableListOf<Map<String, Any>>()
        for (info in activities) {
            val pkg = info.activityInfo.packageName
            // Skips this app and any package already added, since one package can expose several
            // launcher activities; the first match supplies label and icon.
            if (pkg == self || !seen.add(pkg)) {
                continue
            }
            val label = info.loadLabel(pm).toString()
            val icon = iconPng(info.loadIcon(pm), iconSize)
            result.add(mapOf("packageName" to pkg, "label" to label, "icon" to icon))
        }
        // Case-insensitive sort by label using the root locale.
        if (result.size > 1) {
            result.sortBy { (it["label"] as String).lowercase(Locale.ROOT) }
        }
        return result
    }

    private fun iconPng(drawable: Drawable, size: Int): ByteArray {
        // Bitmap drawables are scaled directly; any other drawable is drawn onto a blank ARGB
        // canvas of the requested size.
        val bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) {
            Bitmap.createScaledBitmap(drawable.bitmap, size, size, true)
        } else {
            val raw = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(raw)
            drawable.setBounds(0, 0, size, size)
            drawable.draw(canvas)
            raw
        }
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 80 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream)
        return stream.toByteArray()
    }

    companion object {
        private const val TAG = "SnetSmoke"
        /**
         * Intent actions matched by the two smoke methods.
         */
        const val ACTION_SMOKE_XRAY = "ir.teldatra.vpn_client.SMOKE_XRAY"
        const val ACTION_SMOKE_AWG = "ir.teldatra.vpn_client.SMOKE_AWG"
    }
}
