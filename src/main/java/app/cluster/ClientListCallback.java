/*
 * Adapts a RetryingCallback for OfflineClientInformationRequest onto a ClientSetQueryCallback that
 * owns the result future. Every outcome is passed to that parent. A reply goes to the parent's
 * onSuccess for conversion, and the suspected outcome completes it with an empty set.
 * Not-responsible, error, failure and denied outcomes fail it with an exception. getFuture returns
 * the parent's future, so callers wait on one future whichever callback finished it.
 */
package app.cluster;

import session.request.OfflineClientInformationRequest;

import clients.ClientInfoCollection;

import clients.PersistedClients;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import callback.RetryingCallback;

import exceptions.ErrorResponseException;

import exceptions.RequestDeniedException;

import request.RequestExecution;

import static responses.ResponseStatus.DENIED;
import static responses.ResponseStatus.NOT_RESPONSIBLE;

public class ClientListCallback extends RetryingCallback<ClientInfoCollection, OfflineClientInformationRequest> {

    /**
     * This class keeps no result state of its own; every completion goes through this parent.
     */
    private final @NotNull ClientSetQueryCallback parent;

    public ClientListCallback(final @NotNull ClientSetQueryCallback parent) {
        this.parent = parent;
    }

    public @NotNull ListenableFuture<PersistedClients> getFuture() {
        return parent.getFuture();
    }

    @Override
    public void onSuccess(final @Nullable ClientInfoCollection response) {
        parent.onSuccess(response);
    }

    @Override
    public void onSuspected(final @NotNull RequestExecution<ClientInfoCollection, OfflineClientInformationRequest> execution) {
        parent.completeWithEmpty();
    }

    @Override
    public void onNotResponsible(final @NotNull RequestExecution<ClientInfoCollection, OfflineClientInformationRequest> execution) {
        // Not-responsible and denied both become a RequestDeniedException, told apart only by the
        // status constant and carrying the original request.
        parent.completeWithError(new RequestDeniedException(NOT_RESPONSIBLE, execution.getRequest()));
    }

    @Override
    public void onError(final @NotNull RequestExecution<ClientInfoCollection, OfflineClientInformationRequest> execution) {
        // The message names the request type and the execution's label as receiver.
        parent.completeWithError(new ErrorResponseException("Request: " + execution.getRequest().getRequestType() + ", Receiver: " + execution.getLabel() + "."));
    }

    @Override
    public void onFailure(@NotNull final RequestExecution<ClientInfoCollection, OfflineClientInformationRequest> execution, @NotNull final Throwable error) {
        parent.completeWithError(error);
    }

    @Override
    public void onDenied(@NotNull RequestExecution<ClientInfoCollection, OfflineClientInformationRequest> execution) {
        parent.completeWithError(new RequestDeniedException(DENIED, execution.getRequest()));
    }
}
