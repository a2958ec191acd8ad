// Stand-in for the AmneziaWG tunnel engine's [Interface] section, which no registry serves: only what this app calls.
package org.amnezia.awg.config;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The local side of a tunnel, including the AmneziaWG obfuscation settings. */
public final class Interface {
    /** AmneziaWG keys, in their canonical spelling. */
    private static final List<String> AMNEZIA_INT_KEYS =
            Arrays.asList("Jc", "Jmin", "Jmax", "S1", "S2", "S3", "S4");
    private static final List<String> AMNEZIA_HEADER_KEYS = Arrays.asList("H1", "H2", "H3", "H4");
    private static final List<String> AMNEZIA_PACKET_KEYS = Arrays.asList("I1", "I2", "I3", "I4", "I5");
    /** wg-quick keys that have no meaning on Android; accepted and ignored. */
    private static final Set<String> IGNORED_KEYS = new HashSet<>(Arrays.asList(
            "table", "fwmark", "saveconfig", "preup", "postup", "predown", "postdown",
            "includedapplications", "excludedapplications"));

    private final String privateKey;
    private final List<InetNetwork> addresses;
    private final List<InetAddress> dnsServers;
    private final List<String> dnsSearchDomains;
    private final Integer mtu;
    private final Integer listenPort;
    private final Map<String, String> amnezia;

    private Interface(Builder b) {
        privateKey = b.privateKey;
        addresses = Collections.unmodifiableList(b.addresses);
        dnsServers = Collections.unmodifiableList(b.dnsServers);
        dnsSearchDomains = Collections.unmodifiableList(b.dnsSearchDomains);
        mtu = b.mtu;
        listenPort = b.listenPort;
        amnezia = Collections.unmodifiableMap(b.amnezia);
    }

    /** Base64 of the 32-byte private key. */
    public String getPrivateKey() {
        return privateKey;
    }

    public List<InetNetwork> getAddresses() {
        return addresses;
    }

    public List<InetAddress> getDnsServers() {
        return dnsServers;
    }

    public List<String> getDnsSearchDomains() {
        return dnsSearchDomains;
    }

    /** MTU, or null when the config leaves it to the backend. */
    public Integer getMtu() {
        return mtu;
    }

    /** Listen port, or null when not set. */
    public Integer getListenPort() {
        return listenPort;
    }

    /** The AmneziaWG settings present (Jc, Jmin, Jmax, S1.., H1..H4, I1..I5), canonical key to value. */
    public Map<String, String> getAmneziaOptions() {
        return amnezia;
    }

    static final class Builder {
        private String privateKey;
        private final List<InetNetwork> addresses = new ArrayList<>();
        private final List<InetAddress> dnsServers = new ArrayList<>();
        private final List<String> dnsSearchDomains = new ArrayList<>();
        private Integer mtu;
        private Integer listenPort;
        private final Map<String, String> amnezia = new LinkedHashMap<>();

        void set(String key, String value) throws BadConfigException {
            String k = key.toLowerCase(Locale.ROOT);
            switch (k) {
                case "privatekey":
                    privateKey = Config.parseKey("PrivateKey", value);
                    return;
                case "address":
                    for (String part : Config.splitList(value)) addresses.add(InetNetwork.parse(part));
                    return;
                case "dns":
                    for (String part : Config.splitList(value)) {
                        if (part.indexOf(':') >= 0 || part.matches("[0-9.]+")) {
                            dnsServers.add(InetNetwork.parseLiteral(part));
                        } else if (part.matches("[A-Za-z0-9._-]+")) {
                            dnsSearchDomains.add(part);
                        } else {
                            throw new BadConfigException("bad DNS entry '" + part + "'");
                        }
                    }
                    return;
                case "mtu":
                    mtu = Config.parseInt("MTU", value, 576, 65535);
                    return;
                case "listenport":
                    listenPort = Config.parseInt("ListenPort", value, 0, 65535);
                    return;
                default:
                    break;
            }
            // IncludedApplications and ExcludedApplications are dropped here, whereas the real
            // library keeps them as application lists on the interface.
            if (IGNORED_KEYS.contains(k)) return;
            for (String name : AMNEZIA_INT_KEYS) {
                if (name.equalsIgnoreCase(key)) {
                    amnezia.put(name, String.valueOf(Config.parseInt(name, value, 0, Integer.MAX_VALUE)));
                    return;
                }
            }
            for (String name : AMNEZIA_HEADER_KEYS) {
                if (name.equalsIgnoreCase(key)) {
                    // A 32-bit header value, or a range "lo-hi" of them.
                    String v = value.replace(" ", "");
                    for (String n : v.split("-", -1)) {
                        if (!n.matches("\\d{1,10}") || Long.parseLong(n) > 0xffffffffL) {
                            throw new BadConfigException(name + " must be a 32-bit number or range, got '" + value + "'");
                        }
                    }
                    amnezia.put(name, v);
                    return;
                }
            }
            for (String name : AMNEZIA_PACKET_KEYS) {
                if (name.equalsIgnoreCase(key)) {
                    amnezia.put(name, value);
                    return;
                }
            }
            throw new BadConfigException("unknown [Interface] key '" + key + "'");
        }

        Interface build() throws BadConfigException {
            if (privateKey == null) throw new BadConfigException("[Interface] has no PrivateKey");
            String jmin = amnezia.get("Jmin");
            String jmax = amnezia.get("Jmax");
            if (jmin != null && jmax != null && Integer.parseInt(jmin) > Integer.parseInt(jmax)) {
                throw new BadConfigException("Jmin (" + jmin + ") is greater than Jmax (" + jmax + ")");
            }
            return new Interface(this);
        }
    }
}
