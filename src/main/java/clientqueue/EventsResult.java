/*
 * Turns client-queue entries into byte keys and values for a Xodus store, and back. Keys are a
 * queue prefix followed by an index from the shared nextIndex counter, so a scan that starts at
 * serializeKeyPrefix walks one queue in the order entries were added, and compareKey tells the
 * scan when it has left that queue. Values begin with a header at fixed offsets, which isRetained,
 * isUncounted, markUncounted, readPacketId and withPacketId read or patch directly without Kryo.
 * Only deserializeValue decodes the message that follows the header. Each thread uses its own Kryo
 * instance.
 */
package clientqueue;

import clientqueue.QueueKeys.TopicKey;
import codec.ImmutableIntArraySerializer;
import codec.ImmutableListSerializer;
import codec.ImmutableMapSerializer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.ImmutableIntArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import message.Message2;
import org.objenesis.strategy.StdInstantiatorStrategy;
import publish.PublishMessage;
import pubrel.MessageWrapper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stored form of the client queues' entries.
 * <p>
 * Key: the queue's prefix (shared flag, queue id, 0) and the entry's store index (8 bytes, big
 * endian), so a queue's entries are adjacent and in the order they were added.
 * <p>
 * Value: a header (kind, flags, packet id, sender id, unique id) and the message. The flags hold
 * the retained (QoS 0 counting) flag and the uncounted mark; the packet id is the one the entry
 * was sent with, 0 while it has none.
 */
public class EventsResult {

    /**
     * The kind byte sits at offset 0, and deserializeValue puts the header's packet id back into
     * the message only for PUBLISH.
     */
    private static final byte PUBLISH = 1;
    private static final byte PUBREL = 2;
    /**
     * These are bits of the flags byte, which flags() combines, so a retained, uncounted entry
     * stores 3.
     */
    private static final int RETAINED = 1;
    private static final int UNCOUNTED = 2;
    /** Kind, flags and packet id come first, at fixed offsets. */
    private static final int FLAGS_OFFSET = 1;
    /**
     * The packet id takes the four bytes right after kind and flags, which lets readPacketId and
     * withPacketId reach it without decoding the strings or the message.
     */
    private static final int PACKET_ID_OFFSET = 2;

    /**
     * Starts at 0 and only grows through serializeNewKey, and getAndIncrement means concurrent
     * adders never get the same index.
     */
    private final @NotNull AtomicLong nextIndex = new AtomicLong();
    /**
     * Kryo instances are not thread-safe, so each thread builds one with these settings and keeps
     * it.
     */
    private final @NotNull ThreadLocal<Kryo> kryos = ThreadLocal.withInitial(() -> {
        final Kryo kryo = new Kryo();
        // With registration off, writeClassAndObject writes the class name, so any message class
        // can be stored. The instantiator tries a no-arg constructor first and falls back to
        // Objenesis for classes that lack one.
        kryo.setRegistrationRequired(false);
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        // the fields of these hold transient parts, which the field serializer leaves out
        kryo.addDefaultSerializer(ImmutableList.class, new ImmutableListSerializer());
        kryo.addDefaultSerializer(ImmutableIntArray.class, new ImmutableIntArraySerializer());
        kryo.addDefaultSerializer(ImmutableMap.class, new ImmutableMapSerializer());
        return kryo;
    });

    /** The store index the next new entry gets. */
    public @NotNull AtomicLong nextIndex() {
        // The counter itself is handed out, so a caller can read it or move it.
        return nextIndex;
    }

    // Keys

    public @NotNull ByteIterable serializeKeyPrefix(final @NotNull TopicKey key) {
        return new ArrayByteIterable(prefix(key));
    }

    /**
     * The layout is the shared flag, the queue id in UTF-8, then 0. That last byte stays 0 from
     * array creation and ends the id, so the prefix of queue "a" never matches keys of queue "ab".
     */
    private static @NotNull byte[] prefix(final @NotNull TopicKey key) {
        final byte[] id = key.getQueueId().getBytes(StandardCharsets.UTF_8);
        final byte[] bytes = new byte[id.length + 2];
        bytes[0] = (byte) (key.isShared() ? 1 : 0);
        System.arraycopy(id, 0, bytes, 1, id.length);
        return bytes;
    }

    public @NotNull ByteIterable serializeKey(final @NotNull TopicKey key, final long index) {
        final byte[] prefix = prefix(key);
        // ByteBuffer writes big endian, so for non-negative indices byte order equals number order
        // and a queue's entries sort by index.
        return new ArrayByteIterable(ByteBuffer.allocate(prefix.length + 8).put(prefix).putLong(index).array());
    }

    public @NotNull ByteIterable serializeNewKey(final @NotNull TopicKey key) {
        return serializeKey(key, nextIndex.getAndIncrement());
    }

    public @NotNull ByteIterable serializePubrelKey(final @NotNull TopicKey key) {
        // A pubrel gets a fresh index like any new entry, so it sorts after everything already
        // queued.
        return serializeNewKey(key);
    }

    public @NotNull TopicKey deserializeKey(final @NotNull ByteIterable keyBytes) {
        final byte[] bytes = bytes(keyBytes);
        // The length leaves out the flag, the 0 terminator and the 8 index bytes; for example, the
        // 12-byte key of queue "ab" yields bytes 1 and 2.
        return new TopicKey(new String(bytes, 1, bytes.length - 10, StandardCharsets.UTF_8), bytes[0] == 1);
    }

    public long readIndex(final @NotNull ByteIterable keyBytes) {
        final byte[] bytes = bytes(keyBytes);
        return ByteBuffer.wrap(bytes, bytes.length - 8, 8).getLong();
    }

    /**
     * 0 when the key belongs to the queue of the prefix, 1 when it sorts before the queue's
     * entries and -1 when it sorts after them.
     */
    public int compareKey(final @NotNull ByteIterable prefixBytes, final @NotNull ByteIterable keyBytes) {
        final byte[] prefix = bytes(prefixBytes);
        final byte[] key = bytes(keyBytes);
        // Compares unsigned bytes over the prefix's length only. For example, prefix [0,'a',0] and
        // a key of queue "b" differ at byte 1, where 'a' minus 'b' is negative, so the result is
        // -1. A key shorter than the prefix gives 1.
        for (int i = 0; i < prefix.length; i++) {
            if (i >= key.length) {
                return 1;
            }
            final int difference = (prefix[i] & 0xFF) - (key[i] & 0xFF);
            if (difference != 0) {
                return difference > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    // Values

    public @NotNull ByteIterable serializePublish(final @NotNull PublishMessage publish, final boolean retained, final boolean uncounted) {
        // The entry gets no sender id, and its packet id and unique id come from the publish
        // itself.
        return value(PUBLISH, publish, flags(retained, uncounted), publish.getPacketIdentifier(), null, publish.getUniqueId());
    }

    public @NotNull ByteIterable serializePublishWithSender(final @NotNull PublishMessage publish, final @Nullable String senderId,
                                                            final boolean retained, final boolean uncounted) {
        return value(PUBLISH, publish, flags(retained, uncounted), publish.getPacketIdentifier(), senderId, publish.getUniqueId());
    }

    public @NotNull ByteIterable serializePubrel(final @NotNull MessageWrapper pubrel, final boolean retained) {
        // A pubrel is never marked uncounted and carries no sender or unique id.
        return value(PUBREL, pubrel, flags(retained, false), pubrel.getPacketIdentifier(), null, null);
    }

    private static int flags(final boolean retained, final boolean uncounted) {
        return (retained ? RETAINED : 0) | (uncounted ? UNCOUNTED : 0);
    }

    private @NotNull ByteIterable value(final byte kind, final @NotNull Message2 message, final int flags, final int packetId,
                                        final @Nullable String senderId, final @Nullable String uniqueId) {
        // The buffer starts at 256 bytes, and a maximum of -1 lets Kryo grow it without limit.
        final Output output = new Output(256, -1);
        output.writeByte(kind);
        output.writeByte(flags);
        output.writeInt(packetId);
        // Header reads the fields in this same order, and kind, flags and packet id must stay
        // first for the fixed offsets to hold.
        output.writeString(senderId);
        output.writeString(uniqueId);
        kryos.get().writeClassAndObject(output, message);
        return new ArrayByteIterable(output.toBytes());
    }

    private static final class Header {
        final byte kind;
        final int flags;
        final int packetId;
        final @Nullable String senderId;
        final @Nullable String uniqueId;
        final @NotNull Input rest;

        /**
         * After reading, rest is positioned at the start of the serialized message.
         */
        Header(final @NotNull byte[] bytes) {
            rest = new Input(bytes);
            kind = rest.readByte();
            flags = rest.readByte();
            packetId = rest.readInt();
            senderId = rest.readString();
            uniqueId = rest.readString();
        }
    }

    public @NotNull Message2 deserializeValue(final @NotNull ByteIterable valueBytes) {
        final Header header = new Header(bytes(valueBytes));
        final Message2 message = (Message2) kryos.get().readClassAndObject(header.rest);
        // The header's packet id overrides the one stored inside the serialized publish, so an id
        // set by withPacketId takes effect without re-encoding the message.
        if (header.kind == PUBLISH) {
            ((PublishMessage) message).setPacketIdentifier(header.packetId);
        }
        return message;
    }

    public boolean isRetained(final @NotNull ByteIterable valueBytes) {
        return (bytes(valueBytes)[FLAGS_OFFSET] & RETAINED) != 0;
    }

    public boolean isUncounted(final @NotNull ByteIterable valueBytes) {
        return (bytes(valueBytes)[FLAGS_OFFSET] & UNCOUNTED) != 0;
    }

    public @NotNull ByteIterable markUncounted(final @NotNull ByteIterable valueBytes) {
        // bytes() returns a copy, so the given value is left unchanged and a new one is returned.
        final byte[] bytes = bytes(valueBytes);
        bytes[FLAGS_OFFSET] |= UNCOUNTED;
        return new ArrayByteIterable(bytes);
    }

    public int readPacketId(final @NotNull ByteIterable valueBytes) {
        return ByteBuffer.wrap(bytes(valueBytes), PACKET_ID_OFFSET, 4).getInt();
    }

    public @NotNull ByteIterable withPacketId(final @NotNull ByteIterable valueBytes, final int packetId) {
        final byte[] bytes = bytes(valueBytes);
        ByteBuffer.wrap(bytes, PACKET_ID_OFFSET, 4).putInt(packetId);
        return new ArrayByteIterable(bytes);
    }

    public @Nullable String readSenderId(final @NotNull ByteIterable valueBytes) {
        // Decodes the header strings but not the message.
        return new Header(bytes(valueBytes)).senderId;
    }

    public @Nullable String readUniqueId(final @NotNull ByteIterable valueBytes) {
        return new Header(bytes(valueBytes)).uniqueId;
    }

    private static @NotNull byte[] bytes(final @NotNull ByteIterable iterable) {
        // Copying the first getLength bytes drops anything past the length and gives callers an
        // array they may modify without touching the iterable.
        return Arrays.copyOf(iterable.getBytesUnsafe(), iterable.getLength());
    }
}
