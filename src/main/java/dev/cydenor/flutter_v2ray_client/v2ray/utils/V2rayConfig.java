package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One Xray session as the service needs it. Travels as an intent extra, so it stays a plain
 * Serializable bag of public fields.
 */
public class V2rayConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public String CONNECTED_V2RAY_SERVER_ADDRESS = "";
    public String CONNECTED_V2RAY_SERVER_PORT = "";
    public int LOCAL_SOCKS5_PORT = 10808;
    public int LOCAL_HTTP_PORT = 10809;
    // Null lists mean "none": every app goes through the tunnel and all IPv4 is routed.
    public ArrayList<String> BLOCKED_APPS = null;
    public ArrayList<String> BYPASS_SUBNETS = null;
    public String V2RAY_FULL_JSON_CONFIG = null;
    public boolean ENABLE_TRAFFIC_STATICS = false;
    public String REMARK = "";
    public String APPLICATION_NAME = null;
    public int APPLICATION_ICON = 0;
    public String NOTIFICATION_DISCONNECT_BUTTON_NAME = null;
}
