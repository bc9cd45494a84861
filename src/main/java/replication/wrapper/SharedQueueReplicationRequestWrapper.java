/*
 * Adapts a QueueBatchedAddReplicationRequest, which carries a list of messages, to shared-queue
 * accessor names. clientId becomes shared name, shared becomes enabled, settings becomes state,
 * retained becomes durable and queue becomes marker. The one offset is the delegate's last packet
 * id, covering the whole list. Type and name come from the delegate.
 */
package replication.wrapper;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import client.ClientRef;
import config2.ConnectionRegistry.ConnectionEntry;
import publish.PublishMessage;
import replication.queue.QueueBatchedAddReplicationRequest;
import request.KeyedRequest;

import java.util.List;

public class SharedQueueReplicationRequestWrapper implements KeyedRequest {

    @NotNull
    private final QueueBatchedAddReplicationRequest delegate;

    public SharedQueueReplicationRequestWrapper(@NotNull QueueBatchedAddReplicationRequest delegate) {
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
     * Returns whatever list the delegate returns; this wrapper makes no copy, so any changes to
     * that list are shared.
     */
    public @NotNull List<PublishMessage> getQueueItems() {
        return delegate.getMessages();
    }

    /**
     * One value stands for the batch: the delegate's last packet id. For a batch of three
     * messages, the offset refers to the last of them, not the first.
     */
    public long getOffset() {
        return delegate.getLastPacketId();
    }

    public @NotNull ConnectionEntry getState() {
        return delegate.getSettings();
    }

    /**
     * Durable is taken from the delegate's retained flag, matching
     * QueueAddReplicationRequestWrapper.
     */
    public boolean isDurable() {
        return delegate.isRetained();
    }

    public @NotNull ClientRef getMarker() {
        return delegate.getQueue();
    }

    public @NotNull QueueBatchedAddReplicationRequest getDelegate() {
        return delegate;
    }
}
