// Stand-in for the AmneziaWG tunnel engine's address/prefix type, which no registry serves: only what this app calls.
package org.amnezia.awg.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/** An IP literal with a prefix length, e.g. {@code 10.8.0.2/32} or {@code ::/0}. */
public final class InetNetwork {
    private final InetAddress address;
    private final int mask;

    public InetNetwork(InetAddress address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getMask() {
        return mask;
    }

    /** The address with every bit past the prefix cleared (the form routes want). */
    public InetAddress getNetworkAddress() {
        byte[] b = address.getAddress();
        for (int i = 0; i < b.length; i++) {
            int keep = Math.max(0, Math.min(8, mask - i * 8));
            b[i] &= (byte) (0xff00 >> keep);
        }
        try {
            return InetAddress.getByAddress(b);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses {@code addr[/prefix]}; without a prefix the whole address (32 or 128) is meant. */
    public static InetNetwork parse(String text) throws BadConfigException {
        String t = text.trim();
        int slash = t.lastIndexOf('/');
        InetAddress addr = parseLiteral(slash < 0 ? t : t.substring(0, slash));
        int max = addr.getAddress().length * 8;
        int mask = max;
        if (slash >= 0) {
            String p = t.substring(slash + 1).trim();
            if (!p.matches("\\d{1,3}")) throw new BadConfigException("bad prefix length in '" + text + "'");
            mask = Integer.parseInt(p);
            if (mask > max) throw new BadConfigException("prefix length " + mask + " too long in '" + text + "'");
        }
        return new InetNetwork(addr, mask);
    }

    /** Parses an IPv4 or IPv6 literal without any name lookup. */
    static InetAddress parseLiteral(String text) throws BadConfigException {
        String t = text.trim();
        if (t.startsWith("[") && t.endsWith("]")) t = t.substring(1, t.length() - 1);
        boolean ok;
        if (t.indexOf(':') >= 0) {
            ok = t.matches("[0-9A-Fa-f:.]+");
        } else {
            ok = t.matches("\\d{1,3}(\\.\\d{1,3}){3}");
            if (ok) {
                for (String part : t.split("\\.")) ok &= Integer.parseInt(part) <= 255;
            }
        }
        if (!ok) throw new BadConfigException("not an IP address: '" + text + "'");
        try {
            return InetAddress.getByName(t);
        } catch (UnknownHostException e) {
            throw new BadConfigException("not an IP address: '" + text + "'", e);
        }
    }

    @Override
    public String toString() {
        return address.getHostAddress().toLowerCase(Locale.ROOT) + "/" + mask;
    }
}
