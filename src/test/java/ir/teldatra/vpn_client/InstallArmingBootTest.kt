/*
 * Robolectric tests that drive SystemBridge's channel through a Host harness to check APK update
 * installs, sideload preparation, session arming with its keep-alive job, and boot handling. Each
 * test builds its own Host, grants consent where needed, launches the activity and then calls
 * channel methods. Assertions read the string records returned by takeSent, which name the
 * activities, services and events that were started. Calling takeSent just before an action throws
 * away earlier records, so the assertions that follow see only what that action caused.
 */
package ir.teldatra.vpn_client

import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15 update install, J11 arming and J4 boot. */
@RunWith(RobolectricTestRunner::class)
class InstallArmingBootTest {
    /**
     * Every channel call in this class goes to this one channel name.
     */
    private val ch = SystemBridge.CHANNEL

    @Test
    fun updateResultReachesInstallApkActivityAFailureIsViewedAndBadFilesAreRefused() {
        val host = Host()
        host.launch()
        val created = mutableListOf<Int>()
        // The callback collects the id of every install session created, so the STATUS extra can
        // be matched to its session and the number of committed attempts counted.
        host.app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) { created += sessionId }
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) {}
        }, Handler(Looper.getMainLooper()))
        val apk = File(host.app.filesDir, "Download/update.apk").apply { parentFile!!.mkdirs() }
        // This 4096-byte file is accepted, while the 1000-byte rewrite below is refused as
        // truncated.
        apk.writeBytes(ByteArray(4096) { it.toByte() })

        // With a successful session, the result must reach InstallApkActivity with STATUS 0 and
        // this session's id, and must not fall back to InstallStart.
        host.installer("success", null)
        assertEquals(true, host.call(ch, "installUpdate", apk.path).value)
        val id = created.single()
        var sent = host.takeSent()
        assertTrue(sent.toString(), "activity InstallApkActivity {\"android.content.pm.extra.STATUS\":0,\"android.content.pm.extra.SESSION_ID\":$id}" in sent)
        assertTrue(sent.toString(), sent.none { it.startsWith("activity InstallStart") })

        // A failed session hands the copied APK to the system installer and ends the quiet state.
        host.installer("failure", "signatures differ")
        assertEquals(true, host.call(ch, "installUpdate", apk.path).value)
        sent = host.takeSent()
        assertTrue(sent.toString(), "activity InstallStart {} content://ir.teldatra.vpn_client.update/sideload/update.apk" in sent)
        assertEquals(false, host.call(ch, "isInstallQuiet").value)

        // A blank path and a truncated download are refused and never committed.
        assertEquals(false, host.call(ch, "installUpdate", " ").value)
        apk.writeBytes(ByteArray(1000))
        assertEquals(false, host.call(ch, "installUpdate", apk.path).value)
        // Only the success and failure attempts opened sessions; neither refused call added one.
        assertEquals(2, created.size)
        assertTrue(host.takeSent().none { it.startsWith("activity InstallApkActivity") })
    }

    @Test
    fun sideloadReleasesTheVpnAndStaysQuietUntilArmed() {
        val host = Host()
        host.consent(true)
        host.launch()
        assertEquals(true, host.call(ch, "startKillSwitch").value)
        host.takeSent()

        // Preparing for a sideload emits sideloadPreparing, sends V2RAY_STOP to the tunnel
        // service, drops the kill switch and enters the quiet state.
        host.call(ch, "prepareForSideload")
        val sent = host.takeSent()
        assertTrue(sent.toString(), "event sideloadPreparing null" in sent)
        assertTrue(sent.toString(), "service start V2rayVPNService ir.teldatra.vpn_client.V2RAY_STOP" in sent)
        assertEquals(false, host.call(ch, "isKillSwitchActive").value)
        assertEquals(true, host.call(ch, "isInstallQuiet").value)

        // Arming ends the quiet state; disarming afterwards leaves the armed flag cleared.
        host.call(ch, "setSessionArmed", true)
        assertEquals(false, host.call(ch, "isInstallQuiet").value)
        host.call(ch, "setSessionArmed", false)
    }

    @Test
    fun armingSchedulesTheKeepAliveJobAndDisarmingCancelsIt() {
        val host = Host()
        host.launch()
        val jobs = host.app.getSystemService(JobScheduler::class.java)!!

        host.call(ch, "setSessionArmed", true)
        val job = jobs.getPendingJob(KeepAliveJob.JOB_ID)
        assertEquals(KeepAliveJob::class.java.name, job?.service?.className)
        // The job must be persisted to survive a reboot and periodic to keep repeating while the
        // session stays armed.
        assertTrue("survives reboot and repeats", job!!.isPersisted && job.isPeriodic)

        host.call(ch, "setSessionArmed", false)
        assertNull(jobs.getPendingJob(KeepAliveJob.JOB_ID))
    }

    @Test
    fun bootOpensTheAppForAutoConnectAndLocksAnArmedSession() {
        val host = Host()
        host.consent(true)
        host.launch()
        host.call(ch, "setAutoConnectOnBoot", true)
        host.call(ch, "setKillSwitchEnabled", true)
        host.call(ch, "setSessionArmed", true)
        // With the activity finished, the boot path has to open MainActivity itself.
        host.finishActivity()
        host.takeSent()

        host.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(host.app, BootReceiver::class.java))
        val sent = host.takeSent()
        assertTrue(sent.toString(), "activity MainActivity {\"auto_connect\":true}" in sent)
        assertTrue(sent.toString(), "service start KillSwitchVpnService" in sent)
        assertEquals(true, host.call(ch, "isKillSwitchActive").value)
        // The auto-connect flag is one-shot: the first read returns true and clears it, so the
        // second read returns false.
        assertEquals(true, host.call(ch, "consumeAutoConnect").value)
        assertEquals(false, host.call(ch, "consumeAutoConnect").value)
        host.call(ch, "stopKillSwitch")
    }

    @Test
    fun bootLocksOnlyWithTheKillSwitchEnabledAndTheSessionArmed() {
        val host = Host()
        host.consent(true)
        host.launch()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setClass(host.app, BootReceiver::class.java)

        // Enabled but not armed, and without auto-connect, boot must start neither the kill switch
        // nor any activity.
        host.call(ch, "setKillSwitchEnabled", true) // enabled, not armed, no auto-connect
        host.takeSent()
        host.broadcast(boot)
        var sent = host.takeSent()
        assertTrue(sent.toString(), sent.none { "KillSwitchVpnService" in it || it.startsWith("activity") })

        // Armed but not enabled must also leave the kill switch down.
        host.call(ch, "setKillSwitchEnabled", false) // armed, not enabled
        host.call(ch, "setSessionArmed", true)
        host.takeSent()
        host.broadcast(boot)
        sent = host.takeSent()
        assertTrue(sent.toString(), sent.none { "KillSwitchVpnService" in it })
        // No session tun exists either, so nothing came up by another route.
        assertFalse(KillSwitchVpnService.hasSessionTun())
    }
}
