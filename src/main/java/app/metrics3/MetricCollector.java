/*
 * Common contract: a collector supplies one metric value through a future.
 */
package app.metrics3;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface MetricCollector<T> {

    @NotNull
    ListenableFuture<T> collect();
}
