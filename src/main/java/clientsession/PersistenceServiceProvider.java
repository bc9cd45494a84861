/*
 * Exposes the client session persistence under the PersistenceService type by returning whatever
 * the injected provider gives on each call, so the binding scope of ClientSessionPersistence
 * decides whether callers share one instance.
 */
package clientsession;

import app.clientsession.ClientSessionPersistence;
import app.clientsession.PersistenceService;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Hands out the client session persistence as the {@link PersistenceService}.
 */
public class PersistenceServiceProvider implements Provider<PersistenceService> {

    private final @NotNull Provider<ClientSessionPersistence> persistence;

    @Inject
    public PersistenceServiceProvider(final @NotNull Provider<ClientSessionPersistence> persistence) {
        this.persistence = persistence;
    }

    @Override
    public @NotNull PersistenceService get() {
        return persistence.get();
    }
}
