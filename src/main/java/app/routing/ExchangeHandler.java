package app.routing;

import callback.FutureResponseCallback;
import request.RequestExecution;
import clientqueue.ResultList;
import replication.queue.InflightMessagesRequest;
import publish2.MessageRouter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Routes in-flight message requests through a MessageRouter and receives their ResultList reply as
 * the callback. dispatch is the only send path: an immediate retry calls it again with the
 * execution's request, and a delayed retry schedules the same call. Every attempt therefore
 * reports back to this instance.
 */
public class ExchangeHandler extends FutureResponseCallback<ResultList, InflightMessagesRequest> {

    private final @NotNull MessageRouter router;

    public ExchangeHandler(@NotNull MessageRouter router) {
        this.router = router;
    }

    @Override
    public void retry(@NotNull final RequestExecution<ResultList, InflightMessagesRequest> exec) {
        dispatch(exec.getRequest());
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<ResultList, InflightMessagesRequest> exec) {
        scheduleRetry(exec, () -> dispatch(exec.getRequest()));
    }

    public void dispatch(@NotNull final InflightMessagesRequest request) {
        router.routeInflightMessages(request, this);
    }
}
