/*
 * Carries one restored queued message, built through its Builder. The Builder takes raw values
 * from the file, including the type as text and a flag telling whether the topic is Base64. build
 * resolves the type, checks the fields a PUBLISH needs, decodes the topic and passes type and
 * topic to the private constructor, which copies the remaining fields and finishes the list
 * builders. Response topic and content type are stored still encoded and are decoded on every call
 * of their getters, while the topic is stored already decoded.
 */
package com.hivemq.backup.imports.entity;

import com.hivemq.backup.format.QueuedMessageXML;
import config2.ConfigContext;
import format.PayloadFormatIndicator;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * A queued-message element of a client session or a shared subscription in a backup file: a
 * PUBLISH with its message, or a PUBREL with its packet id only. Content type and response topic
 * are Base64 encoded there, and so is the topic when topic-base64 is true.
 */
public class QueuedMessageFromXML {

    private final @NotNull String queueId;
    private final @NotNull String hivemqVersion;
    private final boolean shared;
    private final @NotNull QueuedMessageXML.QueuedMessageType type;
    private final @Nullable String topic;
    private final int qos;
    private final int packetId;
    private final long publishId;
    private final @Nullable String clusterId;
    private final @Nullable String responseTopic;
    private final @Nullable String contentType;
    private final byte @Nullable [] payload;
    private final byte @Nullable [] correlationData;
    private final boolean retained;
    private final boolean fromTelmeLin;
    private final boolean duplicateDelivery;
    private final long timestamp;
    private final long messageExpiryInterval;
    private final @Nullable PayloadFormatIndicator payloadFormatIndicator;
    private final @NotNull ImmutableList<UserPropertyFromXML> userProperties;
    private final @NotNull ImmutableIntArray subscriptionIdentifiers;

    /**
     * Type and topic arrive as separate arguments because build derives them from the builder's
     * raw type text and base64Topic flag. Every other field is copied from the builder.
     */
    private QueuedMessageFromXML(final @NotNull Builder builder,
                                 final @NotNull QueuedMessageXML.QueuedMessageType type,
                                 final @Nullable String topic) {
        this.queueId = builder.queueId;
        this.hivemqVersion = builder.hivemqVersion;
        this.shared = builder.shared;
        this.type = type;
        this.topic = topic;
        // A PUBREL may leave qos unset, and then it reads as 0. A PUBLISH always has a qos, since
        // build refuses a missing one for it.
        this.qos = builder.qos == null ? 0 : builder.qos;
        this.packetId = builder.packetId;
        this.publishId = builder.publishId;
        this.clusterId = builder.clusterId;
        this.responseTopic = builder.responseTopic;
        this.contentType = builder.contentType;
        this.payload = builder.payload;
        this.correlationData = builder.correlationData;
        this.retained = builder.retained;
        this.fromTelmeLin = builder.fromTelmeLin;
        this.duplicateDelivery = builder.duplicateDelivery;
        this.timestamp = builder.timestamp;
        this.messageExpiryInterval = builder.messageExpiryInterval;
        // The indicator stays an int in the builder and becomes an enum only here, through
        // PayloadFormatIndicator.fromCode; an unset indicator stays null.
        this.payloadFormatIndicator = builder.payloadFormatIndicator == null ? null
                : PayloadFormatIndicator.fromCode(builder.payloadFormatIndicator);
        // The list builders are finished here, so each built message gets the user properties and
        // subscription identifiers added up to this call, in the order they were added, with
        // duplicates kept.
        this.userProperties = builder.userProperties.build();
        this.subscriptionIdentifiers = builder.subscriptionIdentifiers.build();
    }

    public @NotNull String getQueueId() {
        return queueId;
    }

    public @NotNull String getHivemqVersion() {
        return hivemqVersion;
    }

    public boolean isShared() {
        return shared;
    }

    public @NotNull QueuedMessageXML.QueuedMessageType getType() {
        return type;
    }

    /**
     * Already decoded when topic-base64 was set, and null for a PUBREL.
     */
    public @Nullable String getTopic() {
        return topic;
    }

    public int getQos() {
        return qos;
    }

    public int getPacketId() {
        return packetId;
    }

    public long getPublishId() {
        return publishId;
    }

    public @Nullable String getClusterId() {
        return clusterId;
    }

    public @Nullable String getResponseTopicDecoded() {
        // Decoded from Base64 on each call. A null response topic gives null, and text that is not
        // valid Base64 makes the JDK decoder throw IllegalArgumentException.
        return Base64Text.text(responseTopic);
    }

    public @Nullable String getContentTypeDecoded() {
        // Uses the same decoding as the response topic, again on every call.
        return Base64Text.text(contentType);
    }

    public byte @Nullable [] getPayload() {
        return payload;
    }

    public byte @Nullable [] getCorrelationData() {
        return correlationData;
    }

    public boolean isRetained() {
        return retained;
    }

    public boolean isFromTelmeLin() {
        return fromTelmeLin;
    }

    public boolean isDuplicateDelivery() {
        return duplicateDelivery;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getMessageExpiryInterval() {
        return messageExpiryInterval;
    }

    public @Nullable PayloadFormatIndicator getPayloadFormatIndicator() {
        return payloadFormatIndicator;
    }

    public @NotNull ImmutableList<UserPropertyFromXML> getUserPropertyFromXMLList() {
        return userProperties;
    }

    public @NotNull ImmutableIntArray getSubscriptionIdentifiers() {
        return subscriptionIdentifiers;
    }

    public static class Builder {

        private final @NotNull ConfigContext context;
        private String queueId;
        private String hivemqVersion;
        private boolean shared;
        /**
         * Kept as the text from the file; build turns it into a QueuedMessageType.
         */
        private String type;
        /**
         * Only read in build, so it may be set before or after the topic.
         */
        private boolean base64Topic;
        private @Nullable String topic;
        /**
         * Boxed so that build can tell a missing qos on a PUBLISH from qos 0.
         */
        private @Nullable Integer qos;
        private int packetId;
        private long publishId;
        private @Nullable String clusterId;
        private @Nullable String responseTopic;
        private @Nullable String contentType;
        private byte @Nullable [] payload;
        private byte @Nullable [] correlationData;
        private boolean retained;
        private boolean fromTelmeLin;
        private boolean duplicateDelivery;
        /**
         * Defaults to the time this builder was made, in milliseconds since the epoch, when the
         * file gives no timestamp.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * Defaults to Long.MAX_VALUE when the file gives no expiry interval.
         */
        private long messageExpiryInterval = Long.MAX_VALUE;
        /**
         * Boxed so that an absent indicator stays null instead of being passed to fromCode as 0.
         */
        private @Nullable Integer payloadFormatIndicator;
        private final @NotNull ImmutableList.Builder<UserPropertyFromXML> userProperties = ImmutableList.builder();
        private final @NotNull ImmutableIntArray.Builder subscriptionIdentifiers = ImmutableIntArray.builder();

        public Builder(final @NotNull ConfigContext context) {
            this.context = context;
        }

        public @NotNull Builder queueId(final @NotNull String queueId) {
            this.queueId = queueId;
            return this;
        }

        public @NotNull Builder hivemqVersion(final @NotNull String hivemqVersion) {
            this.hivemqVersion = hivemqVersion;
            return this;
        }

        public @NotNull Builder shared(final boolean shared) {
            this.shared = shared;
            return this;
        }

        public @NotNull Builder type(final @NotNull String type) {
            this.type = type;
            return this;
        }

        public @NotNull Builder base64Topic(final boolean base64Topic) {
            this.base64Topic = base64Topic;
            return this;
        }

        public @NotNull Builder topic(final @NotNull String topic) {
            this.topic = topic;
            return this;
        }

        public @NotNull Builder qos(final int qos) {
            this.qos = qos;
            return this;
        }

        public @NotNull Builder packetId(final int packetId) {
            this.packetId = packetId;
            return this;
        }

        public @NotNull Builder publishId(final long publishId) {
            this.publishId = publishId;
            return this;
        }

        public @NotNull Builder clusterId(final @NotNull String clusterId) {
            this.clusterId = clusterId;
            return this;
        }

        public @NotNull Builder responseTopic(final @NotNull String responseTopic) {
            this.responseTopic = responseTopic;
            return this;
        }

        public @NotNull Builder contentType(final @NotNull String contentType) {
            this.contentType = contentType;
            return this;
        }

        public @NotNull Builder payload(final byte @NotNull [] payload) {
            this.payload = payload;
            return this;
        }

        public @NotNull Builder correlationData(final byte @NotNull [] correlationData) {
            this.correlationData = correlationData;
            return this;
        }

        public @NotNull Builder retained(final boolean retained) {
            this.retained = retained;
            return this;
        }

        public @NotNull Builder fromTelmeLin(final boolean fromTelmeLin) {
            this.fromTelmeLin = fromTelmeLin;
            return this;
        }

        public @NotNull Builder duplicateDelivery(final boolean duplicateDelivery) {
            this.duplicateDelivery = duplicateDelivery;
            return this;
        }

        public @NotNull Builder timestamp(final long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public @NotNull Builder messageExpiryInterval(final long messageExpiryInterval) {
            this.messageExpiryInterval = messageExpiryInterval;
            return this;
        }

        public @NotNull Builder payloadFormatIndicator(final int payloadFormatIndicator) {
            this.payloadFormatIndicator = payloadFormatIndicator;
            return this;
        }

        public @NotNull Builder userProperty(final @NotNull UserPropertyFromXML userProperty) {
            // Appends, so user properties keep the order in which the file lists them.
            this.userProperties.add(userProperty);
            return this;
        }

        public @NotNull Builder subscriptionIdentifier(final int subscriptionIdentifier) {
            // Appends, so repeated identifiers are kept as separate entries.
            this.subscriptionIdentifiers.add(subscriptionIdentifier);
            return this;
        }

        public @NotNull Builder exportedAt(final long exportedAt) {
            return this;
        }

        /**
         * @throws NullPointerException     when queue id or type is missing, or a PUBLISH lacks topic, qos or payload
         * @throws IllegalArgumentException when the type is unknown or the qos is out of range
         */
        public @NotNull QueuedMessageFromXML build() {
            // Checked before the type is looked up, so a message missing both values reports the
            // queue id first.
            Preconditions.checkNotNull(queueId, "queue id must be set");
            Preconditions.checkNotNull(type, "type must be set");
            // fromName matches the exact lowercase names. "publish" resolves to PUBLISH, while
            // "PUBLISH" gives null, and the check below then fails with the text in its message.
            final QueuedMessageXML.QueuedMessageType messageType = QueuedMessageXML.QueuedMessageType.fromName(type);
            Preconditions.checkArgument(messageType != null, "unknown queued message type '%s'", type);
            String decodedTopic = null;
            // A PUBREL skips these checks, so it needs no topic, qos or payload, and its topic
            // stays null even if one was set.
            if (messageType == QueuedMessageXML.QueuedMessageType.PUBLISH) {
                Preconditions.checkNotNull(topic, "topic must be set");
                Preconditions.checkNotNull(qos, "qos must be set");
                // The null check must come first, since this comparison unboxes qos. A qos of 3
                // fails here with an IllegalArgumentException.
                Preconditions.checkArgument(qos >= 0 && qos <= 2, "qos must be 0, 1 or 2");
                Preconditions.checkNotNull(payload, "message must be set");
                // With base64Topic set, the topic is decoded from Base64 as UTF-8 text; otherwise
                // it is used as it stood in the file.
                decodedTopic = base64Topic ? Base64Text.text(topic) : topic;
            }
            // The builder is not reset, so calling build again gives a further message with the
            // same values plus anything added in between.
            return new QueuedMessageFromXML(this, messageType, decodedTopic);
        }
    }
}
