/*
 * An immutable pair of a required first string and an optional second string, with value equality
 * so it can serve as a map or set key.
 */
package common;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Objects;

/**
 * Two strings, for example a topic and its shared group (the second may be null).
 */
public class StringPair {

    private final @NotNull String first;
    private final @Nullable String second;

    public StringPair(final @NotNull String first, final @Nullable String second) {
        this.first = first;
        this.second = second;
    }

    public @NotNull String getFirst() {
        return first;
    }

    public @Nullable String getSecond() {
        return second;
    }

    /**
     * getKey and getTopic both return first, and getValue returns second; these names are aliases
     * for the same two fields.
     */
    public @NotNull String getKey() {
        return first;
    }

    public @Nullable String getValue() {
        return second;
    }

    public @NotNull String getTopic() {
        return first;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StringPair)) {
            return false;
        }
        final StringPair that = (StringPair) o;
        // second may be null, so it is compared with Objects.equals, while first is compared
        // directly as non-null.
        return first.equals(that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public @NotNull String toString() {
        // A null second prints as "null", so ("a/b", null) gives (a/b, null).
        return "(" + first + ", " + second + ")";
    }
}
