package app.routing;

import callback.FutureResponseCallback;
import request.RequestExecution;
import replication.queue.PublishAvailableRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Handles replies to a publish-available request. An immediate retry ends the exchange with a null
 * result and sends nothing. Only a delayed retry sends again, by scheduling publishAvailable on
 * the client queue with the same request and this handler.
 */
public class ResetHandler extends FutureResponseCallback<Void, PublishAvailableRequest> {

    private final @NotNull ClientQueueImpl sink;

    public ResetHandler(@NotNull ClientQueueImpl sink) {
        this.sink = sink;
    }

    @Override
    public void retry(@NotNull final RequestExecution<Void, PublishAvailableRequest> exec) {
        // completes instead of resending
        resultFuture.set(null);
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<Void, PublishAvailableRequest> exec) {
        // The request is read before scheduling, so the lambda captures it directly.
        final PublishAvailableRequest request = exec.getRequest();
        scheduleRetry(exec, () -> sink.publishAvailable(request, this));
    }
}
