// Stand-in for the AmneziaWG tunnel engine's backend error, which no registry serves: only what this app calls.
package org.amnezia.awg.backend;

/** A failure of the backend, classified by {@link Reason}. */
public final class BackendException extends Exception {
    public enum Reason {
        VPN_NOT_AUTHORIZED,
        UNABLE_TO_START_VPN,
        TUN_CREATION_ERROR,
        INVALID_CONFIG,
        ENGINE_ERROR
    }

    private final Reason reason;

    public BackendException(Reason reason, String detail) {
        this(reason, detail, null);
    }

    public BackendException(Reason reason, String detail, Throwable cause) {
        super(detail == null ? reason.name() : reason.name() + ": " + detail, cause);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
