/*
 * Tracks acknowledgements of a replication that removes all QoS 0 messages, counting them against
 * the quorum given at construction through the inherited CountdownCallback. A resend replicates
 * the request again through the client queue, with this callback attached. withDepth and
 * createCallback derive a copy for a given target count that shares the same queue.
 */
package app.routing;

import callback.CountdownCallback;
import request.RequestExecution;
import replication.queue.QueueRemoveAllQos0MessageReplicationRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ChunkCallback extends CountdownCallback {

    private final @NotNull ClientQueueImpl sink;

    public ChunkCallback(
            final int quorum,
            @NotNull final ClientQueueImpl sink) {
        super(quorum);
        this.sink = sink;
    }

    public ChunkCallback(@NotNull final ChunkCallback other, final int targetCount) {
        super(other, targetCount);
        sink = other.sink;
    }

    @Override
    protected void resend(@NotNull final RequestExecution exec) {
        // The cast expects a QueueRemoveAllQos0MessageReplicationRequest, and any other request
        // type throws ClassCastException.
        final QueueRemoveAllQos0MessageReplicationRequest request =
                (QueueRemoveAllQos0MessageReplicationRequest) exec.getRequest();
        sink.replicateRemoveAllQos0Messages(request, this);
    }


    @NotNull
    public ChunkCallback withDepth(int targetCount) {
        return new ChunkCallback(this, targetCount);
    }

    @NotNull
    @Override
    public CountdownCallback createCallback(int targetCount) {
        return withDepth(targetCount);
    }
}
