/*
 * Stand-in for the extension SDK type UnsubackOutboundInput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.interceptor.unsuback.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.client.parameter.ClientInformation;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionInformation;
import com.hivemq.extension.sdk.api.packets.unsuback.UnsubackPacket;

/** Input of an outbound UNSUBACK interceptor. */
public interface UnsubackOutboundInput {

    @NotNull ClientInformation getClientInformation();

    @NotNull ConnectionInformation getConnectionInformation();

    @NotNull UnsubackPacket getUnsubackPacket();
}
