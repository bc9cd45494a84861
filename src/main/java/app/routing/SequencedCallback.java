package app.routing;

import callback.CountdownCallback;
import request.RequestExecution;
import replication.queue.QueueAddReplicationRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Tracks acknowledgements of a queue add replication against the quorum given at construction,
 * using the inherited CountdownCallback. A resend replicates the request again through the client
 * queue, with this callback attached. withDepth and createCallback take op as the target count and
 * derive a copy that shares the same queue.
 */
public class SequencedCallback extends CountdownCallback {

    private final @NotNull ClientQueueImpl sink;

    public SequencedCallback(
            final int quorum,
            @NotNull final ClientQueueImpl sink) {
        super(quorum);
        this.sink = sink;
    }

    private SequencedCallback(@NotNull final SequencedCallback other, final int op) {
        super(other, op);
        sink = other.sink;
    }

    @Override
    protected void resend(@NotNull final RequestExecution exec) {
        // The cast expects a QueueAddReplicationRequest, and any other type throws
        // ClassCastException.
        final QueueAddReplicationRequest request = (QueueAddReplicationRequest) exec.getRequest();
        sink.replicateAdd(request, this);
    }


    @NotNull
    public SequencedCallback withDepth(int op) {
        return new SequencedCallback(this, op);
    }

    @NotNull
    @Override
    public CountdownCallback createCallback(int op) {
        return withDepth(op);
    }
}
