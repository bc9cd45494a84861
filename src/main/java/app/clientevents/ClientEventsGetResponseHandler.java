/*
 * Turns the outcome of a client events get request into the CompletableFuture response that
 * waiting code reads. A successful non-null result completes it. A timeout or a not-responsible
 * answer resends the same request through fetchEvents with this same handler, so the future stays
 * pending across attempts. A missing receiver, an exception or a DENIED answer completes it
 * exceptionally with a matching error.
 */
package app.clientevents;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.concurrent.CompletableFuture;

import exceptions.ErrorResponseException;
import exceptions.RequestDeniedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import callback.RetryingCallback;
import request.RequestExecution;
import responses.ResponseStatus;

public class ClientEventsGetResponseHandler
        extends RetryingCallback<EventsResult, ClientEventsGetRequest> {

    private static final Logger LOG =
            LoggerFactory.getLogger(ClientEventsGetResponseHandler.class);

    @NotNull private final ClientEventsManager sender;
    /**
     * Created once per handler and never replaced, so every resend completes the same future the
     * first caller got.
     */
    @NotNull public final CompletableFuture<@NotNull EventsResult> response;

    public ClientEventsGetResponseHandler(@NotNull final ClientEventsManager sender) {
        super();
        this.sender = sender;
        this.response = new CompletableFuture<>();
    }

    @Override
    public void onSuccess(@Nullable final EventsResult clientEventsGetResponse) {
        // A null success payload is treated as a failure, so consumers never receive a null
        // result.
        if(clientEventsGetResponse == null) {
            response.completeExceptionally(new IllegalStateException("response for client events get request was null"));
        } else {
            response.complete(clientEventsGetResponse);
        }
    }

    @Override
    public void onTimeout(
            @NotNull final RequestExecution<EventsResult, ClientEventsGetRequest>
                    execution) {
        // The response future is left pending until a later attempt completes it.
        sender.fetchEvents(execution.getRequest(), this);
    }

    @Override
    public void onNotResponsible(
            @NotNull final RequestExecution<EventsResult, ClientEventsGetRequest>
                    execution) {
        sender.fetchEvents(execution.getRequest(), this);
    }

    @Override
    public void onNoReceiver(
            @NotNull final RequestExecution<EventsResult, ClientEventsGetRequest>
                    execution) {
        LOG.error(
                "Error response for client events get request for client {} from timestamp {} to {}.",
                execution.getRequest().clientId,
                execution.getRequest().from,
                execution.getRequest().until);

        // ErrorResponseException carries only a message; the request details appear in the log
        // line above.
        response.completeExceptionally(new ErrorResponseException("Error response for client events get request"));
    }

    @Override
    public void onException(
            @NotNull final RequestExecution<EventsResult, ClientEventsGetRequest>
                    execution,
            @NotNull final Throwable throwable) {
        LOG.error(
                "Error response for client events get request for client {} from timestamp {} to {}.",
                execution.getRequest().clientId,
                execution.getRequest().from,
                execution.getRequest().until);
        LOG.debug("Original exception", throwable);

        // The original throwable is passed to the future unwrapped.
        response.completeExceptionally(throwable);
    }

    @Override
    public void onDenied(
            @NotNull final RequestExecution<EventsResult, ClientEventsGetRequest>
                    execution) {
        LOG.debug("Unexpected response DENIED for client events add request");

        // The denied request is attached to the exception so the consumer can see which query
        // failed.
        response.completeExceptionally(
                new RequestDeniedException(ResponseStatus.DENIED, execution.getRequest()));
    }
}
