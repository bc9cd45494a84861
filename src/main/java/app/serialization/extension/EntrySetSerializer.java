/*
 * Encodes a TelmeLinSet as a count of EntryRecord values. Each record is written with a length
 * prefix and holds a packet id, timestamp, expiry interval and UTF-8 topic. The per-record length
 * lets readEntries check the topic length against the bytes left in the record and skip any bytes
 * after the topic, so records carrying extra trailing fields still decode.
 */
package app.serialization.extension;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import retained2.EntryRecord;
import retained2.TelmeLinSet;

import java.nio.charset.StandardCharsets;
import java.util.Set;

public class EntrySetSerializer extends Serializer {

    public void writeEntries(@NotNull Kryo kryo, @NotNull Output output, @NotNull TelmeLinSet object) {

        Set<EntryRecord> messages = object.getRetainedMessages();
        output.writeInt(messages.size());

        for (EntryRecord eachMessage : messages) {
            final byte[] topicBytes = eachMessage.getTopic().getBytes(StandardCharsets.UTF_8);
            // The record length is the fixed 4 + 8 + 8 + 4 bytes of packet id, timestamp, expiry
            // and topic length, plus the topic bytes. A 3-byte UTF-8 topic gives 27.
            output.writeInt(4 + 8 + 8 + 4 + topicBytes.length);
            output.writeInt(eachMessage.getPacketId());
            output.writeLong(eachMessage.getTimestamp());
            output.writeLong(eachMessage.getExpiryInterval());
            output.writeInt(topicBytes.length);
            output.writeBytes(topicBytes);
        }

    }


    @SuppressWarnings("unchecked")
    public @NotNull TelmeLinSet readEntries(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TelmeLinSet> type) {
        final ImmutableSet.Builder<EntryRecord> builder;
        final int setSize = input.readInt();
        builder = new ImmutableSet.Builder<>();
        for (int i = 0; i < setSize; i++) {

            // payloadSize counts down by each fixed field as it is read, leaving the number of
            // bytes available for the topic and any trailing data.
            int payloadSize = input.readInt();

            final int packetId = input.readInt();
            payloadSize -= 4;

            final long timestamp = input.readLong();
            payloadSize -= 8;

            final long expiryInterval = input.readLong();
            payloadSize -= 8;

            final int topicLen = input.readInt();
            payloadSize -= 4;

            // A negative topic length, or one larger than the rest of the record, fails before
            // readBytes. A record shorter than its 24 fixed bytes drives payloadSize negative, so
            // every topic length fails.
            if (topicLen < 0 || topicLen > payloadSize) {
                throw new KryoException("Invalid topic length: " + topicLen);
            }

            final byte[] topicBytes = input.readBytes(topicLen);
            final String topic = new String(topicBytes, StandardCharsets.UTF_8);

            // skip any trailing bytes of the record that are not read above
            final int garbageLen = payloadSize - topicLen;
            if (garbageLen > 0) {
                input.skip(garbageLen);
            }

            // Equal EntryRecord values collapse in the builder, so the set may hold fewer than
            // setSize entries.
            builder.add(new EntryRecord(timestamp, packetId, topic, expiryInterval));
        }
        return new TelmeLinSet(builder.build());
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readEntries(kryo, input, aClass);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeEntries(kryo, output, (TelmeLinSet) o);
    }
}
