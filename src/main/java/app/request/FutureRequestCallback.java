/*
 * Settles a DelegateForwarder's future from a topic tree get request. A success is split into
 * SplitSubscriptions. An error, a failure or a denial each becomes an exception on that future. A
 * suspected receiver leads to a scheduled resend through the forwarder's dispatcher, using the
 * same segment key and topic. The forwarder itself goes along with the resend, so the retried
 * request completes the same future that callers already hold.
 */
package app.request;

import app.replication.providers.SplitSubscriptions;
import app.subscription.convert.SubscriptionSet;
import callback.RetryingCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import exceptions.ErrorResponseException;
import exceptions.RequestDeniedException;
import futures.DelegateForwarder;
import request.RequestExecution;
import responses.ResponseStatus;
import topictree2.TopicTreeGetRequest;

public class FutureRequestCallback extends RetryingCallback<SubscriptionSet, TopicTreeGetRequest> {

    @NotNull
    private final DelegateForwarder context;

    public FutureRequestCallback(@NotNull final DelegateForwarder context) {
        this.context = context;
    }

    @Override
    public void onSuccess(@NotNull final SubscriptionSet response) {
        // The response is converted with split before the future is set, so callers always
        // receive SplitSubscriptions and never the raw set.
        context.getFuture().set(SubscriptionSet.split(response));
    }

    @Override
    public void retry(@NotNull final RequestExecution<SubscriptionSet, TopicTreeGetRequest> request) {
        // Passing context rather than a new forwarder keeps one future across any number of
        // retries.
        final TopicTreeGetRequest topicTreeRequest = request.getRequest();
        context.getDispatcher().send(topicTreeRequest.getSegmentKey(),
                topicTreeRequest.getTopic(), context);
    }

    @Override
    public void onSuspected(@NotNull final RequestExecution<SubscriptionSet, TopicTreeGetRequest> request) {
        // Timing of the retry is left to the inherited scheduleRetry; nothing fails the future
        // here.
        scheduleRetry(request, () -> retry(request));
    }

    @Override
    public void onError(@NotNull final RequestExecution<SubscriptionSet, TopicTreeGetRequest> request) {
        // Example message: "Request: <request type>, Receiver: <label>." The label identifies the
        // receiver that answered with an error.
        context.getFuture().setException(new ErrorResponseException("Request: "
                + request.getRequest().getRequestType()
                + ", Receiver: "
                + request.getLabel()
                + "."));
    }

    @Override
    public void onFailure(@NotNull final RequestExecution<SubscriptionSet, TopicTreeGetRequest> request,
                          @NotNull final Throwable t) {
        context.getFuture().setException(t);
    }

    @Override
    public void onDenied(@NotNull final RequestExecution<SubscriptionSet, TopicTreeGetRequest> request) {
        // Carries the DENIED status together with the original request, so the caller can see what
        // was refused.
        context.getFuture().setException(new RequestDeniedException(ResponseStatus.DENIED,
                request.getRequest()));
    }

    @NotNull
    public ListenableFuture<SplitSubscriptions> getFuture() {
        // This is the same future the callbacks above set, so listeners see the split result or
        // the exception.
        return context.getFuture();
    }
}
