/*
 * Provides the client tab: it hands the client repository, event bus and TAB_ID to AbstractTab,
 * and its createView builds a ClientGrid whose client actions and IP address display depend on the
 * current user's permissions.
 */
package app.ui.pagination;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import clients.PersistedClient;

import app.controlcenter.ControlCenterService;
import repository.ClientRepository;
import auth.PermissionChecks;
import controlcenter.model.CountingEventBus;

import javax.inject.Inject;

public class ClientTab extends AbstractTab<String, PersistedClient> {

    public static final @NotNull String TAB_ID = "client";

    private final @NotNull ControlCenterService controlCenterService;

    @Inject
    public ClientTab(
            final @NotNull ControlCenterService controlCenterService,
            final @NotNull ClientRepository<PersistedClient> clientRepository,
            final @NotNull CountingEventBus eventBus) {
        super(clientRepository, eventBus, TAB_ID);
        this.controlCenterService = controlCenterService;
    }

    @Override
    public @NotNull ClientGridBase<PersistedClient> createView() {
        final boolean showActions;
        final boolean showAddress;
        // Without a user resolver or a session, the user cannot be identified, so both client
        // actions and IP addresses stay hidden.
        if (userResolver != null && getCurrentUI().getSession() != null) {
            final String username = userResolver.getUsername(getCurrentUI());
            showActions = PermissionChecks.canViewClientDetails(controlCenterService, username);
            showAddress = PermissionChecks.canSeeIp(controlCenterService, username);
        } else {
            showActions = false;
            showAddress = false;
        }
        return new ClientGrid(this, showActions, showAddress);
    }
}
