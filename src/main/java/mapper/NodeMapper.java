/*
 * Lets a SequencedCallback handle QueueAddReplicationRequestWrapper requests by unwrapping them
 * with getDelegate. ClusterMapper converts a versioned request for the same callback type instead;
 * both keep a Void result.
 */
package mapper;

import replication.queue.QueueAddReplicationRequest;
import replication.wrapper.QueueAddReplicationRequestWrapper;

import app.routing.SequencedCallback;

import callback.ForwardingCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class NodeMapper extends ForwardingCallback.SameTypeForwardingCallback<Void, QueueAddReplicationRequestWrapper, QueueAddReplicationRequest> {

    public NodeMapper(@NotNull SequencedCallback callback) {
        super(callback);
    }

    @Override
    protected @NotNull QueueAddReplicationRequest extract(@NotNull QueueAddReplicationRequestWrapper request) {
        return request.getDelegate();
    }
}
