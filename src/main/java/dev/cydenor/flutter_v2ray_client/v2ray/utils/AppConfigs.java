package dev.cydenor.flutter_v2ray_client.v2ray.utils;

public class AppConfigs {
    /** Sent as the "COMMAND" extra to V2rayVPNService. */
    public enum V2RAY_SERVICE_COMMANDS {
        START_SERVICE,
        STOP_SERVICE,
        MEASURE_DELAY
    }

    /** Core state; sent as the "STATE" extra of the connection-info broadcast. */
    public enum V2RAY_STATES {
        V2RAY_CONNECTED,
        V2RAY_DISCONNECTED,
        V2RAY_CONNECTING
    }

    // The config of the session being dialled; cleared on every explicit stop.
    public static volatile V2rayConfig V2RAY_CONFIG = null;

    private AppConfigs() {
    }
}
