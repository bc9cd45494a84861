/*
 * Stand-in for the extension SDK type ClientEventAttribute (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.clientevent;

/** Keys of the attributes that a client event carries. */
public enum ClientEventAttribute {
    NODE_ID,
    SESSION_EXPIRY_INTERVAL,
    DISCONNECT_REASON_CODE,
    CONNACK_REASON_CODE,
    CLEAN_START,
    SESSION_PRESENT,
    DISCONNECTED_TIMESTAMP
}
