/*
 * Completes a SettableFuture from the outcomes of a wrapped, targeted request. A response becomes
 * the value. Not-responsible, denied, no-receiver and exception outcomes fail the future, naming
 * the request through its wrapper's name. An instance built from another shares that instance's
 * future, so either one can complete it. onTimeout stays abstract for subclasses to decide.
 */
package callback;

import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import exceptions.ErrorResponseException;
import exceptions.RequestDeniedException;
import request.WrappableRequest;
import request.WrappedRequestExecution;
import responses.ResponseStatus;

public abstract class FutureTargetedCallback<RS, RQ extends WrappableRequest<RQ>> extends RetryingTargetedCallback<RS, RQ> {

    /**
     * The {@link SettableFuture} which is completed by this callback
     */
    protected final @NotNull SettableFuture<RS> future;

    public FutureTargetedCallback(){
        this.future = SettableFuture.create();
    }

    /**
     * Sharing the future lets a follow-up callback finish the future that the caller of the first
     * callback is waiting on.
     */
    public FutureTargetedCallback(@NotNull FutureTargetedCallback<RS, RQ> source){
        this.future = source.future;
    }

    /**
     *
     * @return The underlying future, which will be completed after invoking one of the methods on this class.
     */
    public @NotNull SettableFuture<RS> getFuture() {
        return future;
    }

    @Override
    public void onSuccess(@Nullable RS response) {
        // A SettableFuture completes only once, so any later outcome on the same shared future
        // leaves this first result in place.
        future.set(response);
    }

    @Override
    public void onNotResponsible(@NotNull WrappedRequestExecution<RS,RQ> execution) {
        future.setException(new RequestDeniedException(ResponseStatus.NOT_RESPONSIBLE, execution.getRequestWrapper().getName()));
    }

    @Override
    public void onNoReceiver(@NotNull WrappedRequestExecution<RS,RQ> execution){
        future.setException(new ErrorResponseException("Request: " + execution.getRequestWrapper().getName() + ", "
                + "Receiver: " + execution.getLabel()
                + "."));
    }

    @Override
    public void onException(@NotNull WrappedRequestExecution<RS,RQ> execution, @NotNull Throwable throwable){
        future.setException(throwable);
    }

    @Override
    public void onDenied(@NotNull WrappedRequestExecution<RS,RQ> execution){
        future.setException(new RequestDeniedException(ResponseStatus.DENIED, execution.getRequestWrapper().getName()));
    }
}
