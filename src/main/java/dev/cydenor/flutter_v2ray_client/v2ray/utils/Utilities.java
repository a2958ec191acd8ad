package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
    private static final String TAG = "Utilities";

    // Outbound protocols that carry traffic to a remote server; "freedom", "blackhole", "dns"
    // and the like are skipped.
    private static final Set<String> PROXY_PROTOCOLS = new HashSet<>(Arrays.asList(
            "vless", "vmess", "trojan", "shadowsocks", "socks", "http",
            "hysteria", "hysteria2"));

    private Utilities() {
    }

    /**
     * Builds a session config from an Xray JSON config. Returns null when the text is not a JSON
     * object or no proxy outbound names a server address and port.
     */
    public static V2rayConfig parseV2rayJsonFile(String remark, String config,
                                                 ArrayList<String> blockedApps,
                                                 ArrayList<String> bypassSubnets) {
        if (config == null || config.trim().isEmpty()) return null;
        JSONObject root;
        try {
            root = new JSONObject(config);
        } catch (JSONException e) {
            Log.w(TAG, "config is not JSON: " + e.getMessage());
            return null;
        }
        V2rayConfig v2rayConfig = new V2rayConfig();
        // The first inbound of each kind wins; a missing one keeps the default port.
        JSONArray inbounds = root.optJSONArray("inbounds");
        boolean socksSeen = false;
        boolean httpSeen = false;
        if (inbounds != null) {
            for (int i = 0; i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.optJSONObject(i);
                if (inbound == null) continue;
                String protocol = inbound.optString("protocol", "").toLowerCase(Locale.US);
                int port = validPort(inbound.opt("port"));
                if (port <= 0) continue;
                if (!socksSeen && "socks".equals(protocol)) {
                    v2rayConfig.LOCAL_SOCKS5_PORT = port;
                    socksSeen = true;
                } else if (!httpSeen && "http".equals(protocol)) {
                    v2rayConfig.LOCAL_HTTP_PORT = port;
                    httpSeen = true;
                }
            }
        }
        String[] server = firstProxyServer(root.optJSONArray("outbounds"));
        if (server == null) {
            Log.w(TAG, "config has no usable proxy outbound");
            return null;
        }
        v2rayConfig.CONNECTED_V2RAY_SERVER_ADDRESS = server[0];
        v2rayConfig.CONNECTED_V2RAY_SERVER_PORT = server[1];
        v2rayConfig.V2RAY_FULL_JSON_CONFIG = config;
        v2rayConfig.REMARK = remark == null ? "" : remark;
        v2rayConfig.BLOCKED_APPS = blockedApps;
        v2rayConfig.BYPASS_SUBNETS = bypassSubnets;
        return v2rayConfig;
    }

    // {address, port} of the first proxy outbound with a usable server, else null.
    private static String[] firstProxyServer(JSONArray outbounds) {
        if (outbounds == null) return null;
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null) continue;
            String protocol = outbound.optString("protocol", "").toLowerCase(Locale.US);
            if (!PROXY_PROTOCOLS.contains(protocol)) continue;
            JSONObject settings = outbound.optJSONObject("settings");
            if (settings == null) continue;
            // vless/vmess list servers under "vnext", the others under "servers"; newer configs
            // may put address/port straight into settings.
            JSONObject entry = firstObject(settings.optJSONArray("vnext"));
            if (entry == null) entry = firstObject(settings.optJSONArray("servers"));
            if (entry == null) entry = settings;
            String address = entry.optString("address", "").trim();
            int port = validPort(entry.opt("port"));
            if (!address.isEmpty() && port > 0) {
                return new String[]{address, String.valueOf(port)};
            }
        }
        return null;
    }

    private static JSONObject firstObject(JSONArray array) {
        return array == null || array.length() == 0 ? null : array.optJSONObject(0);
    }

    // A port given as a number or a numeric string, or -1.
    private static int validPort(Object value) {
        int port = -1;
        if (value instanceof Number) {
            port = ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                port = Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return port >= 1 && port <= 65535 ? port : -1;
    }
}
