package ir.teldatra.vpn_client

import android.app.Application

// Registers the install watchdog when the application process starts.
class SnetApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process start, before any activity, service or receiver of the process is
        // created.
        InstallWatchdog.register(this)
    }
}
