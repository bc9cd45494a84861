package app.routing;

import callback.FutureResponseCallback;
import request.RequestExecution;
import replication.queue.PublishMessageList;
import replication.queue.NewMessagesRequest;
import publish2.MessageRouter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Routes new-message requests through a MessageRouter and receives their PublishMessageList reply
 * as the callback. dispatch is the only send path: an immediate retry calls it again with the
 * execution's request, and a delayed retry schedules the same call. Every attempt therefore
 * reports back to this instance.
 */
public class ConfirmHandler extends FutureResponseCallback<PublishMessageList, NewMessagesRequest> {

    private final @NotNull MessageRouter router;

    public ConfirmHandler(@NotNull MessageRouter router) {
        this.router = router;
    }

    @Override
    public void retry(@NotNull final RequestExecution<PublishMessageList, NewMessagesRequest> exec) {
        dispatch(exec.getRequest());
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<PublishMessageList, NewMessagesRequest> exec) {
        scheduleRetry(exec, () -> dispatch(exec.getRequest()));
    }


    public void dispatch(@NotNull final NewMessagesRequest request) {
        router.routeNewMessages(request, this);
    }
}
