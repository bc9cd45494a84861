/*
 * Binds SubscriptionPersistence to SubscriptionPersistenceImpl through an injected provider, so
 * callers of the interface get the implementation.
 */
package providers;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import persistence.SubscriptionPersistence;
import sessionstorage.SubscriptionPersistenceImpl;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Hands out the file store of the client session subscriptions as the
 * {@link SubscriptionPersistence}.
 */
public class SubscriptionPersistenceProvider implements Provider<SubscriptionPersistence> {

    private final @NotNull Provider<SubscriptionPersistenceImpl> persistence;

    @Inject
    public SubscriptionPersistenceProvider(final @NotNull Provider<SubscriptionPersistenceImpl> persistence) {
        this.persistence = persistence;
    }

    @Override
    public @NotNull SubscriptionPersistence get() {
        // Asks the wrapped provider on every call, so whether callers share one instance or get
        // new ones depends on how SubscriptionPersistenceImpl is scoped.
        return persistence.get();
    }
}
