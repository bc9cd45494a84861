package app.routing;

import callback.FutureResponseCallback;
import request.RequestExecution;
import replication.queue.QueueBatchedAddRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Adds a batch to a client queue and receives the outcome as its callback. The private dispatch is
 * the only send path for both retries, and the delayed retry wraps it in the inherited scheduler.
 */
public class PrivateDispatchHandler extends FutureResponseCallback<Void, QueueBatchedAddRequest> {

    private final @NotNull ClientQueueImpl sink;

    public PrivateDispatchHandler(@NotNull ClientQueueImpl sink) {
        this.sink = sink;
    }

    @Override
    public void retry(@NotNull final RequestExecution<Void, QueueBatchedAddRequest> exec) {
        dispatch(exec.getRequest());
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<Void, QueueBatchedAddRequest> exec) {
        scheduleRetry(exec, () -> dispatch(exec.getRequest()));
    }

    private void dispatch(@NotNull final QueueBatchedAddRequest request) {
        // Passing this handler means each resend reports back here.
        sink.batchedAdd(request, this);
    }

}
