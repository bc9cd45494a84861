/*
 * Paging tab for retained entries, named "retained", which it passes to its base along with the
 * repository and event bus. Its view is a TelmeLinGrid whose topic links show payloads only when a
 * user resolver, a session and a passing permission check are all present.
 */
package app.ui.pagination;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import controlcenter.model.CountingEventBus;
import repository.ClientRepository;
import retained2.EntryRecord;
import auth.PermissionChecks;
import app.controlcenter.ControlCenterService;

import javax.inject.Inject;

public class RetainedMessagesPagination extends AbstractTab<String, EntryRecord> {


    public static final String NAME = "retained";

    @NotNull
    private final ControlCenterService telmeLinService;

    @Inject
    public RetainedMessagesPagination(@NotNull final ControlCenterService telmeLinService,
            @NotNull final ClientRepository<EntryRecord> repository,
            @NotNull final CountingEventBus eventBus) {

        super(repository, eventBus, NAME);
        this.telmeLinService = telmeLinService;
    }

    @NotNull
    public TelmeLinGrid buildGrid() {
        // Short-circuits: without a resolver or a session, the permission check is never called
        // and payloads stay hidden.
        final boolean isAdmin = userResolver != null && getCurrentUI().getSession() != null &&
                PermissionChecks.canSeeTopicAndPayload(telmeLinService,
                        userResolver.getUsername(getCurrentUI()));
        return new TelmeLinGrid(this, isAdmin);
    }

    @Override
    @NotNull
    public ClientGridBase<EntryRecord> createView() {
        return buildGrid();
    }
}
