/*
 * Collects the fields of a PublishMessage in a mutable PacketBuilder and turns them into a message
 * with build, which only checks that topic and qos are set. The fields are package-private because
 * the PublishMessage constructor reads them straight off the builder. That constructor also fills
 * in what is left open: a null onward QoS becomes the QoS, and a missing unique id or publish id
 * is derived. fromPublish loads every field from an existing message so that single setters can
 * change it before build. Most short setters are aliases of with-prefixed ones, but a few set
 * fields under other names.
 */
package publish;

import app.mqtt.base.UserProperties2;
import app.userproperties.UserProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import format.PayloadFormatIndicator;
import origin.Origin;
import properties.UserProperties;
import qos.Qos;

/**
 * Builds {@link PublishMessage}s. The with-prefixed setters and the short ones set the same fields.
 */
public final class PublishMessageBuilder {

    /**
     * Only a holder for the nested builder; it has no instances.
     */
    private PublishMessageBuilder() {
    }

    /**
     * Can build more than once: each build makes a new message from the fields as they stand, but
     * arrays such as the payload are handed over by reference, so builds can share them.
     */
    public static class PacketBuilder {

        @Nullable String topic;
        @Nullable Qos qos;
        /**
         * Left null, it makes the built message's onward QoS equal its QoS.
         */
        @Nullable Qos onwardQos;
        boolean retain;
        @Nullable byte[] payload;
        long payloadId;
        /**
         * While publishId is 0, the constructor splits a unique id at its last "_pub_" into
         * cluster id and publish id, overriding clusterId. For example, "node1_pub_42" gives
         * "node1" and 42. Without "_pub_", clusterId is kept and a new publish id is drawn.
         */
        @Nullable String uniqueId;
        @Nullable String clusterId;
        /**
         * 0 means unset. With no unique id, the constructor draws the next id from the node's
         * sequence and forms the unique id as clusterId (empty when null), then "_pub_", then that
         * id.
         */
        long publishId;
        long sequenceNumber;
        @Nullable byte[] messageBytes;
        int packetIdentifier;
        boolean duplicateDelivery;
        /**
         * Taken when the builder is made, not at build, so a builder kept for a while stamps an
         * older time; the built message also counts its expiry from this value.
         */
        long timestamp = System.currentTimeMillis();
        /**
         * This default never expires, because isExpired returns false for it.
         */
        long messageExpiryInterval = PublishMessage.MESSAGE_EXPIRY_INTERVAL_NOT_SET;
        @Nullable PayloadFormatIndicator payloadFormatIndicator;
        @Nullable String contentType;
        @Nullable String responseTopic;
        @Nullable byte[] correlationData;
        /**
         * Non-null defaults, so a message built without these setters gets empty properties and no
         * subscription identifiers rather than null.
         */
        @NotNull UserProperties2 userProperties = UserProperties2.EMPTY;
        @NotNull ImmutableIntArray subscriptionIdentifiers = ImmutableIntArray.of();
        @Nullable Origin extras;

        public PacketBuilder() {
        }

        /**
         * Takes every field of the given message.
         */
        public @NotNull PacketBuilder fromPublish(final @NotNull PublishMessage publish) {
            // Fields are taken by reference, so arrays stay shared with the source. The copy's
            // expiry counts from the copied timestamp, because the constructor starts expiry at
            // the timestamp, and its interval is the source's current one.
            topic = publish.getTopic();
            qos = publish.getQos();
            onwardQos = publish.getOnwardQos();
            retain = publish.isRetain();
            payload = publish.getPayload();
            payloadId = publish.getPayloadId();
            // Copying both ids keeps the message's identity: with a non-zero publish id, the
            // constructor takes it as given and draws no new one.
            uniqueId = publish.getUniqueId();
            clusterId = publish.getClusterId();
            publishId = publish.getPublishId();
            sequenceNumber = publish.getSequenceNumber();
            // getMessageBytes turns null into an empty array, so a copy holds an empty array where
            // the source held null.
            messageBytes = publish.getMessageBytes();
            packetIdentifier = publish.getPacketIdentifier();
            duplicateDelivery = publish.isDuplicateDelivery();
            timestamp = publish.getTimestamp();
            messageExpiryInterval = publish.getMessageExpiryInterval();
            payloadFormatIndicator = publish.getPayloadFormatIndicator();
            contentType = publish.getContentType();
            responseTopic = publish.getResponseTopic();
            correlationData = publish.getCorrelationData();
            userProperties = publish.getUserProperties();
            subscriptionIdentifiers = publish.getSubscriptionIdentifiers();
            // extras() turns null into Origin.empty(), so the copy always has an origin set.
            extras = publish.extras();
            return this;
        }

        /**
         * Takes every field of a stored packet (a publish message in its stored form).
         */
        public @NotNull PacketBuilder fromPacket(final @NotNull PublishMessage packet) {
            return fromPublish(packet);
        }

        public @NotNull PacketBuilder withTopic(final @NotNull String topic) {
            this.topic = topic;
            return this;
        }

        public @NotNull PacketBuilder withQos(final @NotNull Qos qos) {
            this.qos = qos;
            return this;
        }

        public @NotNull PacketBuilder withQoS(final @NotNull Qos qos) {
            return withQos(qos);
        }

        public @NotNull PacketBuilder withOnwardQos(final @NotNull Qos onwardQos) {
            this.onwardQos = onwardQos;
            return this;
        }

        /**
         * Max QoS and onward QoS are one field; the last call of either wins.
         */
        public @NotNull PacketBuilder withMaxQos(final @NotNull Qos maxQos) {
            return withOnwardQos(maxQos);
        }

        public @NotNull PacketBuilder withRetain(final boolean retain) {
            this.retain = retain;
            return this;
        }

        public @NotNull PacketBuilder withRetained(final boolean retain) {
            return withRetain(retain);
        }

        public @NotNull PacketBuilder withPayload(final @Nullable byte[] payload) {
            this.payload = payload;
            return this;
        }

        public @NotNull PacketBuilder withPayloadId(final long payloadId) {
            this.payloadId = payloadId;
            return this;
        }

        public @NotNull PacketBuilder withUniqueId(final @Nullable String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public @NotNull PacketBuilder withClusterId(final @Nullable String clusterId) {
            this.clusterId = clusterId;
            return this;
        }

        public @NotNull PacketBuilder withPublishId(final long publishId) {
            this.publishId = publishId;
            return this;
        }

        public @NotNull PacketBuilder withSequenceNumber(final long sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
            return this;
        }

        public @NotNull PacketBuilder withMessageBytes(final @Nullable byte[] messageBytes) {
            this.messageBytes = messageBytes;
            return this;
        }

        public @NotNull PacketBuilder withPacketId(final int packetIdentifier) {
            this.packetIdentifier = packetIdentifier;
            return this;
        }

        public @NotNull PacketBuilder withDuplicateDelivery(final boolean duplicateDelivery) {
            this.duplicateDelivery = duplicateDelivery;
            return this;
        }

        public @NotNull PacketBuilder withTimestamp(final long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * In seconds: isExpired compares the milliseconds waited against this value times 1000.
         */
        public @NotNull PacketBuilder withMessageExpiryInterval(final long messageExpiryInterval) {
            this.messageExpiryInterval = messageExpiryInterval;
            return this;
        }

        public @NotNull PacketBuilder withPayloadFormatIndicator(final @Nullable PayloadFormatIndicator indicator) {
            this.payloadFormatIndicator = indicator;
            return this;
        }

        public @NotNull PacketBuilder withContentType(final @Nullable String contentType) {
            this.contentType = contentType;
            return this;
        }

        public @NotNull PacketBuilder withResponseTopic(final @Nullable String responseTopic) {
            this.responseTopic = responseTopic;
            return this;
        }

        public @NotNull PacketBuilder withCorrelationData(final @Nullable byte[] correlationData) {
            this.correlationData = correlationData;
            return this;
        }

        public @NotNull PacketBuilder withUserProperties(final @NotNull UserProperties2 userProperties) {
            this.userProperties = userProperties;
            return this;
        }

        /**
         * Wraps the list with UserProperties2.of, replacing any properties set before.
         */
        public @NotNull PacketBuilder withUserProperties(final @NotNull ImmutableList<UserProperty> userProperties) {
            this.userProperties = UserProperties2.of(userProperties);
            return this;
        }

        public @NotNull PacketBuilder withSubscriptionIdentifiers(final @Nullable ImmutableIntArray identifiers) {
            // Null resets the identifiers to empty, dropping any set before.
            this.subscriptionIdentifiers = identifiers == null ? ImmutableIntArray.of() : identifiers;
            return this;
        }

        // Short setters used by the packet codecs and the forwarding handlers.

        public @NotNull PacketBuilder topic(final @NotNull String topic) {
            return withTopic(topic);
        }

        public @NotNull PacketBuilder expiry(final long expiry) {
            return withMessageExpiryInterval(expiry);
        }

        public @NotNull PacketBuilder contentType(final @Nullable String contentType) {
            return withContentType(contentType);
        }

        public @NotNull PacketBuilder qos(final @NotNull Qos qos) {
            return withQos(qos);
        }

        public @NotNull PacketBuilder maxQos(final @NotNull Qos maxQos) {
            return withOnwardQos(maxQos);
        }

        public @NotNull PacketBuilder onwardQos(final @NotNull Qos onwardQos) {
            return withOnwardQos(onwardQos);
        }

        public @NotNull PacketBuilder correlationData(final @Nullable byte[] correlationData) {
            return withCorrelationData(correlationData);
        }

        public @NotNull PacketBuilder retain(final boolean retain) {
            return withRetain(retain);
        }

        public @NotNull PacketBuilder packetId(final int packetId) {
            return withPacketId(packetId);
        }

        public @NotNull PacketBuilder packetIdentifier(final int packetId) {
            return withPacketId(packetId);
        }

        public @NotNull PacketBuilder duplicate(final boolean duplicate) {
            return withDuplicateDelivery(duplicate);
        }

        /** The publish id the packet codecs carry. */
        public @NotNull PacketBuilder subscriptionId(final long subscriptionId) {
            // Sets the publish id, not the subscription identifiers; 0 leaves the publish id to be
            // derived at build.
            return withPublishId(subscriptionId);
        }

        public @NotNull PacketBuilder subscriptionIdentifiers(final @Nullable ImmutableIntArray identifiers) {
            return withSubscriptionIdentifiers(identifiers);
        }

        public @NotNull PacketBuilder payloadFormat(final @Nullable PayloadFormatIndicator indicator) {
            return withPayloadFormatIndicator(indicator);
        }

        public @NotNull PacketBuilder responseTopic(final @Nullable String responseTopic) {
            return withResponseTopic(responseTopic);
        }

        /** The cluster id the packet codecs carry. */
        public @NotNull PacketBuilder correlationLabel(final @Nullable String correlationLabel) {
            // Sets the cluster id, which becomes the prefix of a derived unique id.
            return withClusterId(correlationLabel);
        }

        public @NotNull PacketBuilder payloadBytes(final @Nullable byte[] payload) {
            return withPayload(payload);
        }

        public @NotNull PacketBuilder userProperties(final @NotNull UserProperties userProperties) {
            // Copies the UserProperties list and wraps it as UserProperties2, replacing earlier
            // properties.
            this.userProperties = UserProperties2.of(ImmutableList.copyOf(userProperties.getProperties()));
            return this;
        }

        public @NotNull PacketBuilder intArray(final @Nullable ImmutableIntArray identifiers) {
            // Unlike withSubscriptionIdentifiers, null or an empty array leaves the current
            // identifiers in place. For example, intArray(of(1, 2)) followed by intArray(null)
            // still holds 1 and 2.
            if (identifiers != null && !identifiers.isEmpty()) {
                subscriptionIdentifiers = identifiers;
            }
            return this;
        }

        public @NotNull PacketBuilder timestamp(final long timestamp) {
            return withTimestamp(timestamp);
        }

        public @NotNull PacketBuilder origin(final @Nullable Origin origin) {
            // Null is allowed; the built message's extras() then returns Origin.empty().
            this.extras = origin;
            return this;
        }

        public @NotNull PublishMessage build() {
            // Only topic and qos are checked; a missing one throws NullPointerException with the
            // given message, and every other field may keep its default.
            Preconditions.checkNotNull(topic, "topic must be set");
            Preconditions.checkNotNull(qos, "qos must be set");
            return new PublishMessage(this);
        }
    }
}
