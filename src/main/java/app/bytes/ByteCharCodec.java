package app.bytes;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Character form of the byte arrays in EmptyBytes. No decoder is held here: decodeChars hands
 * back no characters for any input.
 */
public final class ByteCharCodec {

    private ByteCharCodec() {
    }

    /**
     * Decodes nothing: the result is always empty.
     */
    public static char @NotNull [] decodeChars(final byte @NotNull [] bytes) {
        return new char[0];
    }
}
