package parameter;

import auth.AuthContext;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the outputs handed to extension callbacks that may finish later: {@link #async} marks
 * the output as asynchronous; the async future then completes with {@code true} when the extension
 * resumes the output, or with {@code false} when the timeout passes first.
 *
 * @param <T> the output type the extension sees
 */
public abstract class AbstractLoginOutput<T> {

    protected final @NotNull AuthContext context;

    private final @NotNull AtomicBoolean async = new AtomicBoolean(false);
    private final @NotNull SettableFuture<Boolean> asyncFuture = SettableFuture.create();
    private volatile @Nullable TimeoutFallback timeoutFallback;
    private volatile boolean timedOut;

    protected AbstractLoginOutput(final @NotNull AuthContext context) {
        this.context = context;
    }

    public @NotNull Async<T> async(final @NotNull Duration timeout) {
        return async(timeout, TimeoutFallback.FAILURE);
    }

    public @NotNull Async<T> async(final @NotNull Duration timeout, final @NotNull TimeoutFallback fallback) {
        if (!async.compareAndSet(false, true)) {
            throw new UnsupportedOperationException("async must not be called more than once");
        }
        this.timeoutFallback = fallback;
        context.scheduleTimeout(() -> {
            synchronized (AbstractLoginOutput.this) {
                if (!asyncFuture.isDone()) {
                    timedOut = true;
                    asyncFuture.set(false);
                }
            }
        }, timeout);
        return new AsyncHandle();
    }

    /**
     * Finishes an asynchronous output before its timeout.
     */
    public synchronized void resume() {
        asyncFuture.set(true);
    }

    public boolean isAsync() {
        return async.get();
    }

    public @Nullable ListenableFuture<Boolean> getAsyncFuture() {
        return async.get() ? asyncFuture : null;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public boolean hasTimeoutFallback() {
        return timeoutFallback != null;
    }

    public @Nullable TimeoutFallback getTimeoutFallback() {
        return timeoutFallback;
    }

    private class AsyncHandle implements Async<T> {

        @SuppressWarnings("unchecked")
        public @NotNull T getOutput() {
            return (T) AbstractLoginOutput.this;
        }

        public void resume() {
            AbstractLoginOutput.this.resume();
        }
    }
}
