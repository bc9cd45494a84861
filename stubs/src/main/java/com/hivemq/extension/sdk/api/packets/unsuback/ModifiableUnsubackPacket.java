/*
 * Stand-in for the extension SDK type ModifiableUnsubackPacket (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.packets.unsuback;

/** An UNSUBACK packet that an interceptor may change. */
public interface ModifiableUnsubackPacket extends UnsubackPacket {
}
