package callback;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import exceptions.ErrorResponseException;
import request.ClusterMessage;
import request.RequestExecution;

/**
 * Handlers for the outcomes of one cluster request, plus helpers that let subclasses retry after a
 * delay.
 */
public abstract class RetryingCallback<RS, RQ extends ClusterMessage> {

    private final static @NotNull Logger LOGGER = LoggerFactory.getLogger(RetryingCallback.class);

    /**
     * A handler for receiving the response to a request
     *
     * @param response the response as returned by the inner target. May be null.
     *
     */
    public abstract void onSuccess(@Nullable RS response);

    /**
     * A handler for when the inner request was "Not responsible"
     *
     * @param execution the {@link RequestExecution}
     */
    public void onNotResponsible(@NotNull RequestExecution<RS, RQ> execution) {
        retry(execution);
    }

    /**
     * Sends the request again at once (the receiver was not responsible); by default handled as
     * having no receiver.
     *
     * @param execution The {@link RequestExecution}
     */
    public void retry(@NotNull RequestExecution<RS, RQ> execution) {
        onNoReceiver(execution);
    }

    /**
     * Sends the request again once the cluster had time to settle (the receiver is suspected to
     * have left); by default handled as having no receiver.
     *
     * @param execution The {@link RequestExecution}
     */
    public void retryLater(@NotNull RequestExecution<RS, RQ> execution) {
        onNoReceiver(execution);
    }

    /**
     * A handler for when the request timed out
     *
     * @param execution The {@link RequestExecution}
     */
    public void onTimeout(@NotNull RequestExecution<RS,RQ> execution) {
        onSuspected(execution);
    }

    /**
     * A handler for when the receiving node is suspected to have left; by default the request
     * is sent again later.
     *
     * @param execution The {@link RequestExecution}
     */
    public void onSuspected(@NotNull RequestExecution<RS,RQ> execution) {
        retryLater(execution);
    }

    /**
     * A handler for when there is no receiver to process the request.
     *
     * @param execution The {@link RequestExecution}
     */
    public void onNoReceiver(@NotNull RequestExecution<RS, RQ> execution) {
        onError(execution);
    }

    /**
     * A handler for when the request found no receiver; by default a failure with an
     * {@link ErrorResponseException} naming the request and the receiver.
     *
     * @param execution The {@link RequestExecution}
     */
    public void onError(@NotNull RequestExecution<RS, RQ> execution) {
        onFailure(execution, new ErrorResponseException("Request: " + execution.getRequest().getRequestType() + ", "
                + "Receiver: " + execution.getLabel() + "."));
    }

    /**
     * A handler for when an Exception occurs during processing
     *
     * @param execution The {@link RequestExecution}
     * @param throwable The exception
     */
    public void onException(@NotNull RequestExecution<RS,RQ> execution, @NotNull Throwable throwable) {
        onFailure(execution, throwable);
    }

    /**
     * A handler for a request that failed; by default the failure is logged.
     *
     * @param execution The {@link RequestExecution}
     * @param throwable The exception
     */
    public void onFailure(@NotNull RequestExecution<RS,RQ> execution, @NotNull Throwable throwable) {
        LOGGER.error("Request {} to {} failed.", execution.getRequest().getRequestType(), execution.getLabel(), throwable);
    }

    /**
     * A handler for an error answer or failure; by default handled as an exception.
     */
    public void onError(@NotNull RequestExecution<RS,RQ> execution, @NotNull Throwable throwable) {
        onException(execution, throwable);
    }

    /**
     * A handler for when the request was cancelled; by default nothing is done.
     *
     * @param execution The {@link RequestExecution}
     */
    public void onCancelled(@NotNull RequestExecution<RS,RQ> execution) {
    }

    /**
     * A handler for when a request has been denied.
     *
     * @param execution The {@link RequestExecution}
     */
    public abstract void onDenied(@NotNull RequestExecution<RS,RQ> execution);

    /**
     * Uses the messenger's view id as the delay in milliseconds.
     */
    protected void scheduleRetry(@NotNull RequestExecution<RS, RQ> execution, @NotNull Runnable runnable){
        scheduleRetryAfter(execution.getCallbackTarget().getViewId(), runnable, execution.getScheduler());
    }

    /**
     * Runs the task after the retry delay, once the cluster had time to settle on the node that is
     * now responsible.
     */
    protected void runIfResponsible(@NotNull RequestExecution<RS, RQ> execution, @NotNull Runnable runnable) {
        scheduleRetry(execution, runnable);
    }

    /**
     * A delay of zero or less runs the task as soon as the executor allows.
     */
    protected void scheduleRetryAfter(long delay, @NotNull Runnable runnable, @NotNull ListeningScheduledExecutorService executorService){
        // After shutdown the runnable is dropped with only a trace log, so nothing it would have
        // completed gets completed.
        if (!executorService.isShutdown()) {
            executorService.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        } else {
            LOGGER.trace("Not retrying request with timeout delay, because HiveMQ is already shutting down");
        }
    }

}
