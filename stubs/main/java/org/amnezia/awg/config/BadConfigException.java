// Stand-in for the AmneziaWG tunnel engine's config error, which no registry serves: only what this app calls.
package org.amnezia.awg.config;

/** Thrown when text is not a valid wg-quick / AmneziaWG configuration. */
public final class BadConfigException extends Exception {
    public BadConfigException(String message) {
        super(message);
    }

    public BadConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
