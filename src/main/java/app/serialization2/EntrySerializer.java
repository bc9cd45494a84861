/*
 * Converts a TelmeLinAddRequest to and from Kryo as topic, message, timestamp and a trailing block
 * prefixed by its own length. The message is encoded by the injected TelmeLinSerializer rather
 * than by Kryo, so both sides depend on that codec reading exactly what it wrote.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import codec2.TelmeLinSerializer;
import telmelin.TelmeLinAddRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EntrySerializer extends Serializer<TelmeLinAddRequest> {
    private final @NotNull TelmeLinSerializer keySerializer;

    @Inject
    public EntrySerializer(@NotNull TelmeLinSerializer keySerializer) {
        this.keySerializer = keySerializer;
    }

    public void writeValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull TelmeLinAddRequest object) {
        output.writeString(object.getTopic());
        keySerializer.writeRetained(object.getMessage(), output);
        output.writeLong(object.getTimestamp());
        // Writes a trailer count of zero as one positive var-int byte, so no trailer bytes follow.
        output.writeVarInt(0, true);
    }

    public @NotNull TelmeLinAddRequest readValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TelmeLinAddRequest> type) {
        String topic = input.readString();
        retained2.TelmeLin message = keySerializer.readRetained(input);
        long timestamp = input.readLong();
        // Reads whatever count the writer put here and skips that many bytes, so a stream whose
        // trailer holds extra bytes still decodes. With this writer the count is 0 and nothing is
        // skipped.
        input.skip(input.readVarInt(true)); // skip length-prefixed trailing data
        return new TelmeLinAddRequest(topic, message, timestamp);
    }

    @Override
    public @NotNull TelmeLinAddRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TelmeLinAddRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull TelmeLinAddRequest object) {
        writeValue(kryo, output, object);
    }
}
