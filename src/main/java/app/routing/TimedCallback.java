package app.routing;

import callback.CountdownCallback;
import request.RequestExecution;
import replication.queue.QueueReadNewReplicationRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Tracks acknowledgements of a read-new replication against the quorum given at construction,
 * using the inherited CountdownCallback. A resend replicates the request again through the client
 * queue, with this callback attached. withDepth and createCallback derive a copy for a given
 * target count that shares the same queue.
 */
public class TimedCallback extends CountdownCallback {

    private final @NotNull ClientQueueImpl sink;

    public TimedCallback(
            final int quorum,
            @NotNull final ClientQueueImpl sink) {
        super(quorum);
        this.sink = sink;
    }

    private TimedCallback(@NotNull final TimedCallback other, final int targetCount) {
        super(other, targetCount);
        sink = other.sink;
    }

    @Override
    protected void resend(@NotNull final RequestExecution exec) {
        // The cast expects a QueueReadNewReplicationRequest, and any other type throws
        // ClassCastException.
        final QueueReadNewReplicationRequest request = (QueueReadNewReplicationRequest) exec.getRequest();
        sink.replicateReadNew(request, this);
    }


    @NotNull
    public TimedCallback withDepth(int targetCount) {
        return new TimedCallback(this, targetCount);
    }

    @NotNull
    @Override
    public CountdownCallback createCallback(int targetCount) {
        return withDepth(targetCount);
    }
}
