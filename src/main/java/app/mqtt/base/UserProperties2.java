/*
 * Wraps an immutable list of user properties: every factory ends in of(ImmutableList), which turns
 * an empty list into the shared EMPTY instance, and equality, hash and string form all come from
 * the wrapped list.
 */
package app.mqtt.base;

import app.userproperties.UserProperty;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

/**
 * The user properties of an MQTT packet, an immutable list of name/value pairs.
 */
public class UserProperties2 {

    /**
     * Every empty input resolves to this one instance, so empty properties cost no new object.
     */
    public static final @NotNull UserProperties2 EMPTY = new UserProperties2(ImmutableList.of());

    private final @NotNull ImmutableList<UserProperty> properties;

    /**
     * Private, so instances come only through the factories and their empty check.
     */
    private UserProperties2(final @NotNull ImmutableList<UserProperty> properties) {
        this.properties = properties;
    }

    public static @NotNull UserProperties2 of(final @NotNull ImmutableList<UserProperty> properties) {
        return properties.isEmpty() ? EMPTY : new UserProperties2(properties);
    }

    public static @NotNull UserProperties2 of(final @NotNull List<UserProperty> properties) {
        // ImmutableList.copyOf takes a snapshot of the list and throws on a null element, then the
        // empty check above applies.
        return of(ImmutableList.copyOf(properties));
    }

    /**
     * Gives the same result as of(List) for the same input.
     */
    public static @NotNull UserProperties2 from(final @NotNull List<UserProperty> properties) {
        return of(ImmutableList.copyOf(properties));
    }

    /**
     * asList, getProperties and getUserProperties all return this same list.
     */
    public @NotNull ImmutableList<UserProperty> asList() {
        return properties;
    }

    public @NotNull ImmutableList<UserProperty> getProperties() {
        return properties;
    }

    public @NotNull ImmutableList<UserProperty> getUserProperties() {
        return properties;
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    @Override
    public boolean equals(final Object o) {
        // Equal when both lists hold equal properties in the same order, since ImmutableList
        // equality is positional.
        return this == o || (o instanceof UserProperties2 && properties.equals(((UserProperties2) o).properties));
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
