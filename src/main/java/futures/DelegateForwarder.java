/*
 * Fetches the subscribers for a topic tree segment through the queue service and lets that service
 * report back to this handler. process passes the request's segment key and topic with this as the
 * callback. handle schedules process again with the same execution. getDispatcher exposes the same
 * queue service instance the handler uses.
 */
package futures;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.replication.providers.SplitSubscriptions;
import app.topictree.TopicTreeGetRequest;
import app.replication.providers.QueueService;
import callback.FutureResponseCallback;
import request.RequestExecution;

public class DelegateForwarder extends FutureResponseCallback<SplitSubscriptions, TopicTreeGetRequest> {
    private final @NotNull QueueService dispatcher;

    public DelegateForwarder(final @NotNull QueueService dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void process(final @NotNull RequestExecution<SplitSubscriptions, TopicTreeGetRequest> execution) {
        final TopicTreeGetRequest request = execution.getRequest();

        // Passing this lets the queue service complete the result or drive a retry through this
        // handler.
        this.dispatcher.fetchSubscribers(request.getSegmentKey(), request.getTopic(), this);
    }

    @Override
    public void handle(final @NotNull RequestExecution<SplitSubscriptions, TopicTreeGetRequest> execution) {
        this.scheduleRetry(execution, () -> this.process(execution));
    }

    public @NotNull QueueService getDispatcher() {
        return this.dispatcher;
    }
}
