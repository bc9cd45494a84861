package app.routing;

import callback.FutureResponseCallback;
import request.RequestExecution;
import replication.queue.QueueAddRequest;
import clientqueue.ClientQueueImpl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Adds a request to a client queue and receives the outcome as its callback. dispatch is the only
 * send path, used for the first send and by both retries, with the delayed retry wrapping it in
 * the inherited scheduler.
 */
public class FeedHandler extends FutureResponseCallback<Void, QueueAddRequest> {

    private final @NotNull ClientQueueImpl sink;

    public FeedHandler(@NotNull ClientQueueImpl sink) {
        this.sink = sink;
    }

    @Override
    public void retry(@NotNull final RequestExecution<Void, QueueAddRequest> exec) {
        dispatch(exec.getRequest());
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<Void, QueueAddRequest> exec) {
        scheduleRetry(exec, () -> dispatch(exec.getRequest()));
    }


    /**
     * Passing this handler means each resend reports back here.
     */
    public void dispatch(@NotNull final QueueAddRequest request) {
        sink.add(request, this);
    }
}
