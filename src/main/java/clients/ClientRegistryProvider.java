/*
 * Supplies the client registry by building a ClientRegistryImpl over the injected queue
 * persistence and queued message store. Each get call returns a new registry with its own empty
 * channel map, so channels bound through one instance are not visible through another.
 */
package clients;

import clientqueue.AsyncPersistence;
import clientqueue.QueuedMessageStore;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import publish2.ClientRegistry;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The registry of this node's clients, over the client queue persistence.
 */
public class ClientRegistryProvider implements Provider<ClientRegistry> {

    private final @NotNull AsyncPersistence queues;
    private final @NotNull QueuedMessageStore queuedMessages;

    @Inject
    public ClientRegistryProvider(final @NotNull AsyncPersistence queues, final @NotNull QueuedMessageStore queuedMessages) {
        this.queues = queues;
        this.queuedMessages = queuedMessages;
    }

    @Override
    public @NotNull ClientRegistry get() {
        return new ClientRegistryImpl(queues, queuedMessages);
    }
}
