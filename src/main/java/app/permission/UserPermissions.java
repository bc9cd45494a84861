package app.permission;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ModifiableControlCenterPermissions;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The control center permissions that the login extensions grant a user, by permission id.
 */
public class UserPermissions implements ModifiableControlCenterPermissions {

    private final @NotNull Set<String> permissionIds = ConcurrentHashMap.newKeySet();
    private volatile boolean explicitlySet = false;

    public void add(final @NotNull ControlCenterPermission permission) {
        permissionIds.add(permission.getId());
        explicitlySet = true;
    }

    public void remove(final @NotNull ControlCenterPermission permission) {
        permissionIds.remove(permission.getId());
        explicitlySet = true;
    }

    /**
     * @return the ids of the granted permissions
     */
    public @NotNull Set<String> asSet() {
        return Set.copyOf(permissionIds);
    }

    /**
     * @return true once an extension changed the permissions, even when none is left
     */
    public boolean isExplicitlySet() {
        return explicitlySet;
    }
}
