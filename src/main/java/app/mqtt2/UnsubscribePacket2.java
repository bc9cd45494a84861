/*
 * Models an UNSUBSCRIBE packet holding a non-empty immutable list of topic strings, a packet
 * identifier and user properties. Every constructor chains into the four-argument one. That
 * constructor checks the topic list, stores it, and then sets the identifier on the base packet.
 * fromMessage copies these fields from a decoded UnsubscribeMessage.
 */
package app.mqtt2;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.mqtt.base.AbstractPacket;
import app.mqtt.base.UserProperties2;
import app.widget.PacketType;
import app.mqtt.unsubscribe.UnsubscribeMessage;

import java.util.List;

public class UnsubscribePacket2 extends AbstractPacket implements UnsubscribeTopics, UnsubscribeProperties {
    private final @NotNull ImmutableList<String> topics;


    public UnsubscribePacket2(@NotNull ImmutableList<String> topics) {
        // The packet identifier defaults to 0 when none is given.
        this(topics, 0);
    }

    public UnsubscribePacket2(@NotNull ImmutableList<String> topics, int packetIdentifier) {
        this(topics, packetIdentifier, UserProperties2.EMPTY);
    }

    /**
     * Accepts any List and makes an immutable copy, so later changes to the caller's list do not
     * reach the packet. A null element makes the copy throw NullPointerException.
     */
    public UnsubscribePacket2(@NotNull List<String> topics, int packetIdentifier) {
        this(ImmutableList.copyOf(topics), packetIdentifier, UserProperties2.EMPTY);
    }

    public UnsubscribePacket2(@NotNull ImmutableList<String> topics, int packetIdentifier, UserProperties2 properties) {
        super(properties);
        Preconditions.checkNotNull(topics);
        // A null list fails with NullPointerException and an empty one with
        // IllegalArgumentException, before the topics or identifier are set.
        Preconditions.checkArgument(!topics.isEmpty(), "topics may never be empty");
        this.topics = topics;
        setPacketIdentifier(packetIdentifier);
    }

    public static @NotNull UnsubscribePacket2 fromMessage(@NotNull UnsubscribeMessage unsubscribeMessage) {
        return new UnsubscribePacket2(
                unsubscribeMessage.getTopics(),
                unsubscribeMessage.getPacketIdentifier(),
                UserProperties2.from(unsubscribeMessage.getProperties().getUserProperties()));
    }

    @Override
    public @NotNull ImmutableList<String> getTopics() {
        return topics;
    }

    @Override
    public @NotNull PacketType getPacketType() {
        return PacketType.UNSUBSCRIBE;
    }
}
