/*
 * Packs and unpacks 2-, 3-, 4- and 8-byte integers in byte arrays, most significant byte first, at
 * an offset the caller gives, and renders byte arrays as hex text. The long methods are built on
 * the int ones, so their byte order matches. No bounds are checked: an offset too near the end
 * throws ArrayIndexOutOfBoundsException, and by then a write may already have stored its first
 * bytes.
 */
package app.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Big-endian reads and writes of fixed-size integers at an offset of a byte array.
 */
public final class ByteCodec {

    private static final char @NotNull [] HEX = "0123456789abcdef".toCharArray();

    private ByteCodec() {
    }

    public static void writeShort(final int value, final byte @NotNull [] bytes, final int offset) {
        // Only the low 16 bits are kept, so 0x12345 writes 0x23 then 0x45.
        bytes[offset] = (byte) (value >>> 8);
        bytes[offset + 1] = (byte) value;
    }

    public static int readShort(final byte @NotNull [] bytes, final int offset) {
        // Masking with 0xFF stops sign extension, so the result lies in 0..65535; bytes 0xFF 0xFE
        // read as 65534.
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    public static void writeMedium(final int value, final byte @NotNull [] bytes, final int offset) {
        bytes[offset] = (byte) (value >>> 16);
        bytes[offset + 1] = (byte) (value >>> 8);
        bytes[offset + 2] = (byte) value;
    }

    public static int readMedium(final byte @NotNull [] bytes, final int offset) {
        // The result lies in 0..16777215, so a negative value written by writeMedium reads back
        // positive, because only its low 24 bits were kept.
        return ((bytes[offset] & 0xFF) << 16) | ((bytes[offset + 1] & 0xFF) << 8) | (bytes[offset + 2] & 0xFF);
    }

    public static void writeInt(final int value, final byte @NotNull [] bytes, final int offset) {
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    public static int readInt(final byte @NotNull [] bytes, final int offset) {
        // All 32 bits are used, so bytes 0x80 00 00 00 read back as Integer.MIN_VALUE.
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    public static void writeLong(final long value, final byte @NotNull [] bytes, final int offset) {
        writeInt((int) (value >>> 32), bytes, offset);
        writeInt((int) value, bytes, offset + 4);
    }

    public static long readLong(final byte @NotNull [] bytes, final int offset) {
        // The low half is masked with 0xFFFFFFFFL; without the mask, a low int with its top bit
        // set would sign-extend and fill the high 32 bits with ones.
        return ((long) readInt(bytes, offset) << 32) | (readInt(bytes, offset + 4) & 0xFFFFFFFFL);
    }

    /**
     * Two lower-case hex digits per byte, without separators.
     */
    public static @NotNull String toHex(final byte @NotNull [] bytes) {
        final char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The signed byte sign-extends when shifted, and & 0xF keeps only the high nibble:
            // byte 0xAB gives indexes 10 and 11, so "ab". An empty array gives "".
            chars[2 * i] = HEX[(bytes[i] >>> 4) & 0xF];
            chars[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(chars);
    }
}
