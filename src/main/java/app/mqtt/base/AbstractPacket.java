package app.mqtt.base;

import app.mqtt.MqttPacket;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Base of the MQTT packets that carry a packet identifier and user properties.
 */
public abstract class AbstractPacket implements MqttPacket {

    private final @NotNull UserProperties2 properties;
    private int packetIdentifier;

    protected AbstractPacket(final @NotNull UserProperties2 properties) {
        this.properties = properties;
    }

    public @NotNull UserProperties2 getProperties() {
        return properties;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public void setPacketIdentifier(final int packetIdentifier) {
        this.packetIdentifier = packetIdentifier;
    }

    /**
     * A reason code of an acknowledgement packet, with its numeric value on the wire.
     */
    public interface ReasonCodeValue {

        int getValue();
    }

    /**
     * Base of the acknowledgement packets: a packet identifier, one reason code per request
     * entry, an optional reason string and user properties.
     *
     * @param <R> the reason code type
     */
    public abstract static class PacketBuilder<R extends ReasonCodeValue> extends AbstractPacket {

        private final @NotNull ImmutableList<R> reasonCodes;
        private final @Nullable String reasonString;

        protected PacketBuilder(
                final int packetIdentifier,
                final @NotNull ImmutableList<R> reasonCodes,
                final @Nullable String reasonString,
                final @NotNull UserProperties2 properties) {
            super(properties);
            this.reasonCodes = reasonCodes;
            this.reasonString = reasonString;
            setPacketIdentifier(packetIdentifier);
        }

        public @NotNull ImmutableList<R> getReasonCodes() {
            return reasonCodes;
        }

        public @Nullable String getReasonString() {
            return reasonString;
        }
    }
}
