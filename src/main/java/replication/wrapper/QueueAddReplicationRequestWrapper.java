/*
 * Adapts a QueueAddReplicationRequest to the accessor names used by the shared-queue requests,
 * with each getter forwarding to exactly one delegate getter. The mapping is clientId to shared
 * name, packetId to offset, settings to state, retained to durable and queue to marker. The type
 * and name come straight from the delegate, so the wrapper reports the delegate's own request
 * type.
 */
package replication.wrapper;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import client.ClientRef;
import config2.ConnectionRegistry.ConnectionEntry;
import publish.PublishMessage;
import replication.queue.QueueAddReplicationRequest;
import request.KeyedRequest;

public class QueueAddReplicationRequestWrapper implements KeyedRequest {

    @NotNull
    private final QueueAddReplicationRequest delegate;

    public QueueAddReplicationRequestWrapper(@NotNull QueueAddReplicationRequest delegate) {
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

    public @NotNull PublishMessage getQueueItem() {
        return delegate.getMessage();
    }

    public long getOffset() {
        return delegate.getPacketId();
    }

    public @NotNull ConnectionEntry getState() {
        return delegate.getSettings();
    }

    /**
     * Durable is read from the delegate's retained flag; no other delegate flag is consulted.
     */
    public boolean isDurable() {
        return delegate.isRetained();
    }

    public @NotNull ClientRef getMarker() {
        return delegate.getQueue();
    }

    /**
     * Returns the same instance that was wrapped, so callers can pass the original request on
     * without rebuilding it.
     */
    public @NotNull QueueAddReplicationRequest getDelegate() {
        return delegate;
    }
}
