/*
 * Mutable view of an incoming UNSUBSCRIBE. The constructor copies the topics, packet identifier
 * and user properties from an UnsubscribeMessage. The setters replace the topics or the properties
 * and set the modified flag, which starts false. toMessage builds a new message from the current
 * values, and the packet identifier cannot change.
 */
package unsubscribepacket;

import app.mqtt.unsubscribe.UnsubscribeMessage;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.packets.unsubscribe.ModifiableUnsubscribePacket;
import properties.UserPropertiesHolder;

import java.util.List;

/**
 * The UNSUBSCRIBE an inbound interceptor may change: its topic filters and user properties.
 */
public class ModifiableUnsubscribePacketImpl implements ModifiableUnsubscribePacket {

    private @NotNull ImmutableList<String> topics;
    private final int packetIdentifier;
    private @NotNull UserPropertiesHolder properties;
    private boolean modified;

    public ModifiableUnsubscribePacketImpl(final @NotNull UnsubscribeMessage message) {
        this.topics = message.getTopics();
        this.packetIdentifier = message.getPacketIdentifier();
        this.properties = message.getProperties();
    }

    public @NotNull ImmutableList<String> getTopics() {
        return topics;
    }

    public void setTopics(final @NotNull List<String> topics) {
        // An UNSUBSCRIBE needs at least one topic filter, so an empty list throws and leaves the
        // topics and the flag unchanged. Duplicates and filter syntax are not checked here.
        if (topics.isEmpty()) {
            throw new IllegalArgumentException("topics may never be empty");
        }
        this.topics = ImmutableList.copyOf(topics);
        modified = true;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public @NotNull UserPropertiesHolder getProperties() {
        return properties;
    }

    public void setProperties(final @NotNull UserPropertiesHolder properties) {
        // The flag is set on every call, even when the same holder is passed in again.
        this.properties = properties;
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * A packet for the next interceptor, built from the given message.
     */
    public @NotNull ModifiableUnsubscribePacketImpl copyWith(final @NotNull UnsubscribeMessage message) {
        return new ModifiableUnsubscribePacketImpl(message);
    }

    public @NotNull UnsubscribeMessage toMessage() {
        return new UnsubscribeMessage(topics, packetIdentifier, properties);
    }
}
