package callback;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.WrappableRequest;
import request.WrappedRequestExecution;

/**
 * Same outcome handlers as RetryingCallback, but for WrappedRequestExecution of wrappable
 * requests. The retry helpers match RetryingCallback's line for line.
 */
public abstract class RetryingTargetedCallback<RS, RQ extends WrappableRequest<RQ>> {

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
     * @param execution the {@link WrappedRequestExecution}
     */
    public abstract void onNotResponsible(@NotNull WrappedRequestExecution<RS,RQ> execution);

    /**
     * A handler for when the request timed out
     *
     * @param execution The {@link WrappedRequestExecution}
     */
    public abstract void onTimeout(@NotNull WrappedRequestExecution<RS,RQ> execution);

    /**
     * A handler for when there is no receiver to process the request.
     *
     * @param execution The {@link WrappedRequestExecution}
     */
    public abstract void onNoReceiver(@NotNull WrappedRequestExecution<RS,RQ> execution);

    /**
     * A handler for when an Exception occurs during processing
     *
     * @param execution The {@link WrappedRequestExecution}
     * @param throwable The exception
     */
    public abstract void onException(@NotNull WrappedRequestExecution<RS,RQ> execution, @NotNull Throwable throwable);

    /**
     * A handler for when a request has been denied.
     *
     * @param execution The {@link WrappedRequestExecution}
     */
    public abstract void onDenied(@NotNull WrappedRequestExecution<RS,RQ> execution);

    /**
     * The delay is the messenger's view id, read as milliseconds.
     */
    protected void scheduleRetry(@NotNull WrappedRequestExecution<RS,RQ> execution, @NotNull Runnable runnable){
        scheduleRetryAfter(execution.getCallbackTarget().getViewId(), runnable, execution.getScheduler());
    }

    /**
     * A delay of zero or less runs the task as soon as the executor allows.
     */
    protected void scheduleRetryAfter(long delay, @NotNull Runnable runnable, @NotNull ListeningScheduledExecutorService executorService){
        // Once the executor is shut down the retry is dropped with only a trace log, and the
        // runnable never runs.
        if (!executorService.isShutdown()) {
            executorService.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        } else {
            LOGGER.trace("Not retrying request with timeout delay, because HiveMQ is already shutting down");
        }
    }

}
