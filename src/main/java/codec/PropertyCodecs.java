package codec;

import client.ClientRef;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Codec for the vector clocks (ClientRef) that stored entries and replication requests carry:
 * a positive varint count, then per node its id and its counter as a positive varlong.
 * writeProperties and readProperties use the same layout.
 */
@Singleton
public class PropertyCodecs {

    @Inject
    public PropertyCodecs() {
    }

    public void writeClientRef(final @NotNull ClientRef clientRef, final @NotNull Output output) {
        final Map<String, Long> entries = clientRef.getEntries();
        output.writeVarInt(entries.size(), true);
        for (final Map.Entry<String, Long> entry : entries.entrySet()) {
            output.writeString(entry.getKey());
            output.writeVarLong(entry.getValue(), true);
        }
    }

    public @NotNull ClientRef readClientRef(final @NotNull Input input) {
        final int size = input.readVarInt(true);
        final Map<String, Long> entries = new HashMap<>(size * 2);
        for (int i = 0; i < size; i++) {
            final String node = input.readString();
            entries.put(node, input.readVarLong(true));
        }
        return new ClientRef(entries);
    }

    public void writeProperties(final @NotNull ClientRef properties, final @NotNull Output output) {
        writeClientRef(properties, output);
    }

    public @NotNull ClientRef readProperties(final @NotNull Input input) {
        return readClientRef(input);
    }
}
