package app.routing;

import callback.FutureResponseCallback;
import request.RequestExecution;
import replication.queue.BooleanValueHolder;
import replication.queue.QueueRemoveRequest;
import cluster5.ClusterMessenger;
import bucket.BucketRegistry;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Retries a queue remove request by sending it again over the cluster messenger taken from the
 * execution, expecting a BooleanValueHolder reply. On each retry the target node is resolved anew
 * from the request name through the bucket registry. This handler is attached to the returned
 * future, so the next reply or failure comes back here.
 */
public class TokenReplyHandler extends FutureResponseCallback<BooleanValueHolder, QueueRemoveRequest> {

    private final @NotNull BucketRegistry resolver;

    public TokenReplyHandler(@NotNull final BucketRegistry registry) {
        resolver = registry;
    }

    @Override
    public void retry(@NotNull final RequestExecution<BooleanValueHolder, QueueRemoveRequest> exec) {
        final ClusterMessenger cpool = exec.getCallbackTarget();
        final QueueRemoveRequest original = exec.getRequest();
        // perform a new async call
        cpool.sendRequestAsync(
                original,
                resolver.resolveNode(original.getRequestName()),
                BooleanValueHolder.class)
                .addCallback(this);
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<BooleanValueHolder, QueueRemoveRequest> exec) {
        // Schedules the same resend, with the node resolved only when the delayed retry runs.
        scheduleRetry(exec, () -> retry(exec));
    }
}
