package persistence;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Looks a value up by its key, asynchronously; the future gives null when there is none.
 *
 * @param <T> the value type
 */
public interface AsyncLookup<T> {

    @NotNull ListenableFuture<@Nullable T> getAsync(@NotNull String key);
}
