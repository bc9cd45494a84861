/*
 * Read-only input for inbound UNSUBSCRIBE interceptors, pairing client and connection information
 * with the received UNSUBSCRIBE message. copyWith creates a successor context from an output's
 * modifiable packet and keeps the same client and connection information, so a later interceptor
 * can be given the message as an earlier one left it.
 */
package app.unsubscribe;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.client.parameter.ClientInformation;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionInformation;
import com.hivemq.extension.sdk.api.interceptor.unsubscribe.parameter.UnsubscribeInboundInput;
import com.hivemq.extension.sdk.api.packets.unsubscribe.UnsubscribePacket;

import app.mqtt.unsubscribe.UnsubscribeMessage;
import interceptor.InterceptorInput;

public class UnsubscribeInboundContext implements UnsubscribeInboundInput, InterceptorInput {
    @NotNull private final ClientInformation clientInformation;
    @NotNull private final ConnectionInformation connectionInformation;
    @NotNull private final UnsubscribeMessage packet;

    public UnsubscribeInboundContext(@NotNull ClientInformation ci, @NotNull ConnectionInformation conn,
                                     @NotNull UnsubscribeMessage packet) {
        this.clientInformation = ci;
        this.connectionInformation = conn;
        this.packet = packet;
    }

    @Override @NotNull public ClientInformation getClientInformation() { return clientInformation; }
    @Override @NotNull public ConnectionInformation getConnectionInformation() { return connectionInformation; }
    @NotNull public UnsubscribeMessage getPacket() { return packet; }

    /**
     * toMessage turns the edited modifiable packet back into an immutable UnsubscribeMessage; this
     * instance itself is not altered.
     */
    @NotNull public UnsubscribeInboundContext copyWith(@NotNull UnsubscribeInboundOutputImpl out) {
        return new UnsubscribeInboundContext(clientInformation, connectionInformation, out.getModifiablePacket().toMessage());
    }

    /**
     * This compiles only because UnsubscribeMessage is itself an UnsubscribePacket, so the stored
     * message is returned as is.
     */
    @Override @NotNull public UnsubscribePacket getUnsubscribePacket() { return getPacket(); }
}
