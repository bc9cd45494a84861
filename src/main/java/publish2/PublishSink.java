package publish2;

import callback.FutureResponseCallback;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.PublishMessageList;
import replication.queue.SharedMessagesRequest;

/**
 * Sends a shared-queue message request to the node that holds the queue; the callback hears the
 * outcome and may publish the request again.
 */
public interface PublishSink {

    void publish(@NotNull SharedMessagesRequest request,
                 @NotNull FutureResponseCallback<PublishMessageList, SharedMessagesRequest> callback);
}
