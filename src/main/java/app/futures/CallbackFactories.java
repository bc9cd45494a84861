/*
 * Factories that build the counting callback used to complete a combined future. Each create call
 * receives how many completions to wait for and the future to complete, and returns a new callback
 * bound to both. The two concrete factories differ only in which callback type they construct, and
 * each create forwards to a second public method that does the construction.
 */
package app.futures;

import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class CallbackFactories {

    public interface CallbackFactory<T extends CountingCallback<?>> {

        /**
         * FutureUtilsBase.allOf passes the size of its future list as expectedCount, and then
         * returns returnFuture to its own caller.
         */
        @NotNull T create(int expectedCount, final @NotNull SettableFuture<Void> returnFuture);
    }

    public static class ThrowingCallbackFactory<Q> implements CallbackFactory<ThrowingCallback<Q>> {
        @Override
        public @NotNull
        ThrowingCallback<Q> create(final int expectedCount, final @NotNull SettableFuture<Void> returnFuture) {
            return createCollecting(expectedCount, returnFuture);
        }

        public @NotNull ThrowingCallback<Q> createCollecting(final int expectedCount, final @NotNull SettableFuture<Void> returnFuture) {
            return new ThrowingCallback<>(expectedCount, returnFuture);
        }
    }

    public static class CollectingCallbackFactory<Q> implements CallbackFactory<CollectingCallback<Q>> {

        @Override
        public @NotNull CollectingCallback<Q> create(final int expectedCount, final @NotNull SettableFuture<Void> returnFuture) {
            return createMessage(expectedCount, returnFuture);
        }

        public @NotNull CollectingCallback<Q> createMessage(final int expectedCount, final @NotNull SettableFuture<Void> returnFuture) {
            return new CollectingCallback<>(expectedCount, returnFuture);
        }
    }
}
