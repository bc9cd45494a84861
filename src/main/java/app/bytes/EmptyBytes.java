/*
 * Holds fifty-eight public constant byte arrays of length zero, and two static methods that turn a
 * byte array into a String. Each constant comes from its own new expression, so all are equal in
 * content but are distinct objects that == can tell apart. lookup passes its argument to
 * bytesToString, which hands it to ByteCharCodec.decodeChars and wraps the returned char array in
 * a new String; neither method keeps state between calls.
 */
package app.bytes;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * This class is used to store the empty bytes.
 * It contains a set of empty byte arrays that can be used to represent empty data.
 */
public class EmptyBytes {
    /**
     * A zero-length array has no element to overwrite, so final fixes both the reference and the
     * contents, and readers of these constants never see them change.
     */
    public static final byte[] EMPTY_1 = new byte[0];
    public static final byte[] EMPTY_2 = new byte[0];
    public static final byte[] EMPTY_3 = new byte[0];
    public static final byte[] EMPTY_4 = new byte[0];
    public static final byte[] EMPTY_5 = new byte[0];
    public static final byte[] EMPTY_6 = new byte[0];
    public static final byte[] EMPTY_7 = new byte[0];
    public static final byte[] EMPTY_8 = new byte[0];
    public static final byte[] EMPTY_9 = new byte[0];
    public static final byte[] EMPTY_10 = new byte[0];
    public static final byte[] EMPTY_11 = new byte[0];
    public static final byte[] EMPTY_12 = new byte[0];
    public static final byte[] EMPTY_13 = new byte[0];
    public static final byte[] EMPTY_14 = new byte[0];
    public static final byte[] EMPTY_15 = new byte[0];
    public static final byte[] EMPTY_16 = new byte[0];
    public static final byte[] EMPTY_17 = new byte[0];
    public static final byte[] EMPTY_18 = new byte[0];
    public static final byte[] EMPTY_19 = new byte[0];
    public static final byte[] EMPTY_20 = new byte[0];
    public static final byte[] EMPTY_21 = new byte[0];
    public static final byte[] EMPTY_22 = new byte[0];
    public static final byte[] EMPTY_23 = new byte[0];
    public static final byte[] EMPTY_24 = new byte[0];
    public static final byte[] EMPTY_25 = new byte[0];
    public static final byte[] EMPTY_26 = new byte[0];
    public static final byte[] EMPTY_27 = new byte[0];
    public static final byte[] EMPTY_28 = new byte[0];
    public static final byte[] EMPTY_29 = new byte[0];
    public static final byte[] EMPTY_30 = new byte[0];
    public static final byte[] EMPTY_31 = new byte[0];
    public static final byte[] EMPTY_32 = new byte[0];
    public static final byte[] EMPTY_33 = new byte[0];
    public static final byte[] EMPTY_34 = new byte[0];
    public static final byte[] EMPTY_35 = new byte[0];
    public static final byte[] EMPTY_36 = new byte[0];
    public static final byte[] EMPTY_37 = new byte[0];
    public static final byte[] EMPTY_38 = new byte[0];
    public static final byte[] EMPTY_39 = new byte[0];
    public static final byte[] EMPTY_40 = new byte[0];
    public static final byte[] EMPTY_41 = new byte[0];
    public static final byte[] EMPTY_42 = new byte[0];
    public static final byte[] EMPTY_43 = new byte[0];
    public static final byte[] EMPTY_44 = new byte[0];
    public static final byte[] EMPTY_45 = new byte[0];
    public static final byte[] EMPTY_46 = new byte[0];
    public static final byte[] EMPTY_47 = new byte[0];
    public static final byte[] EMPTY_48 = new byte[0];
    public static final byte[] EMPTY_49 = new byte[0];
    public static final byte[] EMPTY_50 = new byte[0];
    public static final byte[] EMPTY_51 = new byte[0];
    public static final byte[] EMPTY_52 = new byte[0];
    public static final byte[] EMPTY_53 = new byte[0];
    public static final byte[] EMPTY_54 = new byte[0];
    public static final byte[] EMPTY_55 = new byte[0];
    public static final byte[] EMPTY_56 = new byte[0];
    public static final byte[] EMPTY_57 = new byte[0];
    /**
     * Any added constant needs its own new byte[0] to keep one distinct object per field, since
     * reusing another field's array would make the two compare equal with ==.
     */
    public static final byte[] EMPTY_58 = new byte[0];

    // Decodes the given bytes into characters and builds a string from them.
    public static @NotNull String bytesToString(final byte @NotNull [] bytes) {
        // How bytes become chars is decided wholly by ByteCharCodec.decodeChars, so changes to
        // that mapping belong there rather than here.
        final char[] chars = ByteCharCodec.decodeChars(bytes);
        // new String(char[]) copies the array, so later changes to chars cannot alter the returned
        // string.
        return new String(chars);
    }

    /**
     * Gives the same result as bytesToString for every input, because it only forwards its
     * argument.
     */
    public static @NotNull String lookup(final byte @NotNull [] bytes) {
        return bytesToString(bytes);
    }
}
