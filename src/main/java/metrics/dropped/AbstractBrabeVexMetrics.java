/*
 * Keeps cluster-wide dropped message metrics in three maps: per-node sliding window stores,
 * per-client counters and per-shared-group counters. Subclasses fill the maps, and the getters
 * hand out immutable snapshot copies of them. The constructor creates the maps before registering
 * the new instance with the event bus.
 */
package metrics.dropped;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import config2.ConfigReader;
import controlcenter.model.CountingEventBus;
import minetra.ClientMetrics;
import minetra.GroupMetrics;
import minetra.SlidingWindowStore;
import app.persistence.AbstractEntityCollection;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

@LazySingleton
public abstract class AbstractBrabeVexMetrics extends AbstractEntityCollection implements BrabeVexMetricsView {

    /**
     * Sorted by node id because it wraps a TreeMap. The subclass passes this same map to its
     * collect task, which writes into it.
     */
    final Map<String, SlidingWindowStore> nodeMetrics;
    final ConcurrentHashMap<String, ClientMetrics> clientMetrics;
    final ConcurrentHashMap<String, GroupMetrics> sharedGroupMetrics;

    AbstractBrabeVexMetrics(final ListeningScheduledExecutorService executorService,
                                  final ConfigReader configReader,
                                  final CountingEventBus eventBus) {
        super(executorService, configReader);
        // The synchronized wrapper guards single calls, but any iteration must hold the map's own
        // lock, as getNodeMetrics and the collect task's stale-entry sweep do.
        nodeMetrics = Collections.synchronizedMap(new TreeMap<String, SlidingWindowStore>());
        clientMetrics = new ConcurrentHashMap<>();
        sharedGroupMetrics = new ConcurrentHashMap<>();
        eventBus.register(this);
    }


    @Override
    public ImmutableMap<String, ClientMetrics> getClientMetrics() {
        // A ConcurrentHashMap copy is weakly consistent, so a snapshot taken during a refresh can
        // hold some nodes' merges and not others.
        return ImmutableMap.copyOf(clientMetrics);
    }

    @Override
    public ImmutableMap<String, GroupMetrics> getSharedGroupMetrics() {
        return ImmutableMap.copyOf(sharedGroupMetrics);
    }

    @Override
    public ImmutableMap<String, SlidingWindowStore> getNodeMetrics() {
        // The copy keeps the TreeMap's node id order. It iterates the map, so it holds the map's lock.
        synchronized (nodeMetrics) {
            return ImmutableMap.copyOf(nodeMetrics);
        }
    }

}
