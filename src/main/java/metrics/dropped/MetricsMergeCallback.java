/*
 * Receives one node's MetricStores reply and sums its client and shared-group metrics into maps
 * shared by every node's callback, then completes its result future. Counters add up, last-updated
 * times keep the maximum and start times keep the minimum. A null reply, or one with neither map,
 * completes the future without touching the maps, and a failed request passes its error to the
 * future. The merges rely on ConcurrentHashMap.merge being atomic per key, because replies from
 * different nodes can be merged at the same time.
 */
package metrics.dropped;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import minetra.ClientMetrics;
import minetra.GroupMetrics;
import minetra.MetricStores;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsMergeCallback implements FutureCallback<MetricStores> {

    private static final Logger logger = LoggerFactory.getLogger(MetricsMergeCallback.class);
    /**
     * Completed exactly once, after merging or on failure; the caller joins these futures with
     * allAsList.
     */
    private final SettableFuture<Void> result;
    /**
     * Shared with the manager and with every other node's callback of the same refresh.
     */
    private final ConcurrentHashMap<String, ClientMetrics> clientMetrics;
    private final ConcurrentHashMap<String, GroupMetrics> sharedGroupMetrics;

    MetricsMergeCallback(SettableFuture<Void> result,
                         ConcurrentHashMap<String, ClientMetrics> clientMetrics,
                         ConcurrentHashMap<String, GroupMetrics> sharedGroupMetrics){
        this.result = result;
        this.clientMetrics = clientMetrics;
        this.sharedGroupMetrics = sharedGroupMetrics;
    }

    public
    void mergeNodeMetrics(final @Nullable MetricStores metricStores) {
        // When only one of the two maps is null, the code below still runs, and that map's merge
        // method skips it.
        if (metricStores == null || (metricStores.getClientStores() == null && metricStores.getGroupStores() == null)) {
            result.set(null);
            return;
        }
        mergeClientMetrics(metricStores.getClientStores());
        mergeSharedGroupMetrics(metricStores.getGroupStores());
        // Completed only after both merges, so a joined refresh future never completes before this
        // node's counts are in the maps.
        result.set(null);
    }

    @Override
    public void onFailure(Throwable t) {
        result.setException(t);
    }

    private void mergeSharedGroupMetrics(@Nullable ImmutableMap<String, GroupMetrics> groups) {
        if (groups != null) {
            Set<Map.Entry<String, GroupMetrics>> entries = groups.entrySet();

            for (Map.Entry<String, GroupMetrics> group : entries) {
                String groupName = group.getKey();
                if (sharedGroupMetrics.containsKey(groupName)){
                    // merge inserts the incoming value when the key is absent and otherwise
                    // combines it atomically, so both branches update the map the same way and
                    // differ only in logging. The lambda swaps the argument order, which does not
                    // change the sums or the chosen times.
                    sharedGroupMetrics.merge(groupName, group.getValue(), (existing, incoming) -> addSharedGroupMetrics(incoming, existing));
                    logger.trace("Merged HiveMQ Control Center dropped messages shared group metric for group: " + groupName);

                } else {
                    sharedGroupMetrics.merge(groupName, group.getValue(), (existing, incoming) -> addSharedGroupMetrics(incoming, existing));
                }

            }
        }
    }

    private void mergeClientMetrics(@Nullable ImmutableMap<String, ClientMetrics> clients) {
        if (clients != null) {
            Set<Map.Entry<String, ClientMetrics>> entries = clients.entrySet();

            for (Map.Entry<String, ClientMetrics> client : entries) {
                String clientName = client.getKey();
                if (clientMetrics.containsKey(clientName)){
                    // Example: node A reports client c1 with clientQueueFullCount 3 and node B
                    // reports 5; whichever reply is merged second combines them to 8.
                    clientMetrics.merge(clientName, client.getValue(), (existing, incoming) -> addClientMetrics(incoming, existing));
                    // The guard avoids building the structured argument when trace logging is off.
                    if (logger.isTraceEnabled()) {
                        logger.trace("Merged HiveMQ Control Center dropped messages client metric for client: {}", StructuredArguments.value("clientId", clientName));
                    }

                } else {
                    clientMetrics.merge(clientName, client.getValue(), (existing, incoming) -> addClientMetrics(incoming, existing));
                }

            }
        }
    }

    // Sums the counters, keeps the latest update time and the earliest start time.
    private GroupMetrics addSharedGroupMetrics(GroupMetrics left, GroupMetrics right) {
        GroupMetrics result = new GroupMetrics();
        result.setSharedQos0MemoryExceededCount(left.getSharedQos0MemoryExceededCount() + right.getSharedQos0MemoryExceededCount());
        result.setSharedClientQueueFullCount(left.getSharedClientQueueFullCount() + right.getSharedClientQueueFullCount());
        result.setSharedInternalErrorCount(left.getSharedInternalErrorCount() + right.getSharedInternalErrorCount());
        // Example: lastUpdated 100 and 250 gives 250; startTime 10 and 40 gives 10. On a tie, the
        // right-hand value is kept, which is the same number.
        result.setLastUpdated(left.getLastUpdated() > right.getLastUpdated() ? left.getLastUpdated() : right.getLastUpdated());
        result.setStartTime(left.getStartTime() < right.getStartTime() ? left.getStartTime() : right.getStartTime());
        return result;
    }

    // Sums the counters, keeps the latest update time and the earliest start time.
    private ClientMetrics addClientMetrics(ClientMetrics left, ClientMetrics right) {
        ClientMetrics result = new ClientMetrics();
        result.setInternalErrorCount(left.getInternalErrorCount() + right.getInternalErrorCount());
        result.setMaxPacketSizeExceededCount(left.getMaxPacketSizeExceededCount() + right.getMaxPacketSizeExceededCount());
        result.setExtensionPreventedCount(left.getExtensionPreventedCount() + right.getExtensionPreventedCount());
        result.setClientQueueFullCount(left.getClientQueueFullCount() + right.getClientQueueFullCount());
        result.setQos0MemoryExceededCount(left.getQos0MemoryExceededCount() + right.getQos0MemoryExceededCount());
        result.setQos0ChannelNotWritableCount(left.getQos0ChannelNotWritableCount() + right.getQos0ChannelNotWritableCount());

        // Same rule as for groups: the most recent update and the earliest start across nodes.
        result.setLastUpdated(left.getLastUpdated() > right.getLastUpdated() ? left.getLastUpdated() : right.getLastUpdated());
        result.setStartTime(left.getStartTime() < right.getStartTime() ? left.getStartTime() : right.getStartTime());

        return result;
    }

    @Override
    public void onSuccess(@Nullable MetricStores metricStores) {
        // The merge also completes the result future, so no separate completion happens here.
        mergeNodeMetrics(metricStores);
    }
}
