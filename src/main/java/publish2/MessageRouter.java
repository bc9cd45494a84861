package publish2;

import callback.FutureResponseCallback;
import clientqueue.ResultList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.InflightMessagesRequest;
import replication.queue.NewMessagesRequest;
import replication.queue.PublishMessageList;

/**
 * Sends queue message requests to the node that holds the queue; the callback hears the outcome
 * and may route the request again.
 */
public interface MessageRouter {

    void routeNewMessages(@NotNull NewMessagesRequest request,
                          @NotNull FutureResponseCallback<PublishMessageList, NewMessagesRequest> callback);

    void routeInflightMessages(@NotNull InflightMessagesRequest request,
                               @NotNull FutureResponseCallback<ResultList, InflightMessagesRequest> callback);
}
