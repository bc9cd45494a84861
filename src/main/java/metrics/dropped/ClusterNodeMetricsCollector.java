/*
 * A runnable collection job that can also fetch one node's sliding window store asynchronously,
 * given the node's id.
 */
package metrics.dropped;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import minetra.SlidingWindowStore;

public interface ClusterNodeMetricsCollector extends Runnable {
    ListenableFuture<SlidingWindowStore> fetchNodeMetrics(@NotNull String node);
}
