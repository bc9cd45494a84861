/*
 * Lets an IndexedCallback serve VersionedQueueAddReplicationRequest requests. extract converts
 * each one with toSharedQueueAddReplicationRequest, the request type IndexedCallback casts to
 * before handing it to ClientQueueImpl.process.
 */
package mapper;

import replication.queue.SharedQueueAddReplicationRequest;
import replication.wrapper.VersionedQueueAddReplicationRequest;

import app.routing.IndexedCallback;

import callback.ForwardingCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ServerMapper extends ForwardingCallback.SameTypeForwardingCallback<Void, VersionedQueueAddReplicationRequest, SharedQueueAddReplicationRequest> {

    public ServerMapper(@NotNull IndexedCallback callback) {
        super(callback);
    }

    @Override
    protected @NotNull SharedQueueAddReplicationRequest extract(@NotNull VersionedQueueAddReplicationRequest request) {
        return request.toSharedQueueAddReplicationRequest();
    }
}
