package app.futures;

import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Once all futures have completed, fails the result with the first failure if any future failed,
 * else completes it with null.
 */
public class ThrowingCallback<T> extends CountingCallback<T> {

    public ThrowingCallback(final int expectedCount, final @NotNull SettableFuture<Void> returnFuture) {
        super(expectedCount, returnFuture);
    }

    @Override
    protected void onAllCompleted() {
        final Throwable first = failures.peek();
        if (first != null) {
            result.setException(first);
        } else {
            result.set(null);
        }
    }
}
