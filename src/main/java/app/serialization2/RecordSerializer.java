/*
 * Converts a TelmeLinReplicateAddRequest to and from Kryo as topic, message, timestamp, client
 * reference and a length-prefixed trailer. The message goes through the injected
 * TelmeLinSerializer and the client reference through the injected PropertyCodecs, so neither
 * relies on Kryo's own registrations. Each of them must read back exactly what it wrote for the
 * fields after it to line up.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import client.ClientRef;
import codec.PropertyCodecs;
import codec2.TelmeLinSerializer;
import telmelin.TelmeLinReplicateAddRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RecordSerializer extends Serializer<TelmeLinReplicateAddRequest> {
    private final @NotNull TelmeLinSerializer keySerializer;
    private final @NotNull PropertyCodecs detailSerializer;

    @Inject
    public RecordSerializer(@NotNull TelmeLinSerializer keySerializer, @NotNull PropertyCodecs detailSerializer) {
        this.keySerializer = keySerializer;
        this.detailSerializer = detailSerializer;
    }

    public void writeValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull TelmeLinReplicateAddRequest object) {
        output.writeString(object.getTopic());
        keySerializer.writeRetained(object.getMessage(), output);
        output.writeLong(object.getTimestamp());
        detailSerializer.writeClientRef(object.getClientRef(), output);
        // Writes a trailer count of 0 as one var-int byte, with nothing after it.
        output.writeVarInt(0, true);
    }

    public @NotNull TelmeLinReplicateAddRequest readValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TelmeLinReplicateAddRequest> type) {
        String topic = input.readString();
        retained2.TelmeLin message = keySerializer.readRetained(input);
        long timestamp = input.readLong();
        ClientRef clientRef = detailSerializer.readClientRef(input);
        // If the stream's trailer count is, say, 5, those 5 bytes are passed over and the next
        // record starts after them. With this writer the count is 0.
        input.skip(input.readVarInt(true)); // skip length-prefixed trailing data
        return new TelmeLinReplicateAddRequest(topic, message, timestamp, clientRef);
    }

    @Override
    public @NotNull TelmeLinReplicateAddRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TelmeLinReplicateAddRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull TelmeLinReplicateAddRequest object) {
        writeValue(kryo, output, object);
    }
}
