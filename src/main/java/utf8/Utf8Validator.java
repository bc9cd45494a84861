package utf8;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Checks that a string is a well-formed MQTT UTF-8 string: no U+0000 and no unpaired surrogate;
 * when strict, also no control characters (U+0001 to U+001F and U+007F to U+009F).
 */
public final class Utf8Validator {

    private Utf8Validator() {
    }

    public static boolean isValid(final @NotNull String value, final boolean strict) {
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '\u0000') {
                return false;
            }
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(i + 1))) {
                    return false;
                }
                i++;
                continue;
            }
            if (Character.isLowSurrogate(c)) {
                return false;
            }
            if (strict && (c <= '\u001F' || (c >= '\u007F' && c <= '\u009F'))) {
                return false;
            }
        }
        return true;
    }
}
