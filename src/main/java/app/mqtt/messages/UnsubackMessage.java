/*
 * Holds an UNSUBACK's fields exactly as given to the constructor and exposes them read-only. The
 * constructor stores the references without checking them, so the reason codes keep whatever order
 * and values the caller supplied.
 */
package app.mqtt.messages;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.unsuback.UnsubackPacket;
import properties.UserPropertiesHolder;

import java.util.Optional;

/**
 * An UNSUBACK as the interceptors see it: the raw reason codes, the packet identifier, the
 * optional reason string and the user properties.
 */
public class UnsubackMessage implements UnsubackPacket {

    /**
     * Raw wire values, not UnsubackReasonCode2 constants; UnsubackReasonCode2.fromCode maps one
     * back and gives null for a value it does not list.
     */
    private final @NotNull ImmutableList<Integer> reasonCodes;
    private final int packetIdentifier;
    /**
     * Null means the packet carries no reason string; getReasonString turns that into an empty
     * Optional rather than returning null.
     */
    private final @Nullable String reasonString;
    private final @NotNull UserPropertiesHolder properties;

    public UnsubackMessage(
            final @NotNull ImmutableList<Integer> reasonCodes,
            final int packetIdentifier,
            final @Nullable String reasonString,
            final @NotNull UserPropertiesHolder properties) {
        this.reasonCodes = reasonCodes;
        this.packetIdentifier = packetIdentifier;
        this.reasonString = reasonString;
        this.properties = properties;
    }

    public @NotNull ImmutableList<Integer> getReasonCodes() {
        return reasonCodes;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public @NotNull Optional<String> getReasonString() {
        return Optional.ofNullable(reasonString);
    }

    public @NotNull UserPropertiesHolder getProperties() {
        return properties;
    }
}
