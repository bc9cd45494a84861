/*
 * Lookup of a retained message by topic, either as a future or through a blocking call declared to
 * return a non-null TelmeLin.
 */
package retained2;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import persistence.AsyncLookup;

public interface TelmeLinStore2 extends AsyncLookup<TelmeLin> {

    @Override
    @NotNull ListenableFuture<@Nullable TelmeLin> getAsync(@NotNull String key);

    @NotNull TelmeLin getBlocking(@NotNull String key);
}
