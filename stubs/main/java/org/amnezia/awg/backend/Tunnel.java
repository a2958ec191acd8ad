// Stand-in for the AmneziaWG tunnel engine's Tunnel contract, which no registry serves: only what this app calls.
package org.amnezia.awg.backend;

/** A named tunnel whose state the backend drives and reports back. */
public interface Tunnel {
    enum State {
        DOWN,
        TOGGLE,
        UP
    }

    String getName();

    /** Called by the backend each time this tunnel's state changes. */
    void onStateChange(State newState);
}
