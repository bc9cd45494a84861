/*
 * Lists the stages a client connection passes through.
 */
package com.hivemq.bootstrap;

/**
 * Life cycle state of a client connection.
 */
public enum ClientState {
    CONNECTING,
    AUTHENTICATING,
    AUTHENTICATED,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED_UNSPECIFIED,
    DISCONNECTED_BY_CLIENT,
    DISCONNECTED_BY_SERVER,
    DISCONNECTED_TAKEN_OVER,
    DISCONNECTED_TAKEN_OVER_FAILED;

    public boolean disconnected() {
        // Relies on declaration order: every constant from DISCONNECTED_UNSPECIFIED onward counts
        // as disconnected.
        return ordinal() >= DISCONNECTED_UNSPECIFIED.ordinal();
    }
}
