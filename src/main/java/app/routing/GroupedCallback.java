package app.routing;

import callback.CountdownCallback;
import request.RequestExecution;
import replication.queue.QueueBatchedAddReplicationRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Tracks acknowledgements of a batched add replication against the quorum given at construction,
 * using the inherited CountdownCallback. A resend replicates the request again through the client
 * queue, with this callback attached. withDepth and createCallback derive a copy for a given
 * target count that shares the same queue.
 */
public class GroupedCallback extends CountdownCallback {

    private final @NotNull ClientQueueImpl sink;

    public GroupedCallback(
            final int quorum,
            @NotNull final ClientQueueImpl sink) {
        super(quorum);
        this.sink = sink;
    }

    private GroupedCallback(@NotNull final GroupedCallback other, final int targetCount) {
        super(other, targetCount);
        sink = other.sink;
    }

    @Override
    protected void resend(@NotNull final RequestExecution exec) {
        // The cast expects a QueueBatchedAddReplicationRequest, and any other type throws
        // ClassCastException.
        final QueueBatchedAddReplicationRequest request = (QueueBatchedAddReplicationRequest) exec.getRequest();
        sink.replicateBatchedAdd(request, this);
    }


    @NotNull
    public GroupedCallback withDepth(int targetCount) {
        return new GroupedCallback(this, targetCount);
    }

    @NotNull
    @Override
    public CountdownCallback createCallback(int targetCount) {
        return withDepth(targetCount);
    }
}
