/*
 * Kryo serializer for TelmeLinReplicateBase that uses the same field layout as the plain entry
 * serializer: timestamp, vector clock, topic, then message. The message is encoded by a shared
 * ConnectionRecordSerializer rather than by whatever serializer Kryo has registered for its class.
 * read decodes the message as a RetainedMessage and casts it to TelmeLin. It then wraps a
 * TelmeLinReplicateAddRequest in a new TelmeLinReplicateBase.
 */
package codec.entry;

import client.ClientRef;
import message.RetainedMessage;
import retained2.TelmeLin;
import telmelin.TelmeLinReplicateAddRequest;
import zalsafen.TelmeLinReplicateBase;
import serialization.ConnectionRecordSerializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Serializer for TelmeLinReplicateBase
 *
 * The RetainedMessage is written and read with a dedicated serializer.
 */
public class RefEntrySerializer extends Serializer<TelmeLinReplicateBase> {

    /**
     * One static instance serves every RefEntrySerializer and is passed explicitly to both write
     * and read, so both sides encode the message the same way.
     */
    @NotNull
    private static final ConnectionRecordSerializer valueSerializer = new ConnectionRecordSerializer();

    @Override
    public void write(@NotNull final Kryo kryo,
                      @NotNull final Output output,
                      @NotNull final TelmeLinReplicateBase entry) {
        output.writeLong(entry.getTimestamp());
        kryo.writeObject(output, entry.getVectorClock());
        output.writeString(entry.getTopic());
        // Write RetainedMessage object with the dedicated serializer
        kryo.writeObject(output, entry.getMessage(), valueSerializer);
    }

    @Override
    @NotNull
    public TelmeLinReplicateBase read(@NotNull final Kryo kryo,
                                              @NotNull final Input input,
                                              @NotNull final Class<TelmeLinReplicateBase> type) {
        // The reads follow the exact order of write (long, ClientRef, string, message), and any
        // drift misaligns every later field.
        final long timestamp = input.readLong();
        final ClientRef vectorClock = kryo.readObject(input, ClientRef.class);
        final String topic = input.readString();
        // Read RetainedMessage object with the dedicated serializer
        final RetainedMessage message = kryo.readObject(input, RetainedMessage.class, valueSerializer);

        // The cast throws ClassCastException when the decoded RetainedMessage is not a TelmeLin.
        final TelmeLinReplicateAddRequest delegate = new TelmeLinReplicateAddRequest(
            topic,
            (TelmeLin) message,
            timestamp,
            vectorClock
        );
        return new TelmeLinReplicateBase(delegate);
    }
}
