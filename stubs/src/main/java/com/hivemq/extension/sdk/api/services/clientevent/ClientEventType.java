/*
 * Stand-in for the extension SDK type ClientEventType (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.clientevent;

/** Kinds of client events. */
public enum ClientEventType {
    CONNECT_SUCCEEDED,
    CONNECT_FAILED,
    DISCONNECT_BY_CLIENT_GRACEFUL,
    DISCONNECT_BY_CLIENT_UNGRACEFUL,
    DISCONNECT_BY_SERVER,
    SESSION_REMOVED,
    OVERLOAD_PROTECTION_ON,
    OVERLOAD_PROTECTION_OFF
}
