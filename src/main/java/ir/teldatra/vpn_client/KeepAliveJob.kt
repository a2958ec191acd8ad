package ir.teldatra.vpn_client

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService

// Periodic safety net while a session is armed: brings the session back
// through the kill switch's RESTORE when no tunnel of this app is up.
class KeepAliveJob : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        val ctx = applicationContext
        try {
            if (shouldRestore(ctx)) {
                Log.i(TAG, "no tunnel for armed session; restoring")
                val restore = Intent(ctx, KillSwitchVpnService::class.java)
                    .setAction(KillSwitchVpnService.ACTION_RESTORE)
                ContextCompat.startForegroundService(ctx, restore)
            }
        } catch (e: Exception) {
            Log.w(TAG, "keep-alive restore failed", e)
        }
        // The restore runs in the service; the job has no more work.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false

    companion object {
        private const val TAG = "SnetKeepAlive"
        const val JOB_ID = 0x5E7A1
        private const val PERIOD_MS = 15 * 60_000L

        /** Schedules the periodic job; an already pending one is kept as is. */
        fun schedule(ctx: Context) {
            try {
                val scheduler = ctx.getSystemService(JobScheduler::class.java) ?: return
                if (scheduler.getPendingJob(JOB_ID) != null) return
                val job = JobInfo.Builder(JOB_ID, ComponentName(ctx, KeepAliveJob::class.java))
                    .setPeriodic(PERIOD_MS)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build()
                val result = scheduler.schedule(job)
                Log.i(TAG, "scheduled ok=${result == JobScheduler.RESULT_SUCCESS}")
            } catch (e: Exception) {
                Log.w(TAG, "schedule failed", e)
            }
        }

        fun cancel(ctx: Context) {
            try {
                ctx.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
            } catch (e: Exception) {
                Log.w(TAG, "cancel failed", e)
            }
        }

        // Armed, no tunnel of any engine up, and no install in progress.
        private fun shouldRestore(ctx: Context): Boolean =
            SystemBridge.isSessionArmed(ctx) &&
                !AwgTunnelController.active &&
                V2rayVPNService.current() == null &&
                !InstallWatchdog.isQuiet(ctx)
    }
}
