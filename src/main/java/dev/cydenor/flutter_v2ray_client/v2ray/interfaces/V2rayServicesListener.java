package dev.cydenor.flutter_v2ray_client.v2ray.interfaces;

import android.app.Service;

/** What the core manager needs from the service that hosts the tunnel. */
public interface V2rayServicesListener {
    /** Keeps the given socket out of the VPN; true when it was protected. */
    boolean onProtect(int socket);

    /** Called once the core runs: brings up the TUN side. */
    void startService();

    Service getService();

    /** Ends the hosting service. */
    void stopService();
}
