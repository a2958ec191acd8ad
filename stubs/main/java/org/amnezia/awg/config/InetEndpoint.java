// Stand-in for the AmneziaWG tunnel engine's endpoint type, which no registry serves: only what this app calls.
package org.amnezia.awg.config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/** A peer endpoint {@code host:port} or {@code [v6]:port}; the host is resolved only on demand. */
public final class InetEndpoint {
    private final String host;
    private final int port;

    public InetEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** Resolves the host (may do a DNS lookup, so never on the main thread). */
    public InetSocketAddress resolve() throws UnknownHostException {
        return new InetSocketAddress(InetAddress.getByName(host), port);
    }

    public static InetEndpoint parse(String text) throws BadConfigException {
        String t = text.trim();
        String host;
        String port;
        if (t.startsWith("[")) {
            int close = t.indexOf(']');
            if (close < 0 || close + 1 >= t.length() || t.charAt(close + 1) != ':') {
                throw new BadConfigException("bad endpoint '" + text + "', expected [v6]:port");
            }
            host = t.substring(1, close);
            InetNetwork.parseLiteral(host);
            port = t.substring(close + 2);
        } else {
            int colon = t.lastIndexOf(':');
            if (colon <= 0) throw new BadConfigException("bad endpoint '" + text + "', expected host:port");
            host = t.substring(0, colon);
            port = t.substring(colon + 1);
            if (!host.matches("[A-Za-z0-9._-]+")) {
                throw new BadConfigException("bad endpoint host in '" + text + "'");
            }
            if (host.matches("[0-9.]+")) InetNetwork.parseLiteral(host);
        }
        int p = port.matches("\\d{1,5}") ? Integer.parseInt(port) : -1;
        if (p < 1 || p > 65535) throw new BadConfigException("bad endpoint port in '" + text + "'");
        return new InetEndpoint(host, p);
    }

    @Override
    public String toString() {
        return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
    }
}
