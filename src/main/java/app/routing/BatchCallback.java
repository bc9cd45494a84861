/*
 * Tracks acknowledgements of a pubrel replication against the quorum given at construction, using
 * the inherited CountdownCallback. A resend replicates the request again through the client queue,
 * with this callback as receiver of the replies. withDepth and createCallback derive a copy for a
 * given target count that shares the same queue.
 */
package app.routing;

import callback.CountdownCallback;
import request.RequestExecution;
import replication.queue.QueuePubrelReplicationRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class BatchCallback extends CountdownCallback {

    private final @NotNull ClientQueueImpl sink;

    public BatchCallback(
            final int quorum,
            @NotNull final ClientQueueImpl sink) {
        super(quorum);
        this.sink = sink;
    }

    private BatchCallback(@NotNull final BatchCallback other, final int targetCount) {
        super(other, targetCount);
        sink = other.sink;
    }

    @Override
    protected void resend(@NotNull final RequestExecution exec) {
        // The cast expects a QueuePubrelReplicationRequest, and any other request type throws
        // ClassCastException.
        final QueuePubrelReplicationRequest request = (QueuePubrelReplicationRequest) exec.getRequest();
        sink.replicatePubrel(request, this);
    }


    @NotNull
    public BatchCallback withDepth(int targetCount) {
        return new BatchCallback(this, targetCount);
    }

    @NotNull
    @Override
    public CountdownCallback createCallback(int targetCount) {
        return withDepth(targetCount);
    }
}
