/*
 * Immutable retained message value that several producers fill and several consumers read. The
 * constructors differ only in source: a full field list, a stored entry (or none, giving an empty
 * placeholder), the retained message codec, and the connection record serializer, the last two
 * delegating to the full one. Accessors come in two sets, getter-style ones and short ones shaped
 * for the codec, which turn nulls into sentinel values on the way out: the "NOT_SET" content type,
 * an empty payload array and the not-set expiry constant. isExpired combines the timestamp with
 * the expiry interval.
 */
package retained2;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import format.PayloadFormatIndicator;

import message.Message2;

import message.RetainedMessage;

import origin.Origin;

import properties.UserProperties;

import publish.PublishMessage;

import qos.Qos;

import app.mqtt.base.UserProperties2;

import retaineddata.ZalsaFen;

public class TelmeLin implements Message2, RetainedMessage {

    private final @NotNull String topic;
    private final @NotNull Qos qos;
    /**
     * May be null; getPayloadBytes and payload() return an empty array in that case.
     */
    private final @Nullable byte[] payload;
    private final long timestamp;

    private final @Nullable String contentType;
    private final @Nullable String responseTopic;

    private final @Nullable byte[] correlationData;

    private final @NotNull UserProperties2 userProperties;
    /**
     * Holds the payload format indicator; getPublisherId, getPayloadFormatIndicator and
     * payloadFormat all return this one field.
     */
    private final @Nullable PayloadFormatIndicator publisherId;
    /**
     * In seconds; null and PublishMessage.MESSAGE_EXPIRY_INTERVAL_NOT_SET both mean no expiry in
     * isExpired.
     */
    private final @Nullable Long messageExpiryInterval;
    /**
     * The codec and serializer constructors always pass false; the stored-entry constructor sets
     * it from whether an entry was given.
     */
    private final boolean empty;

    public TelmeLin(
            @NotNull String topic,
            @NotNull Qos qos,
            @Nullable byte[] payload,
            long timestamp,
            @Nullable String contentType,
            @Nullable String responseTopic,
            @Nullable byte[] correlationData,
            @NotNull UserProperties2 userProperties,
            @Nullable PayloadFormatIndicator publisherId,
            @Nullable Long messageExpiryInterval,
            boolean empty) {
        this.topic = topic;
        this.qos = qos;
        this.payload = payload;
        this.timestamp = timestamp;
        this.contentType = contentType;
        this.responseTopic = responseTopic;
        this.correlationData = correlationData;
        this.userProperties = userProperties;
        this.publisherId = publisherId;
        this.messageExpiryInterval = messageExpiryInterval;
        this.empty = empty;
    }

    /**
     * Built from a stored entry. When telmeLin is null, the result is an empty placeholder
     * instead.
     */
    public TelmeLin(@NotNull final String topic, @Nullable ZalsaFen telmeLin, @Nullable Long messageExpiryInterval) {
        this.topic = topic;
        // Kept even for the empty placeholder, so an expiry passed here still counts in isExpired.
        this.messageExpiryInterval = messageExpiryInterval;
        if (telmeLin == null) {
            // An empty message always has QoS 0, UserProperties2.EMPTY, null for every other
            // optional field, and timestamp -1.
            this.qos = Qos.AT_MOST_ONCE;
            this.payload = null;
            this.userProperties = UserProperties2.EMPTY;
            this.contentType = null;
            this.responseTopic = null;
            this.correlationData = null;
            this.publisherId = null;
            this.timestamp = -1L;
            this.empty = true;
        } else {
            this.qos = telmeLin.getQos();
            this.payload = telmeLin.getPayload();
            this.timestamp = telmeLin.getTimestamp();
            this.userProperties = telmeLin.getUserProperties();
            this.contentType = telmeLin.getContentType();
            this.responseTopic = telmeLin.getResponseTopic();
            this.correlationData = telmeLin.getCorrelationData();
            this.publisherId = telmeLin.getPublisherId();
            this.empty = false;
        }
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public @NotNull Qos getQos() {
        return qos;
    }

    public @Nullable byte[] getPayload() {
        return payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public @NotNull UserProperties2 getUserProperties() {
        return userProperties;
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

    public @Nullable PayloadFormatIndicator getPublisherId() {
        return publisherId;
    }

    public @Nullable Long getMessageExpiryInterval() {
        return messageExpiryInterval;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * True when an expiry is set and more time than it has passed since the timestamp.
     */
    public boolean isExpired() {
        if (messageExpiryInterval == null || messageExpiryInterval == PublishMessage.MESSAGE_EXPIRY_INTERVAL_NOT_SET) {
            return false;
        }
        // Timestamp is in milliseconds, the interval in seconds. Example: timestamp 10000,
        // interval 5, now 16000 gives 6000 > 5000, so expired; a difference of exactly 5000 is
        // not. An empty placeholder has timestamp -1, so with any set interval its age is the
        // whole current epoch time and it reads as expired.
        return System.currentTimeMillis() - timestamp > messageExpiryInterval * 1000L;
    }


    /**
     * Built by the retained message codec, which stores no timestamp: the time of reading is taken.
     * A content type of "NOT_SET" stands for none.
     */
    public TelmeLin(
            @Nullable byte[] payload,
            @NotNull Qos qos,
            @NotNull String messageText,
            long expiryInterval,
            @NotNull UserProperties userProperties,
            @Nullable String responseTopic,
            @NotNull String topic,
            @Nullable byte[] correlationData,
            @Nullable PayloadFormatIndicator payloadFormatIndicator,
            @NotNull Origin extras) {
        // The codec's "NOT_SET" becomes null here and messageText() turns null back into
        // "NOT_SET", so a content type survives the round trip; a real content type spelled
        // "NOT_SET" comes back as null. The extras argument is not stored.
        this(topic, qos, payload, System.currentTimeMillis(), "NOT_SET".equals(messageText) ? null : messageText,
                responseTopic, correlationData, UserProperties2.of(userProperties.getProperties()),
                payloadFormatIndicator, expiryInterval, false);
    }

    /**
     * Built by the connection record serializer, which writes the payload twice (non-null and
     * nullable form) and no expiry.
     */
    public TelmeLin(
            @NotNull byte[] payloadBytes,
            @NotNull Qos qos,
            @NotNull String topic,
            long timestamp,
            @NotNull UserProperties2 userProperties,
            @Nullable String contentType,
            @Nullable String responseTopic,
            @Nullable byte[] payload,
            @Nullable PayloadFormatIndicator payloadFormatIndicator,
            @NotNull Origin origin) {
        // The nullable payload wins when present, otherwise payloadBytes is used; this source
        // carries no correlation data or expiry, so both become null, and origin is not stored.
        this(topic, qos, payload != null ? payload : payloadBytes, timestamp, contentType, responseTopic, null,
                userProperties, payloadFormatIndicator, null, false);
    }

    public @Nullable PayloadFormatIndicator getPayloadFormatIndicator() {
        return publisherId;
    }

    public @NotNull byte[] getPayloadBytes() {
        // A new empty array is returned on each call when there is no payload, so callers never
        // see null.
        return payload == null ? new byte[0] : payload;
    }

    // Short accessors used by the retained message codec.

    public @NotNull Qos qos() {
        return qos;
    }

    public @NotNull byte[] payload() {
        return getPayloadBytes();
    }

    public long expiry() {
        // Maps a missing expiry to the not-set constant, which isExpired also treats as no expiry,
        // so a value written by the codec and read back keeps its meaning.
        return messageExpiryInterval == null ? PublishMessage.MESSAGE_EXPIRY_INTERVAL_NOT_SET : messageExpiryInterval;
    }

    public @Nullable PayloadFormatIndicator payloadFormat() {
        return publisherId;
    }

    public @NotNull String topic() {
        return topic;
    }

    public @Nullable String responseTopic() {
        return responseTopic;
    }

    public @Nullable byte[] correlationData() {
        return correlationData;
    }

    public @NotNull UserProperties userProperties() {
        // Builds a new UserProperties from the stored list on every call.
        return UserProperties.of(userProperties.asList());
    }

    public @NotNull Origin extras() {
        // Always an empty map, since the extras given to the codec constructor are not kept.
        return Origin.of(java.util.Map.of());
    }

    public @NotNull String messageText() {
        // Inverse of the "NOT_SET" mapping in the codec constructor.
        return contentType == null ? "NOT_SET" : contentType;
    }

}
