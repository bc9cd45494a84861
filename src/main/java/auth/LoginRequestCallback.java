/*
 * Collects the answers of several login load callbacks into one future. The future completes once
 * a terminal state is reached or requiredSuccessCount answers have arrived. Each onRequest call
 * inspects the shared output. A timeout with fallback FAILURE ends the process at once, while a
 * timeout with fallback SUCCESS counts as an answer. An undecided output that is already completed
 * is failed, and any terminal state completes the future. The counter and the flag are atomics
 * shared by every call on this instance.
 */
package auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;

import app.base.AbstractLoginCallback;
import app.controlcenter.LoginState;
import controlcenter.impl.LoginLoadOutputImpl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginRequestCallback extends AbstractLoginCallback<LoginLoadOutputImpl> {

    private static final String NAME = "ControlCenterEnhancedAuthentication";

    /**
     * Set only by the two timeout branches; once it is set, later calls return without touching
     * the output.
     */
    @NotNull
    private final AtomicBoolean completed;
    /**
     * Number of answers needed before a non-terminal output completes the future, for example one
     * per registered callback.
     */
    private final int requiredSuccessCount;
    @NotNull
    private final AtomicInteger successCount;
    @NotNull
    private final CompletableFuture<LoginLoadOutputImpl> future;

    LoginRequestCallback(
            final int requiredSuccessCount,
            @NotNull final CompletableFuture<LoginLoadOutputImpl> future) {
        super(NAME);
        this.completed = new AtomicBoolean(false);
        this.requiredSuccessCount = requiredSuccessCount;
        this.future = future;
        this.successCount = new AtomicInteger(0);
    }

    @Override
    public void onRequest(@NotNull final LoginLoadOutputImpl output) {
        if (completed.get()) {
            return;
        }

        // a timeout with a failing fallback ends the authentication at once
        if (output.isTimedOut() && output.hasTimeoutFallback()
                && output.getTimeoutFallback() == TimeoutFallback.FAILURE) {
            completed.set(true);
            output.markTimedOut();
            future.complete(output);
            return;
        }

        // a timeout with a succeeding fallback counts as an answered callback
        if (output.isTimedOut() && output.hasTimeoutFallback()
                && output.getTimeoutFallback() == TimeoutFallback.SUCCESS) {
            // With a requirement of 3, the first two timeout-success answers mark the output as
            // continuing and proceed; the third completes the future as timed out.
            final int callbacks = successCount.incrementAndGet();
            if (callbacks == requiredSuccessCount) {
                completed.set(true);
                output.markTimedOut();
                future.complete(output);
            } else {
                output.markContinue();
                output.resetOutcomeClaimed();
                output.proceed();
            }
            return;
        }

        // An output that finished without any callback deciding is turned into a failure rather
        // than left undecided.
        if (output.getState() == LoginState.UNDECIDED && output.isCompleted()) {
            output.failAuthentication();
            future.complete(output);
            return;
        }
        if (output.getState().isTerminal()) {
            future.complete(output);
            return;
        }
        // complete once every callback has answered
        final int callbacks = successCount.incrementAndGet();
        if (callbacks == requiredSuccessCount) {
            // Components together with CONTINUE become SHOW_COMPONENTS, so the login load handler
            // lets the page render them instead of failing.
            if (!output.getLoginComponents().isEmpty() && output.getState() == LoginState.CONTINUE) {
                output.markShowComponents();
            }
            future.complete(output);
        } else {
            output.resetOutcomeClaimed();
        }
    }
}
