/*
 * Forwards a future's successful value to a consumer and sends failures to a separate settable
 * future. Both a failed source future and anything the consumer throws become that future's
 * exception. Success never sets the future, so completing it on success is left to the consumer or
 * the caller.
 */
package app.futures;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.function.Consumer;

public class ConsumerCallback<T> implements FutureCallback<T> {

    private final @NotNull
    SettableFuture<?> future;
    private final @NotNull
    Consumer<T> consumer;

    public ConsumerCallback(final @NotNull SettableFuture<?> future, final @NotNull Consumer<T> consumer) {
        this.future = future;
        this.consumer = consumer;
    }

    @Override
    public void onSuccess(@Nullable final T t) {
        try {
            consumer.accept(t);
        } catch (final Throwable throwable) {
            future.setException(throwable);
        }
    }

    @Override
    public void onFailure(final @NotNull Throwable throwable) {
        future.setException(throwable);
    }
}
