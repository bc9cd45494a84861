package app.routing;

import callback.CountdownCallback;
import request.RequestExecution;
import replication.queue.QueueRemovePublishReplicationRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Tracks acknowledgements of a remove-publish replication against the quorum given at
 * construction, using the inherited CountdownCallback. A resend replicates the request again
 * through the client queue, with this callback attached. withDepth and createCallback derive a
 * copy for a given target count that shares the same queue.
 */
public class MarkerCallback extends CountdownCallback {

    private final @NotNull ClientQueueImpl sink;

    public MarkerCallback(
            final int quorum,
            @NotNull final ClientQueueImpl sink) {
        super(quorum);
        this.sink = sink;
    }

    private MarkerCallback(@NotNull final MarkerCallback other, final int targetCount) {
        super(other, targetCount);
        sink = other.sink;
    }

    @Override
    protected void resend(@NotNull final RequestExecution exec) {
        // The cast expects a QueueRemovePublishReplicationRequest, and any other request type
        // throws ClassCastException.
        final QueueRemovePublishReplicationRequest request =
                (QueueRemovePublishReplicationRequest) exec.getRequest();
        sink.replicateRemovePublish(request, this);
    }


    @NotNull
    public MarkerCallback withDepth(int targetCount) {
        return new MarkerCallback(this, targetCount);
    }

    @NotNull
    @Override
    public CountdownCallback createCallback(int targetCount) {
        return withDepth(targetCount);
    }
}
