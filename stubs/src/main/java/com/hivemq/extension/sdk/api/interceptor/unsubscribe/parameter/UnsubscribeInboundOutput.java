/*
 * Stand-in for the extension SDK type UnsubscribeInboundOutput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.interceptor.unsubscribe.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.packets.unsubscribe.ModifiableUnsubscribePacket;

/** Output of an inbound UNSUBSCRIBE interceptor. */
public interface UnsubscribeInboundOutput {

    @NotNull ModifiableUnsubscribePacket getUnsubscribePacket();
}
