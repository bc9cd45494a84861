/*
 * Holds one PUBACK's fields, all final and set only by the constructor. getPacketType is fixed to
 * PUBACK, so code handling MqttPacket values can tell this packet apart.
 */
package puback;

import app.mqtt.MqttPacket;
import app.mqtt.base.UserProperties2;
import app.widget.PacketType;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import state.ItemState;

/**
 * An MQTT PUBACK packet: the packet identifier of the QoS 1 publish it answers, its reason code,
 * reason string and user properties.
 */
public class PubAckMessage implements MqttPacket {

    /**
     * Stored as given, with no range check on the identifier.
     */
    private final int packetIdentifier;
    private final @NotNull ItemState reasonCode;
    /**
     * The only nullable field; the reason code and properties are annotated non-null.
     */
    private final @Nullable String reasonString;
    private final @NotNull UserProperties2 properties;

    public PubAckMessage(final int packetIdentifier, final @NotNull ItemState reasonCode,
                         final @Nullable String reasonString, final @NotNull UserProperties2 properties) {
        this.packetIdentifier = packetIdentifier;
        this.reasonCode = reasonCode;
        this.reasonString = reasonString;
        this.properties = properties;
    }

    @Override
    public @NotNull PacketType getPacketType() {
        return PacketType.PUBACK;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public @NotNull ItemState getReasonCode() {
        return reasonCode;
    }

    public @Nullable String getReasonString() {
        return reasonString;
    }

    public @NotNull UserProperties2 getProperties() {
        return properties;
    }
}
