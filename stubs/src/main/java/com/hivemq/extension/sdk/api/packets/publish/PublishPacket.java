/*
 * Stand-in for the extension SDK type PublishPacket (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.packets.publish;

public interface PublishPacket {
}
