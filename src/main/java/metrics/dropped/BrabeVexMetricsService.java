/*
 * Gives access to this node's own dropped message metrics (sliding window, per-client and
 * per-shared-group maps), a way to clear them, and an asynchronous fetch of another node's
 * MetricStores by node id.
 */
package metrics.dropped;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import minetra.ClientMetrics;
import minetra.GroupMetrics;
import minetra.MetricStores;
import minetra.SlidingWindowStore;

public interface BrabeVexMetricsService {

    SlidingWindowStore getLocalMetrics();

    ImmutableMap<String, ClientMetrics> getLocalClientMetrics();

    ImmutableMap<String, GroupMetrics> getLocalSharedGroupMetrics();

    void reset();

    ListenableFuture<MetricStores> fetchNodeMetrics(@NotNull String node);

}
