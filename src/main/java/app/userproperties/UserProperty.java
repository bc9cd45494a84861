/*
 * Holds one name/value pair and compares, hashes and prints it by both parts.
 */
package app.userproperties;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Objects;

/**
 * One MQTT user property: a name and a value.
 */
public class UserProperty {

    private final @NotNull String name;
    private final @NotNull String value;

    public UserProperty(final @NotNull String name, final @Nullable String value) {
        this.name = name;
        // A null value becomes an empty string, so equals and hashCode can use value without a
        // null check.
        this.value = value == null ? "" : value;
    }

    public static @NotNull UserProperty of(final @NotNull String name, final @Nullable String value) {
        return new UserProperty(name, value);
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // instanceof, so an instance of a subclass can equal a plain UserProperty with the same
        // name and value.
        if (!(o instanceof UserProperty)) {
            return false;
        }
        final UserProperty that = (UserProperty) o;
        return name.equals(that.name) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public @NotNull String toString() {
        // For example, of("a", null) prints as "a=".
        return name + "=" + value;
    }
}
