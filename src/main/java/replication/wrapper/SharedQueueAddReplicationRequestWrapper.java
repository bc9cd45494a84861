/*
 * Wrapper over SharedQueueAddReplicationRequest whose getters forward one-to-one under the same
 * names. It adds no state of its own. Since the delegate's type is
 * "SharedQueueAddReplicationRequest" and its request name is the shared name, those are what this
 * wrapper reports too.
 */
package replication.wrapper;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import client.ClientRef;
import config2.ConnectionRegistry.ConnectionEntry;
import publish.PublishMessage;
import replication.queue.SharedQueueAddReplicationRequest;
import request.KeyedRequest;

public class SharedQueueAddReplicationRequestWrapper implements KeyedRequest {

    @NotNull
    private final SharedQueueAddReplicationRequest delegate;

    public SharedQueueAddReplicationRequestWrapper(@NotNull SharedQueueAddReplicationRequest delegate) {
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
        return delegate.getSharedName();
    }

    /**
     * Returns the delegate's message reference; nothing is copied, so changes to that message
     * object show up here.
     */
    public @NotNull PublishMessage getQueueItem() {
        return delegate.getQueueItem();
    }

    public long getOffset() {
        return delegate.getOffset();
    }

    public @NotNull ConnectionEntry getState() {
        return delegate.getState();
    }

    public @NotNull ClientRef getMarker() {
        return delegate.getMarker();
    }

    /**
     * Forwards the delegate's count unchanged. A request built by
     * VersionedQueueAddReplicationRequest.toSharedQueueAddReplicationRequest therefore reports 0
     * here.
     */
    public int getCount() {
        return delegate.getCount();
    }

    public @NotNull SharedQueueAddReplicationRequest getDelegate() {
        return delegate;
    }
}
