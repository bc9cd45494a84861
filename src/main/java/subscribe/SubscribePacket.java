/*
 * Holds one SUBSCRIBE packet as plain fields that the constructor sets once and that are never
 * changed; getPacketType reports SUBSCRIBE so the packet can travel through code that only knows
 * MqttPacket.
 */
package subscribe;

import app.client.Subscription;
import app.mqtt.MqttPacket;
import app.mqtt.base.UserProperties2;
import app.widget.PacketType;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * An MQTT SUBSCRIBE: its subscriptions, packet identifier, subscription identifier and user
 * properties.
 */
public class SubscribePacket implements MqttPacket {

    private final @NotNull ImmutableList<Subscription> subscriptions;
    /**
     * The answering SUBACK echoes this identifier so the client can match the two packets.
     */
    private final int packetIdentifier;
    /**
     * A single int for the whole packet, so every subscription in it shares one subscription
     * identifier.
     */
    private final int subscriptionIdentifier;
    private final @NotNull UserProperties2 properties;

    /**
     * The list is stored as given, not copied; being an ImmutableList already keeps it from
     * changing.
     */
    public SubscribePacket(
            final @NotNull ImmutableList<Subscription> subscriptions,
            final int packetIdentifier,
            final int subscriptionIdentifier,
            final @NotNull UserProperties2 properties) {
        this.subscriptions = subscriptions;
        this.packetIdentifier = packetIdentifier;
        this.subscriptionIdentifier = subscriptionIdentifier;
        this.properties = properties;
    }

    public @NotNull ImmutableList<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public int getSubscriptionIdentifier() {
        return subscriptionIdentifier;
    }

    public @NotNull UserProperties2 getProperties() {
        return properties;
    }

    @Override
    public @NotNull PacketType getPacketType() {
        return PacketType.SUBSCRIBE;
    }
}
