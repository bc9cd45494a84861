package app.futures;

import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.ArrayList;

/**
 * Once all futures have completed, fails the result with every failure: the one failure itself,
 * or a {@link CombinedException} holding all of them; with no failure it completes with null.
 */
public class CollectingCallback<T> extends CountingCallback<T> {

    public CollectingCallback(final int expectedCount, final @NotNull SettableFuture<Void> returnFuture) {
        super(expectedCount, returnFuture);
    }

    @Override
    protected void onAllCompleted() {
        if (failures.isEmpty()) {
            result.set(null);
        } else if (failures.size() == 1) {
            result.setException(failures.peek());
        } else {
            result.setException(new CombinedException(new ArrayList<>(failures)));
        }
    }
}
