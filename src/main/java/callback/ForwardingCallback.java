/*
 * Adapts a callback for one request type to a delegate that expects another type. Each failure
 * outcome is rebuilt as a new RequestExecution around the extracted request and handed to the
 * delegate. A success goes to onResult, which subclasses implement to convert the response.
 * SameTypeForwardingCallback covers delegates with the same response type and passes the response
 * through unchanged.
 */
package callback;

import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import request.ClusterMessage;
import request.RequestExecution;

/**
 * Passes the failure outcomes for one request type to a delegate that expects another type.
 * Subclasses supply extract, and onResult stays abstract because the response types may
 * differ.
 */
public abstract class ForwardingCallback<RS, RQ extends ClusterMessage, NRS, NRQ extends ClusterMessage> extends RetryingCallback<RS, RQ> {

    /**
     * The delegate whose handlers receive every translated outcome, and so whose own future is the
     * one that ends up completed.
     */
    protected final @NotNull FutureResponseCallback<NRS, NRQ> callback;

    protected ForwardingCallback(@NotNull FutureResponseCallback<NRS, NRQ> callback) {
        this.callback = callback;
    }

    @Override
    public void onDenied(@NotNull RequestExecution<RS, RQ> execution) {
        callback.onDenied(translate(execution));
    }

    @Override
    public void onNotResponsible(@NotNull RequestExecution<RS, RQ> execution) {
        callback.onNotResponsible(translate(execution));
    }

    @Override
    public void onNoReceiver(@NotNull RequestExecution<RS, RQ> execution) {
        callback.onNoReceiver(translate(execution));
    }

    @Override
    public void onException(@NotNull RequestExecution<RS,RQ> execution, @NotNull Throwable throwable) {
        callback.onException(translate(execution), throwable);
    }

    @Override
    public void onTimeout(@NotNull RequestExecution<RS, RQ> execution) {
        // Timeouts go straight to the delegate instead of through this class's inherited retry
        // path, so the delegate's retry policy decides.
        callback.onTimeout(translate(execution));
    }

    private @NotNull RequestExecution<NRS, NRQ> translate(@NotNull RequestExecution<RS, RQ> execution){
        // The new execution gets a fresh SettableFuture, so completing it leaves the original
        // execution's future untouched. The label, the callback target and both schedulers are
        // copied, and only the request is swapped via extract.
        return new RequestExecution<>(
                SettableFuture.create(),
                execution.getLabel(),
                execution.getCallbackTarget(),
                extract(execution.getRequest()),
                execution.getFallbackScheduler(),
                execution.getScheduler());
    }

    protected abstract @NotNull NRQ extract(@NotNull RQ request);

    @Override
    public void onSuccess(@Nullable RS response) {
        onResult(response);
    }

    /**
     * Passes the response on to the delegate, converted to its response type.
     */
    public abstract void onResult(@Nullable RS result);

    public static abstract class SameTypeForwardingCallback<RS, RQ extends ClusterMessage, NRQ extends ClusterMessage> extends ForwardingCallback<RS, RQ, RS, NRQ> {

        protected SameTypeForwardingCallback(@NotNull FutureResponseCallback<RS, NRQ> callback) {
            super(callback);
        }

        @Override
        public void onResult(@Nullable RS response) {
            callback.onResult(response);
        }
    }
}
