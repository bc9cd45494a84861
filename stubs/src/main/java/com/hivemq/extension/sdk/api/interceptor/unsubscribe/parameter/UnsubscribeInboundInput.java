/*
 * Stand-in for the extension SDK type UnsubscribeInboundInput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.interceptor.unsubscribe.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.client.parameter.ClientInformation;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionInformation;
import com.hivemq.extension.sdk.api.packets.unsubscribe.UnsubscribePacket;

/** Input of an inbound UNSUBSCRIBE interceptor. */
public interface UnsubscribeInboundInput {

    @NotNull ClientInformation getClientInformation();

    @NotNull ConnectionInformation getConnectionInformation();

    @NotNull UnsubscribePacket getUnsubscribePacket();
}
