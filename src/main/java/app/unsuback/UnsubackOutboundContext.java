/*
 * Read-only input for outbound UNSUBACK interceptors, pairing client and connection information
 * with the UNSUBACK message being sent. copyWith builds a successor context from an output's
 * modifiable packet and keeps the same client and connection information, so a later interceptor
 * can be given the packet as an earlier one left it.
 */
package app.unsuback;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.client.parameter.ClientInformation;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionInformation;
import com.hivemq.extension.sdk.api.interceptor.unsuback.parameter.UnsubackOutboundInput;
import com.hivemq.extension.sdk.api.packets.unsuback.UnsubackPacket;

import app.mqtt.messages.UnsubackMessage;
import interceptor.InterceptorInput;

public class UnsubackOutboundContext implements UnsubackOutboundInput, InterceptorInput {
    @NotNull private final ClientInformation clientInformation;
    @NotNull private final ConnectionInformation connectionInformation;
    @NotNull private final UnsubackMessage packet;

    public UnsubackOutboundContext(@NotNull ClientInformation ci, @NotNull ConnectionInformation conn,
                                   @NotNull UnsubackMessage packet) {
        this.clientInformation = ci;
        this.connectionInformation = conn;
        this.packet = packet;
    }

    @Override @NotNull public ClientInformation getClientInformation() { return clientInformation; }
    @Override @NotNull public ConnectionInformation getConnectionInformation() { return connectionInformation; }
    @NotNull public UnsubackMessage getPacket() { return packet; }

    /**
     * toMessage turns the edited modifiable packet back into an immutable message; this context
     * itself is left unchanged.
     */
    @NotNull public UnsubackOutboundContext copyWith(@NotNull UnsubackOutboundOutputImpl out) {
        return new UnsubackOutboundContext(clientInformation, connectionInformation, out.getModifiablePacket().toMessage());
    }

    /**
     * This compiles only because UnsubackMessage is itself an UnsubackPacket, so the internal
     * message is exposed directly.
     */
    @Override @NotNull public UnsubackPacket getUnsubackPacket() { return getPacket(); }
}
