/*
 * Read and refresh view over cluster-wide dropped message metrics: snapshot getters for the merged
 * client, shared-group and per-node maps, plus asynchronous cluster-wide refresh and reset, each
 * returning a future.
 */
package metrics.dropped;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import minetra.ClientMetrics;
import minetra.GroupMetrics;
import minetra.SlidingWindowStore;

@ThreadSafe
public interface BrabeVexMetricsView {


    ImmutableMap<String, ClientMetrics> getClientMetrics();
    ImmutableMap<String, GroupMetrics> getSharedGroupMetrics();
    ImmutableMap<String, SlidingWindowStore> getNodeMetrics();

    ListenableFuture<Void> refreshCluster();

    ListenableFuture<Void> resetCluster();

}
