/*
 * Holds a pair of read-only maps, one of ClientMetrics and one of GroupMetrics, fixed at
 * construction and returned unchanged by the getters. The maps themselves cannot be altered, but
 * the metric objects inside them can.
 */
package minetra;

import com.google.common.collect.ImmutableMap;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

@LazySingleton
public class MetricStores {

    private final ImmutableMap<String, ClientMetrics> clientStores;
    private final ImmutableMap<String, GroupMetrics> groupStores;

    public MetricStores(final ImmutableMap<String, ClientMetrics> clientStores,
                        final ImmutableMap<String, GroupMetrics> groupStores) {
        this.clientStores = clientStores;
        this.groupStores = groupStores;
    }

    public ImmutableMap<String, ClientMetrics> getClientStores() {
        return clientStores;
    }

    public ImmutableMap<String, GroupMetrics> getGroupStores() {
        return groupStores;
    }
}
