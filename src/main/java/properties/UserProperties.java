/*
 * Keeps a packet's user properties as an immutable list in their given order, and compares, hashes
 * and prints by that list. Both getters return the same list.
 */
package properties;

import app.userproperties.UserProperty;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

/**
 * The user properties of a packet, in the order they were sent.
 */
public class UserProperties {

    public static final @NotNull UserProperties NO_USER_PROPERTIES = new UserProperties(ImmutableList.of());

    private final @NotNull ImmutableList<UserProperty> properties;

    private UserProperties(final @NotNull ImmutableList<UserProperty> properties) {
        this.properties = properties;
    }

    public static @NotNull UserProperties of(final @NotNull List<UserProperty> properties) {
        // Empty input returns the shared empty constant, so every empty instance made here is the
        // same object. Other input is copied, so later changes to the caller's list do not show
        // here, and a null element throws.
        return properties.isEmpty() ? NO_USER_PROPERTIES : new UserProperties(ImmutableList.copyOf(properties));
    }

    public @NotNull ImmutableList<UserProperty> getProperties() {
        return properties;
    }

    public @NotNull ImmutableList<UserProperty> asList() {
        return properties;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Order counts: the same properties in a different order are unequal.
        return o instanceof UserProperties && properties.equals(((UserProperties) o).properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }

    @Override
    public @NotNull String toString() {
        return properties.toString();
    }
}
