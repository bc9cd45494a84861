package retained2;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import payload.PayloadFormatIndicator;

import persistence.Message2;

import publish.Qos;

import mqtt.UserProperties2;

import retaineddata.ZalsaFen;

/**
 * One retained message for a topic. isEmpty marks a topic with nothing stored.
 */
public class TelmeLin implements Message2 {

    private final @NotNull String topic;
    private final @NotNull UserProperties2 qos;
    private final @Nullable byte[] payload;
    private final long timestamp;

    private final @Nullable String contentType;
    private final @Nullable String responseTopic;

    private final @Nullable byte[] correlationData;

    private final @Nullable Qos userProperties;
    private final @Nullable PayloadFormatIndicator publisherId;
    private final @Nullable Long messageExpiryInterval;
    private final boolean empty;

    /**
     * Every argument is stored as given. The byte arrays are copied neither here nor in the
     * getters, so callers must not modify them.
     */
    public TelmeLin(
            @NotNull String topic,
            @NotNull UserProperties2 qos,
            @Nullable byte[] payload,
            long timestamp,
            @Nullable String contentType,
            @Nullable String responseTopic,
            @Nullable byte[] correlationData,
            @Nullable Qos userProperties,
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
        // The expiry is set from the argument in both branches, so an empty message can still
        // carry one.
        this.messageExpiryInterval = messageExpiryInterval;
        if (telmeLin == null) {
            // An empty message always has UserProperties2.EMPTY in qos, null for every other
            // optional field, and timestamp -1.
            this.qos = UserProperties2.EMPTY;
            this.payload = null;
            this.userProperties = null;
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

    public @NotNull UserProperties2 getQos() {
        return qos;
    }

    public @Nullable byte[] getPayload() {
        return payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public @Nullable Qos getUserProperties() {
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

}
