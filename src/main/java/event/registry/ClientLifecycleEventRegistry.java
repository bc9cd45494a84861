/*
 * Extension-facing event registry that rejects a null provider and passes any other provider to
 * the injected listener registry. That registry decides whether the provider is stored and under
 * which extension id.
 */
package event.registry;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.events.EventRegistry;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ClientLifecycleEventRegistry implements EventRegistry {

    @NotNull
    private final ClientLifecycleListenerRegistry registry;

    @Inject
    public ClientLifecycleEventRegistry(final @NotNull ClientLifecycleListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void setClientLifecycleEventListener(
            final @NotNull ClientLifecycleEventListenerProvider provider) {
        // checkNotNull throws a NullPointerException carrying this message.
        Preconditions.checkNotNull(provider, "ClientLifecycleEventListenerProvider must never be null");

        registry.addListener(provider);
    }

}
