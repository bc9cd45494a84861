/*
 * Lets a GroupedCallback handle SharedQueueReplicationRequestWrapper requests. extract returns the
 * wrapped QueueBatchedAddReplicationRequest through getDelegate, and the same-type forwarding base
 * keeps Void as the result type on both sides.
 */
package mapper;

import replication.queue.QueueBatchedAddReplicationRequest;
import replication.wrapper.SharedQueueReplicationRequestWrapper;

import app.routing.GroupedCallback;

import callback.ForwardingCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class RequestMapper extends ForwardingCallback.SameTypeForwardingCallback<Void, SharedQueueReplicationRequestWrapper, QueueBatchedAddReplicationRequest> {

    public RequestMapper(@NotNull GroupedCallback callback) {
        super(callback);
    }

    @Override
    protected @NotNull QueueBatchedAddReplicationRequest extract(@NotNull SharedQueueReplicationRequestWrapper request) {
        return request.getDelegate();
    }
}
