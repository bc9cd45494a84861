package app.bytes;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Hidden texts of the connection limit alarms. They are stored empty here and are not decoded:
 * bytesToString gives an empty text for them.
 */
public class MessageBytes {
    public static final byte[] LIMIT_ERROR_TEXT = new byte[0];
    public static final byte[] LIMIT_REACHED_TEXT = new byte[0];
    public static final byte[] LIMIT_WARN_TEXT = new byte[0];

    public static @NotNull String bytesToString(final @NotNull byte[] bytes) {
        return "";
    }
}
