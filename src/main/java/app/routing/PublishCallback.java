/*
 * Resolves a SharedMessagesRequest to a PublishMessageList by handing the request and this
 * callback to a PublishSink. The direct path publishes at once, while handle wraps the same
 * publish call in the inherited scheduleRetry.
 */
package app.routing;

import replication.queue.PublishMessageList;
import replication.queue.SharedMessagesRequest;

import publish2.PublishSink;

import callback.FutureResponseCallback;
import request.RequestExecution;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class PublishCallback extends FutureResponseCallback<PublishMessageList, SharedMessagesRequest> {

    private final @NotNull PublishSink sink;

    public PublishCallback(@NotNull PublishSink sink) {
        this.sink = sink;
    }

    @Override
    public void handleDirect(@NotNull RequestExecution<PublishMessageList, SharedMessagesRequest> execution) {
        publish(execution.getRequest());
    }

    @Override
    public void handle(@NotNull RequestExecution<PublishMessageList, SharedMessagesRequest> execution) {
        scheduleRetry(execution, () -> publish(execution.getRequest()));
    }

    /**
     * Both paths go through this method, so direct and retried attempts publish the same request
     * to the same sink.
     */
    public void publish(@NotNull SharedMessagesRequest request) {
        sink.publish(request, this);
    }
}
