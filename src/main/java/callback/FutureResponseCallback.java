package callback;

import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import exceptions.ErrorResponseException;
import exceptions.RequestDeniedException;
import request.ClusterMessage;
import request.RequestExecution;
import responses.ResponseStatus;

/**
 * Completes one SettableFuture from whichever handler fires first; once the future is done, later
 * set calls on it have no effect.
 */
public abstract class FutureResponseCallback<RS, RQ extends ClusterMessage> extends RetryingCallback<RS, RQ> {

    /**
     * The {@link SettableFuture} which is completed by this callback
     */
    protected final @NotNull SettableFuture<RS> future;

    /**
     * The same future as {@link #future}.
     */
    protected final @NotNull SettableFuture<RS> resultFuture;

    public FutureResponseCallback(){
        this.future = SettableFuture.create();
        this.resultFuture = future;
    }

    /**
     * Shares the source's future, so completing either callback completes both.
     */
    public FutureResponseCallback(@NotNull FutureResponseCallback<RS, RQ> source){
        this.future = source.future;
        this.resultFuture = future;
    }

    /**
     *
     * @return The underlying future, which will be completed after invoking one of the methods on this class.
     */
    public @NotNull SettableFuture<RS> getFuture() {
        return future;
    }

    public @NotNull SettableFuture<RS> getResultFuture() {
        return future;
    }

    @Override
    public void onSuccess(@Nullable RS response) {
        onResult(response);
    }

    /**
     * Completes the future with the response.
     */
    public void onResult(@Nullable RS response) {
        future.set(response);
    }

    /**
     * The receiving node was suspected or did not answer in time: handled by {@link #handle}.
     */
    @Override
    public void onSuspected(@NotNull RequestExecution<RS, RQ> execution) {
        handle(execution);
    }

    /**
     * Handles a request whose receiver is gone; by default {@link #retryLater}.
     */
    protected void handle(@NotNull RequestExecution<RS, RQ> execution) {
        retryLater(execution);
    }

    /**
     * Sends the request again after a delay; by default at once through {@link #retry}.
     */
    @Override
    public void retryLater(@NotNull RequestExecution<RS, RQ> execution) {
        retry(execution);
    }

    /**
     * Sends the request again; by default the request fails as having no receiver.
     */
    @Override
    public void retry(@NotNull RequestExecution<RS, RQ> execution) {
        onNoReceiver(execution);
    }

    /**
     * Handles the request on this node; by default {@link #handle}.
     */
    protected void handleDirect(@NotNull RequestExecution<RS, RQ> execution) {
        handle(execution);
    }

    /**
     * The receiver was not responsible: handled by {@link #process}.
     */
    @Override
    public void onNotResponsible(@NotNull RequestExecution<RS, RQ> execution) {
        process(execution);
    }

    /**
     * Handles a request the receiver was not responsible for; by default the request fails.
     */
    protected void process(@NotNull RequestExecution<RS, RQ> execution) {
        // Not-responsible and denied both fail with RequestDeniedException and are told apart by
        // ResponseStatus.
        future.setException(new RequestDeniedException(ResponseStatus.NOT_RESPONSIBLE, execution.getRequest()));
    }

    @Override
    public void onNoReceiver(@NotNull RequestExecution<RS, RQ> execution){
        future.setException(new ErrorResponseException("Request: " + execution.getRequest().getRequestType() + ", "
                + "Receiver: " + execution.getLabel()
                + "."));
    }

    @Override
    public void onException(@NotNull RequestExecution<RS,RQ> execution, @NotNull Throwable throwable){
        future.setException(throwable);
    }

    @Override
    public void onDenied(@NotNull RequestExecution<RS,RQ> execution){
        future.setException(new RequestDeniedException(ResponseStatus.DENIED, execution.getRequest()));
    }
}
