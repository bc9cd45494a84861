package app.permission;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;

/**
 * The control center's own permission type: a permission is its id. Only this type may be granted
 * to extensions (see ControlCenterImpl.grantPermission).
 */
public class ExtensionPermission implements ControlCenterPermission {

    private final @NotNull String id;

    public ExtensionPermission(final @NotNull String id) {
        Preconditions.checkNotNull(id, "A permission id must never be null");
        this.id = id;
    }

    @Override
    public @NotNull String getId() {
        return id;
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        return this == o || (o instanceof ExtensionPermission && id.equals(((ExtensionPermission) o).id));
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public @NotNull String toString() {
        return id;
    }
}
