/*
 * Kryo serializer for ExtensionMessageSendRequest. The wire form is identifier string, payload
 * length, payload bytes, then the options with a class tag. decode reads them in that order and
 * passes them to the constructor as topic, options, payload.
 */
package serial.cluster;

import dalsarel.ExtensionMessageSendRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;

public class ExtensionMessageSerializer extends Serializer {
    @Override
    public @NotNull Object read(final  @NotNull Kryo kryo, final @NotNull  Input input, final @NotNull  Class aClass) {
        return decode(kryo, input, aClass);
    }

    public @NotNull ExtensionMessageSendRequest decode(final @NotNull  Kryo kryo, final @NotNull Input input, final @NotNull  Class<ExtensionMessageSendRequest> aClass) {
        final String topic = input.readString();
        // Java evaluates the inner readInt first, so the byte count it returns tells readBytes
        // exactly how many bytes to consume. This mirrors writeInt then writeBytes in encode.
        final byte[] payload = input.readBytes(input.readInt());
        // The class tag restores the concrete ExtensionMessageOptions implementation that was
        // written. Options written as null come back as null.
        final ExtensionMessageOptions options = (ExtensionMessageOptions) kryo.readClassAndObject(input);
        return new ExtensionMessageSendRequest(topic, options, payload);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object o) {
        encode(kryo, output, (ExtensionMessageSendRequest) o);
    }

    public void encode(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull ExtensionMessageSendRequest sendRequest) {
        final String topic = sendRequest.getIdentifier();
        final byte[] payload = sendRequest.getPayload();
        final ExtensionMessageOptions options = sendRequest.getOptions();
        output.writeString(topic);
        // The payload's length is read directly, so the payload must be non-null. An empty payload
        // is written as length 0 and reads back as an empty array.
        output.writeInt(payload.length);
        output.writeBytes(payload);

        kryo.writeClassAndObject(output, options);
    }
}
