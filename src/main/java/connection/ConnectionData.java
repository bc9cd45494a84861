/*
 * Holds a will message together with an owning id: topic, QoS, payload, retain flag, delay and
 * expiry intervals, and the optional MQTT 5 properties. Every field except the id is final. The id
 * can be replaced through setClientId or setClusterNodeId, which write the same field. A second
 * set of getters with session-style names returns the will fields under other names, so both sets
 * always see the same values.
 */
package connection;

import app.mqtt.base.UserProperties2;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import format.PayloadFormatIndicator;
import qos.Qos;

/**
 * The will message a client sent with its CONNECT, kept with its session and replicated with it.
 */
public class ConnectionData {

    /**
     * The delay interval of a will that is published at once.
     */
    public static final long NO_DELAY = 0;

    /**
     * Not final because both setters overwrite it. It holds a client id or a cluster node id,
     * whichever was set last.
     */
    private @NotNull String clientId;
    private final @NotNull String topic;
    private final @NotNull Qos qos;
    /**
     * Kept as the caller's array; getPayload and getPassword hand out that same array.
     */
    private final byte @NotNull [] payload;
    private final boolean retain;
    /**
     * Seconds to wait before the will is published; NO_DELAY (0) means at once.
     */
    private final long delayInterval;
    private final long messageExpiryInterval;
    private final @Nullable String responseTopic;
    private final byte @Nullable [] correlationData;
    private final @Nullable String contentType;
    private final @Nullable PayloadFormatIndicator payloadFormatIndicator;
    private final @NotNull UserProperties2 properties;

    /**
     * Arguments are stored unchecked, so the annotations are the only guard against a null topic,
     * qos, payload or properties.
     */
    public ConnectionData(final @NotNull String clientId,
                          final @NotNull String topic,
                          final @NotNull Qos qos,
                          final byte @NotNull [] payload,
                          final boolean retain,
                          final long delayInterval,
                          final long messageExpiryInterval,
                          final @Nullable String responseTopic,
                          final byte @Nullable [] correlationData,
                          final @Nullable String contentType,
                          final @Nullable PayloadFormatIndicator payloadFormatIndicator,
                          final @NotNull UserProperties2 properties) {
        this.clientId = clientId;
        this.topic = topic;
        this.qos = qos;
        this.payload = payload;
        this.retain = retain;
        this.delayInterval = delayInterval;
        this.messageExpiryInterval = messageExpiryInterval;
        this.responseTopic = responseTopic;
        this.correlationData = correlationData;
        this.contentType = contentType;
        this.payloadFormatIndicator = payloadFormatIndicator;
        this.properties = properties;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public void setClientId(final @NotNull String clientId) {
        this.clientId = clientId;
    }

    /**
     * The id under which the session's node records the will: "NOT_SET" while the session travels
     * between nodes, then the holding node's id (see codec.KeyCodec).
     */
    public @NotNull String getClusterNodeId() {
        // Reads clientId. After setClientId("c1") this returns "c1", and after
        // setClusterNodeId("node-a") getClientId also returns "node-a".
        return clientId;
    }

    public void setClusterNodeId(final @NotNull String clusterNodeId) {
        // Overwrites the client id; there is no separate field for the node id.
        this.clientId = clusterNodeId;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public @NotNull Qos getQos() {
        return qos;
    }

    public byte @NotNull [] getPayload() {
        return payload;
    }

    public boolean isRetain() {
        return retain;
    }

    public long getDelayInterval() {
        return delayInterval;
    }

    public long getMessageExpiryInterval() {
        return messageExpiryInterval;
    }

    public @Nullable String getResponseTopic() {
        return responseTopic;
    }

    public byte @Nullable [] getCorrelationData() {
        return correlationData;
    }

    public @Nullable String getContentType() {
        return contentType;
    }

    public @Nullable PayloadFormatIndicator getPayloadFormatIndicator() {
        return payloadFormatIndicator;
    }

    public @NotNull UserProperties2 getProperties() {
        return properties;
    }

    /*
     * The names under which session/ClientInfo reads the will through.
     */

    public long getSessionExpiry() {
        // Returns the will delay interval, not a session expiry.
        return delayInterval;
    }

    public @NotNull String getUsername() {
        // Each alias from here on returns one will field. This one returns the topic, and the ones
        // after it return, in order, the content type, payload, QoS, retain flag, message expiry
        // interval, payload format indicator, response topic, correlation data and user
        // properties.
        return topic;
    }

    public @Nullable String getProtocolName() {
        return contentType;
    }

    public byte @NotNull [] getPassword() {
        return payload;
    }

    public @NotNull Qos getWill() {
        return qos;
    }

    public boolean hasWill() {
        // True when the will is retained; it does not test whether a will exists.
        return retain;
    }

    public long getMaximumPacketSize() {
        // Returns the message expiry interval, not a packet size.
        return messageExpiryInterval;
    }

    public @Nullable PayloadFormatIndicator getUserProperties() {
        return payloadFormatIndicator;
    }

    public @Nullable String getAuthMethod() {
        return responseTopic;
    }

    public byte @Nullable [] getAuthData() {
        return correlationData;
    }

    public @NotNull UserProperties2 getProtocolVersion() {
        return properties;
    }
}
