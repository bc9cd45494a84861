/*
 * Adapts a VersionedQueueAddReplicationRequest for a SequencedCallback. extract converts the
 * request with toQueueAddReplicationRequest, and the SameTypeForwardingCallback base keeps Void as
 * the result type on both sides.
 */
package mapper;

import replication.queue.QueueAddReplicationRequest;
import replication.wrapper.VersionedQueueAddReplicationRequest;

import app.routing.SequencedCallback;

import callback.ForwardingCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ClusterMapper extends ForwardingCallback.SameTypeForwardingCallback<Void, VersionedQueueAddReplicationRequest, QueueAddReplicationRequest> {

    public ClusterMapper(@NotNull SequencedCallback callback) {
        super(callback);
    }

    @Override
    protected @NotNull QueueAddReplicationRequest extract(@NotNull VersionedQueueAddReplicationRequest request) {
        return request.toQueueAddReplicationRequest();
    }
}
