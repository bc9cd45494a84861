/*
 * Callback for subscriber-topic requests whose timeout and not-responsible outcomes are both
 * answered by resubmitting the same request. processRequest hands scheduleRetry, inherited from
 * FutureResponseCallback, a task that calls handleSubscriberTopicRequest on the QueueService with
 * this handler, so each retry reports back here.
 */
package app.topictree;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.replication.providers.QueueService;

import callback.FutureResponseCallback;

import request.RequestExecution;

public class TopicTreeGetSubscriberTopicHandler extends FutureResponseCallback<TopicTreeSubscriberTopicResult, TopicTreeGetSubscriberTopicRequest> {

    private final @NotNull
    QueueService service;

    public TopicTreeGetSubscriberTopicHandler(final @NotNull QueueService service) {
        this.service = service;
    }

    @Override
    public void onTimeout(final @NotNull RequestExecution<TopicTreeSubscriberTopicResult, TopicTreeGetSubscriberTopicRequest> execution) {
        processRequest(execution);
    }

    @Override
    public void onNotResponsible(final @NotNull RequestExecution<TopicTreeSubscriberTopicResult, TopicTreeGetSubscriberTopicRequest> execution) {
        processRequest(execution);
    }

    /**
     * Public and independent of the reason: it only reads the request from the execution and
     * schedules the call, whichever outcome led here.
     */
    public void processRequest(final @NotNull RequestExecution<TopicTreeSubscriberTopicResult, TopicTreeGetSubscriberTopicRequest> execution) {
        final TopicTreeGetSubscriberTopicRequest request = execution.getRequest();

        scheduleRetry(execution, () -> service.handleSubscriberTopicRequest(request, this));
    }

}
