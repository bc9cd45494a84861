package callback;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

import request.KeyedRequest;
import request.RequestExecution;

/**
 * A base implementation of a {@link FutureResponseCallback} for counting responses for a given
 * distribution. New instances are created via {@link #createCallback(int)}.
 */
public abstract class CountdownCallback<RQ extends KeyedRequest, C extends CountdownCallback<RQ, C>> extends FutureResponseCallback<Void, RQ> implements CallbackFactory<C> {

    /**
     * The number of successes needed to complete the future; tryMarkComplete also sets the counter
     * to this value.
     */
    protected final int threshold;

    protected final @NotNull AtomicInteger counter = new AtomicInteger();

    public CountdownCallback(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Shares the other callback's future but starts a fresh counter at zero.
     */
    protected CountdownCallback(@NotNull C other, int threshold) {
        super(other);
        this.threshold = threshold;
    }

    @Override
    public void onSuccess(@Nullable Void response) {

        // Only the success that brings the counter to exactly threshold completes the future. For
        // example, with threshold 3 the third success completes it. After a failure has set the
        // counter to 3, a late success makes it 4 and is ignored.
        if (counter.incrementAndGet() == threshold) {
             super.onSuccess(response);
        }

    }

    @Override
    public final void onNotResponsible(@NotNull RequestExecution<Void, RQ> execution) {

        if (tryMarkComplete()){
            handleNotResponsible(execution);
        }
    }

    protected void handleNotResponsible(@NotNull RequestExecution<Void, RQ> execution){
        onComplete(execution);
    }

    @Override
    public final void onTimeout(@NotNull RequestExecution<Void, RQ> execution) {
        if (tryMarkComplete()){
            handleTimeout(execution);
        }
    }

    protected void handleTimeout(@NotNull RequestExecution<Void, RQ> execution){

        scheduleRetry(execution, () -> onComplete(execution));
    }

    /**
     * Sends the request on once the counted outcome calls for it: through {@link #onDispatch},
     * {@link #onExecute}, {@link #validate}, {@link #forward} and {@link #resend}, which a subclass overrides where it
     * sends differently; by default {@link #dispatch} sends it again to the same node.
     */
    protected void onComplete(@NotNull RequestExecution<Void, RQ> execution) {
        onDispatch(execution);
    }

    protected void onDispatch(@NotNull RequestExecution<Void, RQ> execution) {
        onExecute(execution);
    }

    protected void onExecute(@NotNull RequestExecution<Void, RQ> execution) {
        validate(execution);
    }

    protected void validate(@NotNull RequestExecution<Void, RQ> execution) {
        forward(execution);
    }

    protected void forward(@NotNull RequestExecution<Void, RQ> execution) {
        resend(execution);
    }

    protected void resend(@NotNull RequestExecution<Void, RQ> execution) {
        dispatch(execution);
    }

    protected void dispatch(@NotNull RequestExecution<Void, RQ> execution) {
        execution.getCallbackTarget().sendRequestAsync(execution.getRequest(), execution.getLabel(), Void.class).addCallback(createCallback(1));
    }

    @Override
    public void onNoReceiver(@NotNull RequestExecution<Void, RQ> execution){
        if (tryMarkComplete()){
            super.onNoReceiver(execution);
        }
    }

    @Override
    public void onException(@NotNull RequestExecution<Void, RQ> execution, @NotNull Throwable throwable) {
        if (tryMarkComplete()){
            super.onException(execution, throwable);
        }
    }

    @Override
    public void onDenied(@NotNull RequestExecution<Void, RQ> execution) {
        if (tryMarkComplete()){
            super.onDenied(execution);
        }
    }

    /**
     * @return true, when "marked complete", false when "already complete".
     */
    protected boolean tryMarkComplete(){

        // Sets the counter to threshold, so only the first failure handler runs and later
        // successes overshoot. With threshold 0 this always returns false.
        return counter.getAndSet(threshold) != threshold;
    }
}
