package app.routing;

import callback.CountdownCallback;
import request.RequestExecution;
import replication.queue.QueueRemoveInFlightMarkerReplicationRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Tracks acknowledgements of a replication that removes an in-flight marker, counting them against
 * the quorum given at construction through the inherited CountdownCallback. A resend replicates
 * the request again through the client queue, with this callback attached. withDepth and
 * createCallback derive a copy for a given target count that shares the same queue.
 */
public class ProbeCallback extends CountdownCallback {

    private final @NotNull ClientQueueImpl sink;

    public ProbeCallback(
            final int quorum,
            @NotNull final ClientQueueImpl sink) {
        super(quorum);
        this.sink = sink;
    }

    private ProbeCallback(@NotNull final ProbeCallback other, final int targetCount) {
        super(other, targetCount);
        sink = other.sink;
    }

    @Override
    protected void resend(@NotNull final RequestExecution exec) {
        // The cast expects a QueueRemoveInFlightMarkerReplicationRequest, and any other type
        // throws ClassCastException.
        final QueueRemoveInFlightMarkerReplicationRequest request =
                (QueueRemoveInFlightMarkerReplicationRequest) exec.getRequest();
        sink.replicateRemoveInFlightMarker(request, this);
    }


    @NotNull
    public ProbeCallback withDepth(int targetCount) {
        return new ProbeCallback(this, targetCount);
    }

    @NotNull
    @Override
    public CountdownCallback createCallback(int targetCount) {
        return withDepth(targetCount);
    }
}
