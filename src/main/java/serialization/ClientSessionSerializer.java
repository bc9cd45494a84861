/*
 * Turns a MessageWrapper into Kryo bytes and back. Kryo calls write and read, which hand off to
 * writeClientSession and readClientSession. Those two must visit the same six fields in the same
 * order, or every later field is taken from the wrong place in the stream. The publish state
 * travels as its integer code and is mapped back through PublishState.fromCode.
 */
package serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.mqtt.base.UserProperties2;
import pubrel.MessageWrapper;
import state.PublishState;

public class ClientSessionSerializer extends Serializer {
    public void writeClientSession(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final MessageWrapper object) {
        output.writeInt(object.getPacketId());
        output.writeInt(object.getPublishState().getCode());
        output.writeString(object.getRequestResponseTopic());
        // The user properties are written with their class tag, so readClientSession can rebuild
        // the stored concrete type with a plain cast.
        kryo.writeClassAndObject(output, object.getUserProperties());
        // The OrNull form writes a null marker first, so a missing primary or secondary value
        // comes back as null instead of failing.
        kryo.writeObjectOrNull(output, object.getPrimaryValue(), Long.class);
        kryo.writeObjectOrNull(output, object.getSecondaryValue(), Long.class);

    }

    @NotNull
    public MessageWrapper readClientSession(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<MessageWrapper> type) {
        final var packetId = input.readInt();
        final var publishState = PublishState.fromCode(input.readInt());
        final var requestResponseTopic = input.readString();
        final var userProperties = (UserProperties2) kryo.readClassAndObject(input);
        // The two Long values are not constructor arguments, so they are set after construction,
        // in the order they were written.
        final var message = new MessageWrapper(packetId, publishState, requestResponseTopic, userProperties);
        message.setPrimaryValue(kryo.readObjectOrNull(input, Long.class));
        message.setSecondaryValue(kryo.readObjectOrNull(input, Long.class));
        return message;
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readClientSession(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeClientSession(kryo, output, (MessageWrapper) object);
    }
}
