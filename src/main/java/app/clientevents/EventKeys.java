/*
 * Builds and reads fixed-layout byte keys at fixed offsets: 13-byte time keys, 9-byte bucket keys
 * and a count at offset 5 and a trailing int at offset 9. It also sizes and writes length-prefixed
 * UTF-8 string lists and packs two ints into one long. Readers and writers use the same offsets
 * through ByteCodec, so any layout change must update both sides.
 */
package app.clientevents;

import app.runtime.ByteCodec;

import com.google.common.base.Utf8;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Keys for client event data start with a type byte:
 * 1. [BUCKET_KEY_TYPE][int][int] - bucket key
 * 2. [TIME_KEY_TYPE][timestamp (long)][int] - key for the time frame starting at timestamp
 */
public class EventKeys {

    /**
     * Time keys start with 0 and bucket keys with 1, so the first byte alone tells the two kinds
     * apart.
     */
    final static byte BUCKET_KEY_TYPE = 1;
    private final static byte TIME_KEY_TYPE = 0;

    @NotNull
    static byte[] createTimeKey(final long timestamp, final int bucket) {
        // Type byte at 0, the long timestamp at 1 to 8 and the int at 9 to 12; readTime and
        // readTimeIndex read the same offsets.
        final byte[] timePrefix = new byte[13];
        // Type byte of time keys
        timePrefix[0] = TIME_KEY_TYPE;
        int offset = 1;
        ByteCodec.writeLong(timestamp, timePrefix, offset);
        offset += 8;
        ByteCodec.writeInt(bucket, timePrefix, offset);
        return timePrefix;
    }

    static long readTime(@NotNull final byte[] key) {
        return ByteCodec.readLong(key, 1);
    }

    static int readTimeIndex(@NotNull final byte[] key) {
        return ByteCodec.readInt(key, 9);
    }

    /**
     * Writes to a key the caller has allocated; the offsets 0, 1, 5 and 9 used here need at least
     * 13 bytes for writeTailInt.
     */
    static void writeType(final byte type, @NotNull final byte[] key) {
        key[0] = type;
    }

    static void writeBucketIndex(final int bucket, @NotNull final byte[] key) {
        ByteCodec.writeInt(bucket, key, 1);
    }

    static void writeCount(final int count, @NotNull final byte[] key) {
        ByteCodec.writeInt(count, key, 5);
    }

    static void writeTailInt(final int value, @NotNull final byte[] key) {
        ByteCodec.writeInt(value, key, 9);
    }

    static int readBucketIndex(@NotNull final byte[] key) {
        return ByteCodec.readInt(key, 1);
    }

    static int readCount(@NotNull final byte[] key) {
        return ByteCodec.readInt(key, 5);
    }

    static int readTailInt(@NotNull final byte[] key) {
        return ByteCodec.readInt(key, 9);
    }

    /**
     * Reads out.length ints in sequence and returns the offset just past the last one, so a caller
     * can continue reading from there.
     */
    static int readIntArray(
            @NotNull final int[] out,
            @NotNull final byte[] bytes,
            int offset
    ) {
        for (int i = 0; i < out.length; i++) {
            out[i] = ByteCodec.readInt(bytes, offset);
            offset += 4;
        }
        return offset;
    }

    @NotNull
    static byte[] createBucketKey(final int bucketIndex, final int clientBucket) {
        // Type byte at 0, the storage bucket index at 1 and the client bucket at 5; readKeyInt
        // reads the index back.
        final byte[] countKey = new byte[9];
        int offset = 0;
        countKey[offset] = EventKeys.BUCKET_KEY_TYPE;
        ++offset;
        ByteCodec.writeInt(bucketIndex, countKey, offset);
        offset += 4;
        ByteCodec.writeInt(clientBucket, countKey, offset);
        return countKey;
    }

    static int readKeyInt(@NotNull final byte[] packedIndex) {
        return ByteCodec.readInt(packedIndex, 1);
    }

    /**
     * Each string takes 6 bytes of fixed overhead plus its UTF-8 length; ["ab"] needs 4 + 2 + 2 =
     * 8 bytes.
     */
    static int encodedSize(@NotNull final List<String> members) {
        int encodedSize = 0;
        for (final String s : members) {
            encodedSize += 2 + 4 + Utf8.encodedLength(s);
        }
        return encodedSize;
    }

    static void writeStrings(
            @NotNull final byte[] out,
            int firstIndex,
            @NotNull final List<String> values) {
        // Writing always starts at position 0 of out; firstIndex is only the number stored with
        // the first string and grows by one per string.
        int offset = 0;
        for (final String s : values) {
            final byte[] stringBytes = s.getBytes(StandardCharsets.UTF_8);
            // Entry order is index, length, bytes, which differs from the length, key, offset
            // layout of the event payload.
            ByteCodec.writeInt(firstIndex++, out, offset);
            offset += 4;
            ByteCodec.writeShort(stringBytes.length, out, offset);
            offset += 2;
            System.arraycopy(stringBytes, 0, out, offset, stringBytes.length);
            offset += stringBytes.length;
        }
    }

    @NotNull
    static String bucketName(final int bucket) {
        return Integer.toString(bucket);
    }

    static long packIntPair(
            final int upper,
            final int lower
    ) {
        // Masking keeps a negative lower int from sign-extending into the upper half:
        // packIntPair(1, -1) gives 0x00000001FFFFFFFF, which highInt and lowInt split back into 1
        // and -1.
        return ((upper & 0xFFFFFFFFL) << 32) | (lower & 0xFFFFFFFFL);
    }

    static int highInt(final long packedValue) {
        return (int)(packedValue >>> 32);
    }

    static int lowInt(final long packedValue) {
        return (int)(packedValue & 0xFFFFFFFFL);
    }
}
