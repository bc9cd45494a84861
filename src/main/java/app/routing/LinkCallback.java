package app.routing;

import callback.CountdownCallback;
import request.RequestExecution;
import replication.queue.QueueSharedRemoveReplicationRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Tracks acknowledgements of a shared remove replication against the quorum given at construction,
 * using the inherited CountdownCallback. A resend replicates the request again through the client
 * queue, with this callback attached. withDepth and createCallback derive a copy for a given
 * target count that shares the same queue.
 */
public class LinkCallback extends CountdownCallback {

    private final @NotNull ClientQueueImpl sink;

    public LinkCallback(
            final int quorum,
            @NotNull final ClientQueueImpl sink) {
        super(quorum);
        this.sink = sink;
    }

    private LinkCallback(@NotNull final LinkCallback other, final int targetCount) {
        super(other, targetCount);
        sink = other.sink;
    }

    @Override
    protected void resend(@NotNull final RequestExecution exec) {
        // The cast expects a QueueSharedRemoveReplicationRequest, and any other type throws
        // ClassCastException.
        final QueueSharedRemoveReplicationRequest request =
                (QueueSharedRemoveReplicationRequest) exec.getRequest();
        sink.replicateSharedRemove(request, this);
    }


    @NotNull
    public LinkCallback withDepth(int targetCount) {
        return new LinkCallback(this, targetCount);
    }

    @NotNull
    @Override
    public CountdownCallback createCallback(int targetCount) {
        return withDepth(targetCount);
    }
}
