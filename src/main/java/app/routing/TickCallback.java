package app.routing;

import callback.CountdownCallback;
import request.RequestExecution;
import replication.queue.QueueRemoveReplicationRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Tracks acknowledgements of a queue remove replication against the quorum given at construction,
 * using the inherited CountdownCallback. A resend replicates the request again through the client
 * queue, with this callback attached. withDepth and createCallback derive a copy for a given
 * target count that shares the same queue.
 */
public class TickCallback extends CountdownCallback {

    private final @NotNull ClientQueueImpl sink;

    public TickCallback(
            final int quorum,
            @NotNull final ClientQueueImpl sink) {
        super(quorum);
        this.sink = sink;
    }

    private TickCallback(@NotNull final TickCallback other, final int targetCount) {
        super(other, targetCount);
        sink = other.sink;
    }

    @Override
    protected void resend(@NotNull final RequestExecution exec) {
        // The cast expects a QueueRemoveReplicationRequest, and any other type throws
        // ClassCastException.
        final QueueRemoveReplicationRequest request =
                (QueueRemoveReplicationRequest) exec.getRequest();
        sink.replicateRemove(request, this);
    }


    @NotNull
    public TickCallback withDepth(int targetCount) {
        return new TickCallback(this, targetCount);
    }

    @NotNull
    @Override
    public CountdownCallback createCallback(int targetCount) {
        return withDepth(targetCount);
    }
}
