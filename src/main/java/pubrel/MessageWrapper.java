/*
 * Holds one queued PUBREL. The packet id, state, reason string and user properties are fixed at
 * construction, while the expiry interval and timestamp stay mutable through setters. Most values
 * can be read under several names, and some under several setter names too; each alias reads or
 * writes the same field. The packet type reported is always PUBREL.
 */
package pubrel;

import app.mqtt.MqttPacket;
import app.mqtt.base.UserProperties2;
import app.widget.PacketType;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import message.Message2;
import properties.UserProperties;
import state.PublishState;

import java.util.List;

/**
 * An MQTT PUBREL packet as it waits in a client's queue. Besides the packet's fields it keeps the
 * expiry of the QoS 2 publish it releases: the message expiry interval in seconds and the
 * timestamp (ms) the expiry counts from; either may be absent (null).
 */
public class MessageWrapper implements MqttPacket, Message2 {

    private final int packetId;
    private final @NotNull PublishState state;
    private final @Nullable String reasonString;
    private final @NotNull UserProperties2 userProperties;
    /**
     * Both expiry fields are volatile, so a value set by one thread is seen by others. The
     * four-argument constructor leaves both null.
     */
    private volatile @Nullable Long expiryInterval;
    private volatile @Nullable Long timestamp;

    public MessageWrapper(final int packetId, final @NotNull PublishState state, final @Nullable String reasonString,
                          final @NotNull UserProperties2 userProperties) {
        this.packetId = packetId;
        this.state = state;
        this.reasonString = reasonString;
        this.userProperties = userProperties;
    }

    /**
     * @param timestamp      the timestamp (ms) the expiry counts from, or null
     * @param expiryInterval the message expiry interval in seconds, or null
     */
    public MessageWrapper(final int packetId, final @NotNull PublishState state, final @Nullable String reasonString,
                          final @NotNull UserProperties userProperties, final @Nullable Long timestamp,
                          final @Nullable Long expiryInterval) {
        // The UserProperties are converted to UserProperties2 through their list, so both
        // constructors store the same type.
        this(packetId, state, reasonString, UserProperties2.of(userProperties.asList()));
        // The parameter order puts timestamp before expiryInterval; since both are Long, swapping
        // them at a call site still compiles.
        this.timestamp = timestamp;
        this.expiryInterval = expiryInterval;
    }

    /**
     * The queued messages as one immutable list.
     */
    public static @NotNull ImmutableList<Message2> wrap(final @NotNull List<? extends Message2> messages) {
        // ImmutableList.copyOf copies the list and throws NullPointerException on any null
        // element.
        return ImmutableList.copyOf(messages);
    }

    @Override
    public @NotNull PacketType getPacketType() {
        return PacketType.PUBREL;
    }

    /**
     * packetId(), getPacketId() and getPacketIdentifier() all return the same packet id.
     */
    public int packetId() {
        return packetId;
    }

    public int getPacketId() {
        return packetId;
    }

    public int getPacketIdentifier() {
        return packetId;
    }

    /**
     * state(), getPublishState() and getReasonCode() all return the PublishState given at
     * construction.
     */
    public @NotNull PublishState state() {
        return state;
    }

    public @NotNull PublishState getPublishState() {
        return state;
    }

    public @NotNull PublishState getReasonCode() {
        return state;
    }

    /**
     * reasonString(), getReasonString() and getRequestResponseTopic() all return the reason
     * string, which may be null.
     */
    public @Nullable String reasonString() {
        return reasonString;
    }

    public @Nullable String getReasonString() {
        return reasonString;
    }

    public @Nullable String getRequestResponseTopic() {
        return reasonString;
    }

    public @NotNull UserProperties2 userProperties() {
        return userProperties;
    }

    public @NotNull UserProperties2 getUserProperties() {
        return userProperties;
    }

    public @NotNull UserProperties2 getProperties() {
        return userProperties;
    }

    /**
     * expiryInterval(), getExpiryInterval(), getMessageExpiryInterval() and getPrimaryValue() all
     * read the interval in seconds; setExpiryInterval and setPrimaryValue both write it.
     */
    public @Nullable Long expiryInterval() {
        return expiryInterval;
    }

    public @Nullable Long getExpiryInterval() {
        return expiryInterval;
    }

    public @Nullable Long getMessageExpiryInterval() {
        return expiryInterval;
    }

    public @Nullable Long getPrimaryValue() {
        return expiryInterval;
    }

    public void setExpiryInterval(final @Nullable Long expiryInterval) {
        this.expiryInterval = expiryInterval;
    }

    public void setPrimaryValue(final @Nullable Long expiryInterval) {
        this.expiryInterval = expiryInterval;
    }

    /**
     * messageExpiry(), getTimestamp() and getSecondaryValue() all read the timestamp, not the
     * interval; setTimestamp and setSecondaryValue both write it.
     */
    public @Nullable Long messageExpiry() {
        return timestamp;
    }

    public @Nullable Long getTimestamp() {
        return timestamp;
    }

    public @Nullable Long getSecondaryValue() {
        return timestamp;
    }

    public void setTimestamp(final @Nullable Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSecondaryValue(final @Nullable Long timestamp) {
        this.timestamp = timestamp;
    }
}
