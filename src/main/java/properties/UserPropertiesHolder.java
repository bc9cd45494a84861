/*
 * Wraps a packet's user properties in an immutable list. Both getters return that same list, and
 * isEmpty reports whether it has no entries.
 */
package properties;

import app.userproperties.UserProperty;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

/**
 * Holds the user properties of a packet as handed out with packet information.
 */
public class UserPropertiesHolder {

    private final @NotNull ImmutableList<UserProperty> userProperties;

    private UserPropertiesHolder(final @NotNull ImmutableList<UserProperty> userProperties) {
        this.userProperties = userProperties;
    }

    public static @NotNull UserPropertiesHolder of(final @NotNull List<UserProperty> userProperties) {
        // Copies on every call, even for an empty list, so there is no shared empty instance;
        // later changes to the caller's list do not show here.
        return new UserPropertiesHolder(ImmutableList.copyOf(userProperties));
    }

    public @NotNull ImmutableList<UserProperty> getUserProperties() {
        return userProperties;
    }

    public @NotNull ImmutableList<UserProperty> asList() {
        return userProperties;
    }

    public boolean isEmpty() {
        return userProperties.isEmpty();
    }
}
