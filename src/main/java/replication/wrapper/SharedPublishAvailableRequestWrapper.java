/*
 * Adapts a QueueAddRequest to shared-queue accessor names. clientId maps to shared name, shared to
 * enabled, message to queue item and persistent to durable, while retained keeps its name. Type
 * and name are forwarded from the delegate.
 */
package replication.wrapper;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import publish.PublishMessage;
import replication.queue.QueueAddRequest;
import request.KeyedRequest;

public class SharedPublishAvailableRequestWrapper implements KeyedRequest {

    @NotNull
    private final QueueAddRequest delegate;

    public SharedPublishAvailableRequestWrapper(@NotNull QueueAddRequest delegate) {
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

    public @NotNull PublishMessage getQueueItem() {
        return delegate.getMessage();
    }

    /**
     * Retained and durable are separate flags here: isRetained reads the delegate's retained flag,
     * while isDurable below reads persistent, so the two can differ.
     */
    public boolean isRetained() {
        return delegate.isRetained();
    }

    public boolean isDurable() {
        return delegate.isPersistent();
    }

    /**
     * Hands back the original QueueAddRequest for code that needs its full interface.
     */
    public @NotNull QueueAddRequest getDelegate() {
        return delegate;
    }
}
