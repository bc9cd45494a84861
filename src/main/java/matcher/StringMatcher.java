package matcher;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Implementations only need match(String); matchesKey falls back to matching the key alone unless
 * overridden to inspect the value as well.
 */
public interface StringMatcher {

    /**
     * Returns if the pattern matches the provided value.
     * @param value the value to match the pattern against.
     * @return <code>true</code> if, and only if the pattern matches with the value, <code>false</code> otherwise.
     */
    boolean match(@NotNull String value);

    /**
     * Returns whether the pattern matches for the given key and value. By default only the key is matched and the
     * value is ignored.
     *
     * @param key        the key to match the pattern against.
     * @param value      the value belonging to the key.
     * @return <code>true</code> if, and only if this pattern matches, <code>false</code> otherwise.
     */
    default boolean matchesKey(@NotNull final String key, @NotNull final String value) {
        return match(key);
    }

}
