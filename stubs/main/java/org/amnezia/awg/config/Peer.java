// Stand-in for the AmneziaWG tunnel engine's [Peer] section, which no registry serves: only what this app calls.
package org.amnezia.awg.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** A remote side of a tunnel. */
public final class Peer {
    private final String publicKey;
    private final String presharedKey;
    private final List<InetNetwork> allowedIps;
    private final InetEndpoint endpoint;
    private final int persistentKeepalive;

    private Peer(Builder b) {
        publicKey = b.publicKey;
        presharedKey = b.presharedKey;
        allowedIps = Collections.unmodifiableList(b.allowedIps);
        endpoint = b.endpoint;
        persistentKeepalive = b.persistentKeepalive;
    }

    /** Base64 of the 32-byte public key. */
    public String getPublicKey() {
        return publicKey;
    }

    /** Base64 of the 32-byte preshared key, or null. */
    public String getPresharedKey() {
        return presharedKey;
    }

    public List<InetNetwork> getAllowedIps() {
        return allowedIps;
    }

    /** The endpoint, or null when the peer has none. */
    public InetEndpoint getEndpoint() {
        return endpoint;
    }

    /** Keepalive interval in seconds; 0 means off. */
    public int getPersistentKeepalive() {
        return persistentKeepalive;
    }

    static final class Builder {
        private String publicKey;
        private String presharedKey;
        private final List<InetNetwork> allowedIps = new ArrayList<>();
        private InetEndpoint endpoint;
        private int persistentKeepalive;

        void set(String key, String value) throws BadConfigException {
            switch (key.toLowerCase(Locale.ROOT)) {
                case "publickey":
                    publicKey = Config.parseKey("PublicKey", value);
                    return;
                case "presharedkey":
                    presharedKey = Config.parseKey("PresharedKey", value);
                    return;
                case "allowedips":
                    for (String part : Config.splitList(value)) allowedIps.add(InetNetwork.parse(part));
                    return;
                case "endpoint":
                    endpoint = InetEndpoint.parse(value);
                    return;
                case "persistentkeepalive":
                    persistentKeepalive = "off".equalsIgnoreCase(value)
                            ? 0 : Config.parseInt("PersistentKeepalive", value, 0, 65535);
                    return;
                default:
                    throw new BadConfigException("unknown [Peer] key '" + key + "'");
            }
        }

        Peer build(int index) throws BadConfigException {
            if (publicKey == null) throw new BadConfigException("[Peer] #" + index + " has no PublicKey");
            return new Peer(this);
        }
    }
}
