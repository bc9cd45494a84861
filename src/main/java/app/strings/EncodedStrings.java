package app.strings;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Text that the license code keeps encoded. No encoded form ships with the program and no
 * decoder is held here: decode hands back no text for any input.
 */
public final class EncodedStrings {

    public static final byte @NotNull [] MISSING_FILE_LOG = new byte[0];
    public static final byte @NotNull [] UNREADABLE_FILE_LOG = new byte[0];
    public static final byte @NotNull [] MANAGER_REFRESH_TASK = new byte[0];
    public static final byte @NotNull [] REGISTRY_RELOAD_TASK = new byte[0];

    private EncodedStrings() {
    }

    /**
     * Decodes nothing: the result is always empty.
     */
    public static @NotNull String decode(final byte @NotNull [] encoded) {
        return "";
    }
}
