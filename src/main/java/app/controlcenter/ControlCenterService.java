/*
 * Declares the control center's contract: it builds the tree of extension views, posts and
 * dismisses notifications, and grants and checks permissions. It also installs plain or enhanced
 * authenticators and tracks the roles of users so they can be disconnected. Views handed to
 * registerView or setViewTree are the same ExtensionView type that ExtensionViewImpl wraps.
 */
package app.controlcenter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterEnhancedAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.Notification;

import classloader.ExtensionClassLoader;
import dashboard.metrics.DashboardEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public interface ControlCenterService {

    /**
     * Maps each parent view to the list of its child views.
     */
    void setViewTree(@NotNull final Map<ExtensionView, @NotNull List<ExtensionView>> views);

    void registerView(@NotNull final ExtensionView view);

    void addNotification(@NotNull Notification notification);

    void dismissNotification(@NotNull Notification notification);

    /**
     * Ties the granted permission to the class loader passed with it.
     */
    void grantPermission(@NotNull ControlCenterPermission permission, @NotNull ExtensionClassLoader classLoader);

    @NotNull
    Set<ControlCenterPermission> getPermissions();

    /**
     * Checks a role name against a permission id, both given as plain strings.
     */
    boolean hasPermission(final @NotNull String role, final @NotNull String permission);

    void setAuthenticator(@NotNull ControlCenterAuthenticator authenticator);

    void setEnhancedAuthenticator(@NotNull ControlCenterEnhancedAuthenticator authenticator);

    @NotNull
    List<DashboardEvent> getViews();

    void setRoles(@NotNull String username, @NotNull Set<String> roles);

    void disconnectUser(@NotNull String username);

    /**
     * Can return null instead of a set, so callers must check before use.
     */
    @Nullable
    Set<String> getRoles(@NotNull String role);

    boolean isEnabled();
}
