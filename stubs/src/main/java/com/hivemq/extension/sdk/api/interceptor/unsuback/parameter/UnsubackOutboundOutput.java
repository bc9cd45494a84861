/*
 * Stand-in for the extension SDK type UnsubackOutboundOutput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.interceptor.unsuback.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.packets.unsuback.ModifiableUnsubackPacket;

/** Output of an outbound UNSUBACK interceptor. */
public interface UnsubackOutboundOutput {

    @NotNull ModifiableUnsubackPacket getUnsubackPacket();
}
