/*
 * Adapts a QueueBatchedAddRequest to shared-queue accessor names. clientId maps to shared name,
 * shared to enabled, messages to queue items and retained to durable. Unlike the replication batch
 * wrapper it exposes no offset, state or marker. Type and name are the delegate's.
 */
package replication.wrapper;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import publish.PublishMessage;
import replication.queue.QueueBatchedAddRequest;
import request.KeyedRequest;

import java.util.List;

public class SharedSubscriptionListRequestWrapper implements KeyedRequest {

    @NotNull
    private final QueueBatchedAddRequest delegate;

    public SharedSubscriptionListRequestWrapper(@NotNull QueueBatchedAddRequest delegate) {
        this.delegate = delegate;
    }

    @Override
    public @NotNull String getRequestType() {
        return delegate.getRequestType();
    }

    @Override
    public @NotNull String getRequestName() {
        return delegate.getRequestName();
    }

    public @NotNull String getSharedName() {
        return delegate.getClientId();
    }

    public boolean isEnabled() {
        return delegate.isShared();
    }

    /**
     * The list type marks each element as non-null. The list object is the delegate's own,
     * returned without copying.
     */
    public @NotNull List<@NotNull PublishMessage> getQueueItems() {
        return delegate.getMessages();
    }

    public boolean isDurable() {
        return delegate.isRetained();
    }

    public @NotNull QueueBatchedAddRequest getDelegate() {
        return delegate;
    }
}
