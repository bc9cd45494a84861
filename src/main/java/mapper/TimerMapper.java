/*
 * Lets an IndexedCallback handle SharedQueueAddReplicationRequestWrapper requests by unwrapping
 * the SharedQueueAddReplicationRequest with getDelegate. ServerMapper reaches the same request
 * type by converting a versioned request instead.
 */
package mapper;

import replication.queue.SharedQueueAddReplicationRequest;
import replication.wrapper.SharedQueueAddReplicationRequestWrapper;

import app.routing.IndexedCallback;

import callback.ForwardingCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class TimerMapper extends ForwardingCallback.SameTypeForwardingCallback<Void, SharedQueueAddReplicationRequestWrapper, SharedQueueAddReplicationRequest> {

    public TimerMapper(@NotNull IndexedCallback callback) {
        super(callback);
    }

    @Override
    protected @NotNull SharedQueueAddReplicationRequest extract(@NotNull SharedQueueAddReplicationRequestWrapper request) {
        return request.getDelegate();
    }
}
