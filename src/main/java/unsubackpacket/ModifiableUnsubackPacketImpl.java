/*
 * Mutable view of an outgoing UNSUBACK: the constructor copies an UnsubackMessage, and toMessage
 * turns the current values into a new message. The setters replace fields and set the modified
 * flag, which starts false, so callers can tell whether anything was changed. The packet
 * identifier is fixed. copyWith ignores this object's state and builds a fresh, unmodified packet
 * from another message.
 */
package unsubackpacket;

import app.mqtt.messages.UnsubackMessage;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.unsuback.ModifiableUnsubackPacket;
import properties.UserPropertiesHolder;

import java.util.List;

/**
 * The UNSUBACK an outbound interceptor may change: its reason codes (one per topic filter),
 * reason string and user properties.
 */
public class ModifiableUnsubackPacketImpl implements ModifiableUnsubackPacket {

    private @NotNull ImmutableList<Integer> reasonCodes;
    private final int packetIdentifier;
    private @Nullable String reasonString;
    private @NotNull UserPropertiesHolder properties;
    private boolean modified;

    public ModifiableUnsubackPacketImpl(final @NotNull UnsubackMessage message) {
        this.reasonCodes = message.getReasonCodes();
        this.packetIdentifier = message.getPacketIdentifier();
        // An absent reason string is held as null and handed back as null when toMessage builds
        // the new message.
        this.reasonString = message.getReasonString().orElse(null);
        this.properties = message.getProperties();
    }

    public @NotNull ImmutableList<Integer> getReasonCodes() {
        return reasonCodes;
    }

    /**
     * The number of reason codes must stay the same: one per topic filter of the UNSUBSCRIBE.
     */
    public void setReasonCodes(final @NotNull List<Integer> reasonCodes) {
        // For example, an UNSUBACK for two topic filters holds two codes; a list of three throws
        // and leaves both the codes and the flag unchanged.
        if (reasonCodes.size() != this.reasonCodes.size()) {
            throw new IllegalArgumentException("The amount of reason codes must not be changed.");
        }
        // Copies the caller's list, so later changes to a mutable list that was passed in do not
        // reach this packet.
        this.reasonCodes = ImmutableList.copyOf(reasonCodes);
        modified = true;
    }

    public int getPacketIdentifier() {
        return packetIdentifier;
    }

    public @Nullable String getReasonString() {
        return reasonString;
    }

    public void setReasonString(final @Nullable String reasonString) {
        this.reasonString = reasonString;
        // The flag is set on every call, even when the same string is passed again.
        modified = true;
    }

    public @NotNull UserPropertiesHolder getProperties() {
        return properties;
    }

    public boolean isModified() {
        return modified;
    }

    public @NotNull ModifiableUnsubackPacketImpl copyWith(final @NotNull UnsubackMessage message) {
        return new ModifiableUnsubackPacketImpl(message);
    }

    public @NotNull UnsubackMessage toMessage() {
        return new UnsubackMessage(reasonCodes, packetIdentifier, reasonString, properties);
    }
}
