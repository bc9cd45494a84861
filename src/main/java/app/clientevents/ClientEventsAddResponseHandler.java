/*
 * Reacts to the outcome of a client events add request. A timeout or a not-responsible answer
 * removes the execution's label from pendingClients. It then resends the same request through
 * replicateBucket, reusing this handler so the set carries across retries. A missing receiver or
 * an exception is only logged, and that request is not sent again. A DENIED answer is logged at
 * debug level, and success needs no action.
 */
package app.clientevents;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import callback.RetryingCallback;
import request.RequestExecution;

public class ClientEventsAddResponseHandler
        extends RetryingCallback<Void, ClientEventsAddRequest> {

    private static final Logger LOG =
            LoggerFactory.getLogger(ClientEventsAddResponseHandler.class);

    @NotNull private final ClientEventsManager requestSender;

    /**
     * Public and mutable. Nothing in this class adds to it; entries are removed by execution label
     * before each resend.
     */
    public final @NotNull Set<String> pendingClients = new HashSet<>();

    public ClientEventsAddResponseHandler(@NotNull final ClientEventsManager requestSender) {
        super();
        this.requestSender = requestSender;
    }

    @Override
    public void onSuccess(@Nullable final Void response) {
        // nothing to do on a successful add
    }

    @Override
    public void onTimeout(
            @NotNull final RequestExecution<Void, ClientEventsAddRequest> execution) {
        pendingClients.remove(execution.getLabel());
        requestSender.replicateBucket(execution.getRequest(), this);
    }

    @Override
    public void onNotResponsible(
            @NotNull final RequestExecution<Void, ClientEventsAddRequest> execution) {
        pendingClients.remove(execution.getLabel());
        requestSender.replicateBucket(execution.getRequest(), this);
    }

    @Override
    public void onNoReceiver(
            @NotNull final RequestExecution<Void, ClientEventsAddRequest> execution) {
        // No resend follows, so the events for this bucket and time frame are not sent again by
        // this handler.
        LOG.error(
                "Error response for client events add request for client bucket {} and time frame {}.",
                execution.getRequest().bucket,
                execution.getRequest().timestamp);
    }

    @Override
    public void onException(
            @NotNull final RequestExecution<Void, ClientEventsAddRequest> execution,
            @NotNull final Throwable throwable) {
        LOG.error(
                "Error response for client events add request for client bucket {} and time frame {}.",
                execution.getRequest().bucket,
                execution.getRequest().timestamp);
        // The throwable itself is logged only at debug level.
        LOG.debug("Original exception", throwable);
    }

    @Override
    public void onDenied(
            @NotNull final RequestExecution<Void, ClientEventsAddRequest> execution) {
        LOG.debug("Unexpected response DENIED for client events add request");
    }
}
