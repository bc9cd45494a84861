/*
 * Carries an UNSUBSCRIBE's topic filters, packet identifier and user properties as fixed at
 * construction, and exposes them through getters with no further logic.
 */
package app.mqtt.unsubscribe;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.packets.unsubscribe.UnsubscribePacket;
import properties.UserPropertiesHolder;

/**
 * An UNSUBSCRIBE as the interceptors see it: the topic filters, the packet identifier and the
 * user properties.
 */
public class UnsubscribeMessage implements UnsubscribePacket {

    /**
     * Topic filters in the order received; per MQTT, the UNSUBACK answering this packet carries
     * one reason code per filter, at the same position.
     */
    private final @NotNull ImmutableList<String> topics;
    /**
     * Stored as given with no range check; MQTT packet identifiers are nonzero 16-bit values.
     */
    private final int packetIdentifier;
    private final @NotNull UserPropertiesHolder properties;

    public UnsubscribeMessage(
            final @NotNull ImmutableList<String> topics,
            final int packetIdentifier,
            final @NotNull UserPropertiesHolder properties) {
        this.topics = topics;
        this.packetIdentifier = packetIdentifier;
        this.properties = properties;
    }

    public @NotNull ImmutableList<String> getTopics() {
        return topics;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public @NotNull UserPropertiesHolder getProperties() {
        return properties;
    }
}
