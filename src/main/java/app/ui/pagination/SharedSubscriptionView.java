/*
 * Tab that builds the shared subscription grid for the current user and decides, once per grid,
 * whether topic links are shown as permitted.
 */
package app.ui.pagination;

import app.controlcenter.ControlCenterService;
import auth.PermissionChecks;
import cluster.sharedsubscription.SharedSubscriptionKey;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import controlcenter.model.CountingEventBus;
import repository.ClientRepository;

import javax.inject.Inject;

public class SharedSubscriptionView
        extends AbstractTab<String, SharedSubscriptionKey> {

    public static final String VIEW_ID = "shared-subscriptions";

    private final @NotNull ControlCenterService authService;

    @Inject
    public SharedSubscriptionView(
            final @NotNull ControlCenterService authService,
            final @NotNull ClientRepository<SharedSubscriptionKey> repository,
            final @NotNull CountingEventBus eventBus) {
        super(repository, eventBus, VIEW_ID);
        this.authService = authService;
    }

    public @NotNull SharedSubscriptionGrid createGrid() {
        final boolean permitted;
        // With no user resolver or no session, the grid is built unpermitted; otherwise the
        // resolved username is checked against the control center service.
        if (userResolver == null || getCurrentUI().getSession() == null) {
            permitted = false;
        } else {
            final String user = userResolver.getUsername(getCurrentUI());
            permitted = PermissionChecks.canViewSharedSubscriptions(authService, user);
        }
        return new SharedSubscriptionGrid(this, permitted);
    }

    @Override
    public @NotNull ClientGridBase<SharedSubscriptionKey> createView() {
        // Each view the tab creates is a fresh grid, so the permission is checked again every
        // time.
        return createGrid();
    }
}
