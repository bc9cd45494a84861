/*
 * Immutable PUBREC packet value. The constructor stores the four fields, and every accessor
 * returns one of them unchanged, except getProperties, which builds a UserProperties2 from the
 * stored list. Each field has two accessors, a short record-style one and a get-prefixed one, and
 * both return the same stored value.
 */
package item;

import app.mqtt.MqttPacket;
import app.mqtt.base.UserProperties2;
import app.widget.PacketType;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import properties.UserProperties;
import state.ItemState;

/**
 * An MQTT PUBREC packet: the packet identifier of the QoS 2 publish it answers, its reason code, reason string and user properties.
 */
public class Item implements MqttPacket {

    private final int packetId;
    private final @NotNull ItemState state;
    private final @Nullable String reasonString;
    private final @NotNull UserProperties userProperties;

    public Item(final int packetId, final @NotNull ItemState state, final @Nullable String reasonString,
            final @NotNull UserProperties userProperties) {
        this.packetId = packetId;
        this.state = state;
        this.reasonString = reasonString;
        this.userProperties = userProperties;
    }

    @Override
    public @NotNull PacketType getPacketType() {
        // The type is fixed whatever the state, so a PUBREC carrying a failure reason code still
        // reports PUBREC.
        return PacketType.PUBREC;
    }

    public int packetId() {
        return packetId;
    }

    public int getPacketIdentifier() {
        return packetId;
    }

    public @NotNull ItemState state() {
        return state;
    }

    public @NotNull ItemState getReasonCode() {
        return state;
    }

    public @Nullable String reasonString() {
        return reasonString;
    }

    public @Nullable String getReasonString() {
        return reasonString;
    }

    public @NotNull UserProperties userProperties() {
        return userProperties;
    }

    public @NotNull UserProperties2 getProperties() {
        // Converts on every call from asList rather than storing a converted form, so later calls
        // reflect the list that userProperties returns at that time.
        return UserProperties2.of(userProperties.asList());
    }
}
