/*
 * Writes a PUBACK to Kryo field by field and reads it back in the same order. The user properties
 * are written inline through a private UserProperties2Serializer rather than as a registered
 * class.
 */
package publishcodec;

import app.mqtt.base.UserProperties2;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import puback.PubAckMessage;
import state.ItemState;

/**
 * Kryo serializer for PubAckMessage. Wire order: packet identifier, reason code value, reason
 * string (nullable), user properties.
 */
public class PubAckSerializer extends Serializer<PubAckMessage> {

    private final @NotNull UserProperties2Serializer propertiesSerializer = new UserProperties2Serializer();

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final PubAckMessage message) {
        // Both ints are fixed four-byte writes matching readInt in read; changing one side alone
        // shifts every later field.
        output.writeInt(message.getPacketIdentifier());
        output.writeInt(message.getReasonCode().getValue());
        // Kryo's writeString accepts null and readString returns it, so an absent reason string
        // round-trips as null.
        output.writeString(message.getReasonString());
        propertiesSerializer.write(kryo, output, message.getProperties());
    }

    @Override
    public @NotNull PubAckMessage read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<PubAckMessage> type) {
        final int packetIdentifier = input.readInt();
        // The reason code travels as its numeric value and is mapped back through
        // ItemState.fromValue.
        final ItemState reasonCode = ItemState.fromValue(input.readInt());
        final String reasonString = input.readString();
        final UserProperties2 properties = propertiesSerializer.read(kryo, input, UserProperties2.class);
        return new PubAckMessage(packetIdentifier, reasonCode, reasonString, properties);
    }
}
