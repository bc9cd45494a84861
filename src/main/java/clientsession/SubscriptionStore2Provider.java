/*
 * Exposes the client session subscription persistence under the SubscriptionStore2 type by
 * returning whatever the injected provider gives on each call, so the binding scope of
 * ClientSessionSubscriptionPersistence decides whether callers share one instance.
 */
package clientsession;

import app.clientsession.ClientSessionSubscriptionPersistence;
import app.clientsession.SubscriptionStore2;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Hands out the client session subscription persistence as the {@link SubscriptionStore2}.
 */
public class SubscriptionStore2Provider implements Provider<SubscriptionStore2> {

    private final @NotNull Provider<ClientSessionSubscriptionPersistence> persistence;

    @Inject
    public SubscriptionStore2Provider(final @NotNull Provider<ClientSessionSubscriptionPersistence> persistence) {
        this.persistence = persistence;
    }

    @Override
    public @NotNull SubscriptionStore2 get() {
        return persistence.get();
    }
}
