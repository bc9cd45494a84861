package app.routing;

import callback.FutureResponseCallback;
import request.RequestExecution;
import replication.queue.QueueInFlightMarkerRemoveRequest;
import cluster5.ClusterMessenger;
import bucket.BucketRegistry;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Retries an in-flight marker removal by sending it again over the cluster messenger taken from
 * the execution. On each retry the target node is resolved anew from the request name through the
 * bucket registry. This handler is attached to the returned future, so the next reply or failure
 * comes back to the same instance.
 */
public class RelayReplyHandler extends FutureResponseCallback<Void, QueueInFlightMarkerRemoveRequest> {

    private final @NotNull BucketRegistry resolver;

    public RelayReplyHandler(@NotNull final BucketRegistry registry) {
        resolver = registry;
    }

    @Override
    public void retry(@NotNull final RequestExecution<Void, QueueInFlightMarkerRemoveRequest> exec) {
        final ClusterMessenger cpool = exec.getCallbackTarget();
        final QueueInFlightMarkerRemoveRequest original = exec.getRequest();
        // perform a new async call
        cpool.sendRequestAsync(
                original,
                resolver.resolveNode(original.getRequestName()),
                Void.class)
                .addCallback(this);
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<Void, QueueInFlightMarkerRemoveRequest> exec) {
        // Schedules the same resend, with the node resolved only when the delayed retry runs.
        scheduleRetry(exec, () -> retry(exec));
    }
}
