/*
 * Stand-in for the extension SDK type EnterprisePublishPacket (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.packets.publish;

/** A PUBLISH packet as handed to extension consumers. */
public interface EnterprisePublishPacket extends PublishPacket {
}
