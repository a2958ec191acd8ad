/*
 * Installs an APK from a URI as an update of this same app. install releases the VPN through
 * InstallWatchdog, waits briefly, copies the source into the cache and checks the archive's
 * package name. It then writes the APK into a PackageInstaller session and commits with a
 * PendingIntent aimed at InstallApkActivity. The copy is remembered in lastApk, so
 * viewWithSystemInstaller can later hand the same file to a system installer activity.
 */
package ir.teldatra.vpn_client

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream

// In-app update install through the platform PackageInstaller session API;
// the commit result is delivered to InstallApkActivity.
object SideloadInstaller {
    private const val TAG = "SnetInstall"

    // Pause after releasing the VPN for the install before copying the APK.
    private const val TUN_SETTLE_MS = 700L

    // Last copied APK, reused by viewWithSystemInstaller.
    @Volatile
    var lastApk: File? = null
        private set

    /**
     * Runs blocking I/O and a sleep on the calling thread. Copy, package-name and session failures
     * are thrown to the caller.
     */
    fun install(context: Context, uri: Uri) {
        InstallWatchdog.releaseVpnForInstall(context)
        try {
            Thread.sleep(TUN_SETTLE_MS)
        } catch (e: InterruptedException) {
            // ignore
        }
        val apk = copyFully(context, uri)
        // Set before validation, so even an APK rejected below stays available to
        // viewWithSystemInstaller.
        lastApk = apk

        val info = context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
        // Only an archive that parses with a different package name is refused. If it cannot be
        // parsed and info is null, the install still goes on to the session.
        if (info?.packageName != null && info.packageName != context.packageName) {
            throw IllegalArgumentException("apk is ${info.packageName}")
        }

        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        )
        params.setAppPackageName(context.packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.setInstallReason(PackageManager.INSTALL_REASON_USER)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 the session always asks the user to confirm the install.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            params.setDontKillApp(true)
        }

        val sessionId = installer.createSession(params)
        // The APK is written as one entry of its exact length, and fsync forces the bytes to
        // storage before commit. Closing the session object after commit does not abandon the
        // session.
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // The session id doubles as the request code, so each session gets its own
            // PendingIntent. FLAG_MUTABLE lets the installer add its status extras to the intent.
            val sender = PendingIntent.getActivity(
                context,
                sessionId,
                Intent(context, InstallApkActivity::class.java)
                    .setAction("ir.teldatra.vpn_client.INSTALL_COMMITTED")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
                    else 0),
            ).intentSender
            session.commit(sender)
        }
    }

    // Hands the last copied APK to the system package installer through a
    // FileProvider URI; the installer component is resolved explicitly.
    fun viewWithSystemInstaller(context: Context): Boolean {
        // lastApk lives only in memory, so this needs an earlier install call in the same process.
        val apk = lastApk ?: return false
        if (!apk.isFile || apk.length() < 1024) return false
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.update", apk)
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Resolving explicitly avoids a chooser of other APK handlers, and the read grant below
        // goes to that one package.
        val target = resolveSystemInstaller(context, view) ?: run {
            Log.w(TAG, "no system package installer resolved")
            return false
        }
        view.setClassName(target.packageName, target.className)
        context.grantUriPermission(target.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            context.startActivity(view)
            true
        } catch (e: Exception) {
            Log.e(TAG, "system installer view failed", e)
            false
        }
    }

    private fun resolveSystemInstaller(context: Context, view: Intent): ComponentName? {
        // Candidates exclude this app. A package whose name contains packageinstaller wins,
        // otherwise the first system-flagged app, otherwise null. For example, with a file manager
        // listed first and a system packageinstaller second, the second is picked.
        val candidates = queryActivities(context, view)
            .filter { it.activityInfo.packageName != context.packageName }
        var pick = candidates.firstOrNull {
            it.activityInfo.packageName.contains("packageinstaller", ignoreCase = true)
        }
        if (pick == null) {
            pick = candidates.firstOrNull {
                (it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            }
        }
        return pick?.let { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
    }

    private fun queryActivities(context: Context, intent: Intent): List<ResolveInfo> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(0L),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.queryIntentActivities(intent, 0)
        }
    }

    private fun copyFully(context: Context, uri: Uri): File {
        // Every copy overwrites the same cache file.
        val dir = File(context.cacheDir, "sideload").apply { mkdirs() }
        val target = File(dir, "update.apk")
        openSource(context, uri).use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
        // Anything under 1024 bytes aborts the install before any session is created.
        if (target.length() < 1024) throw IllegalStateException("apk too small")
        Log.i(TAG, "copied ${target.length()} bytes")
        return target
    }

    // file: URIs with a usable path are read directly; everything else goes
    // through the content resolver.
    private fun openSource(context: Context, uri: Uri): InputStream {
        if (uri.scheme == "file") {
            val path = uri.path
            if (!path.isNullOrBlank()) return File(path).inputStream()
        }
        return context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("cannot open $uri")
    }
}
