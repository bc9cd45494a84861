/*
 * Holds one PUBCOMP's fields, all final and set only by the constructor, with getPacketType fixed
 * to PUBCOMP. Each field has two accessors, a short one and a get-prefixed one, and both return
 * the same value. The exception is the user properties, which getProperties hands out in
 * UserProperties2 form, built from the stored list.
 */
package pubcomp;

import app.mqtt.MqttPacket;
import app.mqtt.base.UserProperties2;
import app.widget.PacketType;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import properties.UserProperties;
import state.PubCompState;

/**
 * An MQTT PUBCOMP packet: the packet identifier of the QoS 2 flow it completes, its reason code, reason string and user properties.
 */
public class PubCompMessage implements MqttPacket {

    private final int packetId;
    private final @NotNull PubCompState state;
    private final @Nullable String reasonString;
    /**
     * Kept in UserProperties form, which is what userProperties() returns as is.
     */
    private final @NotNull UserProperties userProperties;

    public PubCompMessage(final int packetId, final @NotNull PubCompState state, final @Nullable String reasonString,
            final @NotNull UserProperties userProperties) {
        this.packetId = packetId;
        this.state = state;
        this.reasonString = reasonString;
        this.userProperties = userProperties;
    }

    @Override
    public @NotNull PacketType getPacketType() {
        return PacketType.PUBCOMP;
    }

    public int packetId() {
        return packetId;
    }

    public int getPacketIdentifier() {
        return packetId;
    }

    public @NotNull PubCompState state() {
        return state;
    }

    public @NotNull PubCompState getReasonCode() {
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
        // Converts on each call rather than storing the converted form, so this getter does extra
        // work that userProperties() does not.
        return UserProperties2.of(userProperties.asList());
    }
}
