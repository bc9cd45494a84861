/*
 * Models a SUBACK as an immutable packet. The constructor copies the caller's reason code list and
 * hands it, with the packet identifier, reason string and user properties, to the shared
 * packet-builder base. getPacketType tags the packet as SUBACK so generic packet code can dispatch
 * on it, and the nested enum gives each reason code its wire value.
 */
package suback;

import app.mqtt.MqttPacket;
import app.mqtt.base.AbstractPacket;
import app.mqtt.base.UserProperties2;
import app.widget.PacketType;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.List;

/**
 * An MQTT SUBACK packet: one reason code for each topic filter of the SUBSCRIBE it answers, in
 * the same order.
 */
public class SubAckMessage extends AbstractPacket.PacketBuilder<SubAckMessage.ReasonCode> implements MqttPacket {

    /**
     * The reason codes of a SUBACK; 0x80 and above are failures.
     */
    public enum ReasonCode implements AbstractPacket.ReasonCodeValue {
        /**
         * GRANTED_QOS_n carries n as its value, so a granted code's value equals the QoS level the
         * subscription was granted.
         */
        GRANTED_QOS_0(0x00),
        GRANTED_QOS_1(0x01),
        GRANTED_QOS_2(0x02),
        UNSPECIFIED_ERROR(0x80),
        IMPLEMENTATION_SPECIFIC_ERROR(0x83),
        NOT_AUTHORIZED(0x87),
        TOPIC_FILTER_INVALID(0x8F),
        PACKET_IDENTIFIER_IN_USE(0x91),
        QUOTA_EXCEEDED(0x97),
        SHARED_SUBSCRIPTIONS_NOT_SUPPORTED(0x9E),
        SUBSCRIPTION_IDENTIFIERS_NOT_SUPPORTED(0xA1),
        WILDCARD_SUBSCRIPTIONS_NOT_SUPPORTED(0xA2);

        private final int value;

        ReasonCode(final int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }

        /**
         * Returns the same value as getValue, for callers that ask by this name.
         */
        public int getCode() {
            return value;
        }
    }

    public SubAckMessage(final int packetIdentifier, final @NotNull List<ReasonCode> reasonCodes,
                         final @Nullable String reasonString, final @NotNull UserProperties2 properties) {
        // Copying here means later changes to the caller's list do not alter the packet; a null
        // element makes ImmutableList.copyOf throw a NullPointerException.
        super(packetIdentifier, ImmutableList.copyOf(reasonCodes), reasonString, properties);
    }

    @Override
    public @NotNull PacketType getPacketType() {
        return PacketType.SUBACK;
    }
}
