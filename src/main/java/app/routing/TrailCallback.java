package app.routing;

import callback.CountdownCallback;
import request.RequestExecution;
import replication.queue.QueueRemovePublishBatchedReplicationRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Tracks acknowledgements of a batched remove-publish replication against the quorum given at
 * construction, using the inherited CountdownCallback. A resend replicates the request again
 * through the client queue, with this callback attached. withDepth and createCallback derive a
 * copy for a given target count that shares the same queue.
 */
public class TrailCallback extends CountdownCallback {

    private final @NotNull ClientQueueImpl sink;

    public TrailCallback(
            final int quorum,
            @NotNull final ClientQueueImpl sink) {
        super(quorum);
        this.sink = sink;
    }

    private TrailCallback(@NotNull final TrailCallback other, final int targetCount) {
        super(other, targetCount);
        sink = other.sink;
    }

    @Override
    protected void resend(@NotNull final RequestExecution exec) {
        // The cast expects a QueueRemovePublishBatchedReplicationRequest, and any other request
        // type throws ClassCastException.
        final QueueRemovePublishBatchedReplicationRequest request =
                (QueueRemovePublishBatchedReplicationRequest) exec.getRequest();
        sink.replicateRemovePublishBatched(request, this);
    }


    @NotNull
    public TrailCallback withDepth(int targetCount) {
        return new TrailCallback(this, targetCount);
    }

    @NotNull
    @Override
    public CountdownCallback createCallback(int targetCount) {
        return withDepth(targetCount);
    }
}
