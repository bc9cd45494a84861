/*
 * Kryo serializer that writes a TelmeLinReplicateAddRequest44 as four fields in a fixed order:
 * timestamp, vector clock, topic and message. read takes them back in that same order and builds a
 * TelmeLinReplicateAddRequest from them, then wraps it in a new TelmeLinReplicateAddRequest44. The
 * stream carries no field names, so write and read must change together.
 */
package codec.entry;

import client.ClientRef;
import message.Metadata;
import telmelin.TelmeLinReplicateAddRequest;
import zalsafen.TelmeLinReplicateAddRequest44;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Serializer for TelmeLinReplicateAddRequest44
 */
public class PlainEntrySerializer extends Serializer<TelmeLinReplicateAddRequest44> {

    @Override
    public void write(@NotNull final Kryo kryo,
                      @NotNull final Output output,
                      @NotNull final TelmeLinReplicateAddRequest44 entry) {
        output.writeLong(entry.getTimestamp());
        // writeObject writes no class tag and no null marker, so the vector clock must be non-null
        // and is read back as a ClientRef.
        kryo.writeObject(output, entry.getVectorClock());
        output.writeString(entry.getTopic());
        // Write Metadata object
        kryo.writeObject(output, entry.getMessage());
    }

    @Override
    @NotNull
    public TelmeLinReplicateAddRequest44 read(@NotNull final Kryo kryo,
                                                       @NotNull final Input input,
                                                       @NotNull final Class<TelmeLinReplicateAddRequest44> type) {
        final long timestamp = input.readLong();
        final ClientRef vectorClock = kryo.readObject(input, ClientRef.class);
        final String topic = input.readString();
        // Read Metadata object
        final Metadata message = kryo.readObject(input, Metadata.class);

        // The constructor takes topic and message before timestamp and clock, which differs from
        // the stream order.
        final TelmeLinReplicateAddRequest delegate = new TelmeLinReplicateAddRequest(
            topic,
            message,
            timestamp,
            vectorClock
        );
        return new TelmeLinReplicateAddRequest44(delegate);
    }
}
