/*
 * Callback for subscriber-filter requests that resubmits the request when the execution times out
 * or the target reports it is not responsible. Both cases go to processRequest, which passes
 * scheduleRetry a task calling the QueueService with the same request and this handler, so later
 * outcomes come back to this same callback.
 */
package app.topictree;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.replication.providers.QueueService;

import callback.FutureResponseCallback;

import request.RequestExecution;

public class TopicTreeGetSubscriberFilterHandler extends FutureResponseCallback<TopicTreeSubscriberFilterResult, TopicTreeGetSubscriberFilterRequest> {

    private final @NotNull
    QueueService service;

    public TopicTreeGetSubscriberFilterHandler(final @NotNull QueueService service) {
        this.service = service;
    }

    @Override
    public void onTimeout(final @NotNull RequestExecution<TopicTreeSubscriberFilterResult, TopicTreeGetSubscriberFilterRequest> execution) {
        processRequest(execution);
    }

    @Override
    public void onNotResponsible(final @NotNull RequestExecution<TopicTreeSubscriberFilterResult, TopicTreeGetSubscriberFilterRequest> execution) {
        processRequest(execution);
    }

    public void processRequest(final @NotNull RequestExecution<TopicTreeSubscriberFilterResult, TopicTreeGetSubscriberFilterRequest> execution) {
        final TopicTreeGetSubscriberFilterRequest request = execution.getRequest();

        // Passing this as the callback means a retried call that times out again is routed through
        // onTimeout once more.
        scheduleRetry(execution, () -> service.handleSubscriberFilterRequest(request, this));
    }

}
