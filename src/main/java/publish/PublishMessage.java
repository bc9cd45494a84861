package publish;

import app.mqtt.MqttPacket;
import app.mqtt.base.UserProperties2;
import app.widget.PacketType;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import format.PayloadFormatIndicator;
import message.Message2;
import origin.Origin;
import properties.UserProperties;
import properties.UserPropertiesHolder;
import qos.Qos;

import java.security.SecureRandom;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An MQTT PUBLISH as the broker routes, queues and stores it. Built with
 * {@link PublishMessageBuilder.PacketBuilder}; the packet id, duplicate flag, payload and remaining
 * expiry change while the message is queued and delivered.
 */
public class PublishMessage implements MqttPacket, Message2 {

    /** Expiry value of a message that never expires. */
    public static final long MESSAGE_EXPIRY_INTERVAL_NOT_SET = Long.MAX_VALUE;
    /** Fixed overhead added to the variable-sized parts by {@link #getEstimatedSize()}. */
    private static final int FIXED_SIZE = 96;
    /**
     * The node's publish ids, for the publishes built without one: a sequence in the positive int range (a backup
     * reads them as int) from a random start, so that it meets another node's or the node's earlier run's only by chance.
     */
    private static final @NotNull AtomicInteger PUBLISH_IDS = new AtomicInteger(new SecureRandom().nextInt(Integer.MAX_VALUE));

    private final @NotNull String topic;
    private final @NotNull Qos qos;
    private final @NotNull Qos onwardQos;
    private final boolean retain;
    private @Nullable byte[] payload;
    private final long payloadId;
    private final @Nullable String uniqueId;
    private final @Nullable String clusterId;
    private final long publishId;
    private final long sequenceNumber;
    private final @Nullable byte[] messageBytes;
    private int packetIdentifier;
    private boolean duplicateDelivery;
    private final long timestamp;
    private long messageExpiryInterval;
    private long expiryFrom;
    private final @Nullable PayloadFormatIndicator payloadFormatIndicator;
    private final @Nullable String contentType;
    private final @Nullable String responseTopic;
    private final @Nullable byte[] correlationData;
    private final @NotNull UserProperties2 userProperties;
    private final @NotNull ImmutableIntArray subscriptionIdentifiers;
    private final @Nullable Origin extras;
    private volatile boolean deliveryPending;

    PublishMessage(final @NotNull PublishMessageBuilder.PacketBuilder builder) {
        this.topic = builder.topic;
        this.qos = builder.qos;
        this.onwardQos = builder.onwardQos != null ? builder.onwardQos : builder.qos;
        this.retain = builder.retain;
        this.payload = builder.payload;
        this.payloadId = builder.payloadId;
        // a unique id decoded without its parts (StoredPublishSerializer) names them: "<cluster id>_pub_<publish id>",
        // so the copies sent on with cluster id and publish id (MessagePacketSerializer) get the same unique id
        final int publishIdAt = builder.uniqueId != null && builder.publishId == 0 ? builder.uniqueId.lastIndexOf("_pub_") : -1;
        this.clusterId = publishIdAt < 0 ? builder.clusterId : builder.uniqueId.substring(0, publishIdAt);
        this.publishId = builder.publishId != 0 ? builder.publishId
                : publishIdAt < 0 ? PUBLISH_IDS.updateAndGet(id -> id == Integer.MAX_VALUE ? 1 : id + 1)
                : Long.parseLong(builder.uniqueId.substring(publishIdAt + "_pub_".length()));
        this.uniqueId = builder.uniqueId != null ? builder.uniqueId
                : Objects.requireNonNullElse(builder.clusterId, "") + "_pub_" + publishId;
        this.sequenceNumber = builder.sequenceNumber;
        this.messageBytes = builder.messageBytes;
        this.packetIdentifier = builder.packetIdentifier;
        this.duplicateDelivery = builder.duplicateDelivery;
        this.timestamp = builder.timestamp;
        this.messageExpiryInterval = builder.messageExpiryInterval;
        this.expiryFrom = builder.timestamp;
        this.payloadFormatIndicator = builder.payloadFormatIndicator;
        this.contentType = builder.contentType;
        this.responseTopic = builder.responseTopic;
        this.correlationData = builder.correlationData;
        this.userProperties = builder.userProperties;
        this.subscriptionIdentifiers = builder.subscriptionIdentifiers;
        this.extras = builder.extras;
    }

    /**
     * A copy of another message, for example to hand out a queued message with its own packet id
     * and duplicate flag.
     */
    public PublishMessage(final @NotNull PublishMessage other) {
        this(new PublishMessageBuilder.PacketBuilder().fromPublish(other));
    }

    @Override
    public @NotNull PacketType getPacketType() {
        return PacketType.PUBLISH;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public @NotNull Qos getQos() {
        return qos;
    }

    public @NotNull Qos getQoS() {
        return qos;
    }

    public @NotNull Qos getOnwardQos() {
        return onwardQos;
    }

    public boolean isRetain() {
        return retain;
    }

    public boolean isRetained() {
        return retain;
    }

    public @Nullable byte[] getPayload() {
        return payload;
    }

    public @Nullable byte[] getRawPayload() {
        return payload;
    }

    public void setPayload(final @Nullable byte[] payload) {
        this.payload = payload;
    }

    public int getPayloadSize() {
        return payload == null ? 0 : payload.length;
    }

    public long getPayloadId() {
        return payloadId;
    }

    public @Nullable String getUniqueId() {
        return uniqueId;
    }

    public @Nullable String getMessageId() {
        return uniqueId;
    }

    public @Nullable String getClusterId() {
        return clusterId;
    }

    public long getPublishId() {
        return publishId;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public @NotNull byte[] getMessageBytes() {
        return messageBytes == null ? new byte[0] : messageBytes;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public int getPacketId() {
        return packetIdentifier;
    }

    public void setPacketIdentifier(final int packetIdentifier) {
        this.packetIdentifier = packetIdentifier;
    }

    public boolean isDuplicateDelivery() {
        return duplicateDelivery;
    }

    public boolean isDuplicate() {
        return duplicateDelivery;
    }

    public void setDuplicateDelivery(final boolean duplicateDelivery) {
        this.duplicateDelivery = duplicateDelivery;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getMessageExpiryInterval() {
        return messageExpiryInterval;
    }

    public long getExpiryInterval() {
        return messageExpiryInterval;
    }

    /**
     * Sets the expiry that is left (in seconds), for a message that is handed on after waiting.
     */
    public void setRemainingExpiry(final long remainingExpiry) {
        this.messageExpiryInterval = remainingExpiry;
        this.expiryFrom = System.currentTimeMillis();
    }

    /**
     * True when an expiry is set and more time than it has passed since the timestamp, or since the remaining
     * expiry was last set.
     */
    public boolean isExpired() {
        if (messageExpiryInterval == MESSAGE_EXPIRY_INTERVAL_NOT_SET) {
            return false;
        }
        final long waited = System.currentTimeMillis() - expiryFrom;
        return waited > messageExpiryInterval * 1000L;
    }

    public @Nullable PayloadFormatIndicator getPayloadFormatIndicator() {
        return payloadFormatIndicator;
    }

    public @Nullable String getContentType() {
        return contentType;
    }

    public @Nullable String getResponseTopic() {
        return responseTopic;
    }

    public @Nullable byte[] getCorrelationData() {
        return correlationData;
    }

    public @NotNull UserProperties2 getUserProperties() {
        return userProperties;
    }

    public @NotNull UserPropertiesHolder getProperties() {
        return UserPropertiesHolder.of(userProperties.asList());
    }

    public @NotNull ImmutableIntArray getSubscriptionIdentifiers() {
        return subscriptionIdentifiers;
    }

    public int getSubscriptionIdentifierCount() {
        return subscriptionIdentifiers.length();
    }

    public boolean isDeliveryPending() {
        return deliveryPending;
    }

    public void setDeliveryPending(final boolean deliveryPending) {
        this.deliveryPending = deliveryPending;
    }

    /**
     * Rough number of bytes this message takes in memory, for the queue limits.
     */
    public int getEstimatedSize() {
        long size = FIXED_SIZE + topic.length() * 2L;
        size += payload == null ? 0 : payload.length;
        size += correlationData == null ? 0 : correlationData.length;
        size += contentType == null ? 0 : contentType.length() * 2L;
        size += responseTopic == null ? 0 : responseTopic.length() * 2L;
        size += messageBytes == null ? 0 : messageBytes.length;
        for (final var property : userProperties.asList()) {
            size += (property.getName().length() + property.getValue().length()) * 2L;
        }
        size += subscriptionIdentifiers.length() * 4L;
        return (int) Math.min(Integer.MAX_VALUE, size);
    }

    public int getSize() {
        return getEstimatedSize();
    }

    // Short accessors used by the packet codecs.

    public @NotNull String topic() {
        return topic;
    }

    public long expiry() {
        return messageExpiryInterval;
    }

    public @Nullable String contentType() {
        return contentType;
    }

    public @NotNull Qos qos() {
        return qos;
    }

    public @Nullable byte[] correlationData() {
        return correlationData;
    }

    public boolean retain() {
        return retain;
    }

    public int packetId() {
        return packetIdentifier;
    }

    public boolean duplicate() {
        return duplicateDelivery;
    }

    /** The publish id: with the cluster id it makes the unique id a queued copy is known by. */
    public long subscriptionId() {
        return publishId;
    }

    public @Nullable PayloadFormatIndicator payloadFormat() {
        return payloadFormatIndicator;
    }

    public @Nullable String responseTopic() {
        return responseTopic;
    }

    public @Nullable String correlationLabel() {
        return clusterId;
    }

    public @Nullable byte[] payload() {
        return payload;
    }

    public @NotNull UserProperties userProperties() {
        return UserProperties.of(userProperties.asList());
    }

    public @NotNull ImmutableIntArray intArray() {
        return subscriptionIdentifiers;
    }

    public long timestamp() {
        return timestamp;
    }

    public @NotNull Origin extras() {
        return extras == null ? Origin.empty() : extras;
    }

    @Override
    public @NotNull String toString() {
        return "PublishMessage{topic=" + topic + ", qos=" + qos + ", retain=" + retain
                + ", packetIdentifier=" + packetIdentifier + ", uniqueId=" + uniqueId + "}";
    }
}
