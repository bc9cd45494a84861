/*
 * Models an UNSUBACK packet: a packet identifier, an immutable list of unsuback reason codes, an
 * optional reason string and user properties. Every constructor passes its arguments to the base
 * builder with the reason codes copied into an ImmutableList. Where no reason string or properties
 * are given, it fills in null and UserProperties2.EMPTY. fromMessage builds a packet from a
 * decoded UnsubackMessage.
 */
package app.mqtt;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.mqtt.base.AbstractPacket;
import app.mqtt.base.UserProperties2;
import app.widget.PacketType;
import app.mqtt.messages.UnsubackMessage;
import app.mqtt.reasoncodes.UnsubackReasonCode2;

import java.util.List;

public class UnsubackPacket2 extends AbstractPacket.PacketBuilder<UnsubackReasonCode2> implements UnsubackReasonCodes, UnsubackProperties {

    public UnsubackPacket2(int packetIdentifier, @NotNull UnsubackReasonCode2... reasonCodes) {
        // Copying into an ImmutableList makes a null element in reasonCodes throw
        // NullPointerException here rather than later.
        super(packetIdentifier, ImmutableList.copyOf(reasonCodes), null, UserProperties2.EMPTY);
    }

    public UnsubackPacket2(int packetIdentifier, @NotNull List<UnsubackReasonCode2> reasonCodes) {
        this(packetIdentifier, reasonCodes, null, UserProperties2.EMPTY);
    }

    public UnsubackPacket2(int packetIdentifier, @NotNull List<UnsubackReasonCode2> reasonCodes, @Nullable String reasonString) {
        this(packetIdentifier, reasonCodes, reasonString, UserProperties2.EMPTY);
    }

    public UnsubackPacket2(int packetIdentifier, @NotNull List<UnsubackReasonCode2> reasonCodes, @Nullable String reasonString, @NotNull UserProperties2 properties) {
        super(packetIdentifier, ImmutableList.copyOf(reasonCodes) , reasonString, properties);
    }

    /**
     * Varargs overload with the reason codes last, so they can be listed inline after the reason
     * string and properties.
     */
    public UnsubackPacket2(int packetIdentifier, @Nullable String reasonString, @NotNull UserProperties2 properties, @NotNull UnsubackReasonCode2... reasonCodes) {
        super(packetIdentifier, ImmutableList.copyOf(reasonCodes), reasonString, properties);
    }

    @Override
    public @NotNull PacketType getPacketType() {
        return PacketType.UNSUBACK;
    }

    public static @NotNull UnsubackPacket2 fromMessage(final @NotNull UnsubackMessage unsubackMessage) {
        // Each raw code is converted with fromCode, and the builder keeps the message's order.
        var codes = ImmutableList.<UnsubackReasonCode2>builder();
        unsubackMessage.getReasonCodes().forEach((p) -> {
            codes.add(UnsubackReasonCode2.fromCode(p));
        });
        return new UnsubackPacket2(
                unsubackMessage.getPacketIdentifier(),
                codes.build(),
                unsubackMessage.getReasonString().orElse(null),
                UserProperties2.from(unsubackMessage.getProperties().getUserProperties()));
    }
}
