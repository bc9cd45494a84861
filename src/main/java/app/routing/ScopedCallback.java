package app.routing;

import callback.CountdownCallback;
import request.RequestExecution;
import replication.queue.QueueClearReplicationRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Tracks acknowledgements of a queue clear replication against the quorum given at construction,
 * using the inherited CountdownCallback. A resend replicates the request again through the client
 * queue, with this callback attached. withDepth and createCallback derive a copy for a given
 * target count that shares the same queue.
 */
public class ScopedCallback extends CountdownCallback {

    private final @NotNull ClientQueueImpl sink;

    public ScopedCallback(
            final int quorum,
            @NotNull final ClientQueueImpl sink) {
        super(quorum);
        this.sink = sink;
    }

    private ScopedCallback(@NotNull final ScopedCallback other, final int targetCount) {
        super(other, targetCount);
        sink = other.sink;
    }

    @Override
    protected void resend(@NotNull final RequestExecution exec) {
        // The cast expects a QueueClearReplicationRequest, and any other type throws
        // ClassCastException.
        final QueueClearReplicationRequest request = (QueueClearReplicationRequest) exec.getRequest();
        sink.replicateClear(request, this);
    }


    @NotNull
    public ScopedCallback withDepth(int targetCount) {
        return new ScopedCallback(this, targetCount);
    }

    @NotNull
    @Override
    public CountdownCallback createCallback(int targetCount) {
        return withDepth(targetCount);
    }
}
