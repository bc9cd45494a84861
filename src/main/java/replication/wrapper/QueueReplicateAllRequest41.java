/*
 * Cluster request that holds a set of QueueReplicateAllItem41. The set is either passed in already
 * built, or made by converting each SubscriptionGroup from a QueueReplicateAllRequest. The request
 * reports its own fixed type string rather than the wrapped one.
 */
package replication.wrapper;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import cluster3.ClusterRequest;
import clientqueue.SubscriptionGroup;
import items.QueueReplicateAllItem41;

public class QueueReplicateAllRequest41 implements ClusterRequest {

    @NotNull
    private final ImmutableSet<QueueReplicateAllItem41> items;

    public QueueReplicateAllRequest41(@NotNull ImmutableSet<QueueReplicateAllItem41> items) {
        this.items = items;
    }

    /**
     * Walks the wrapped items in iteration order and builds one item per group. The ImmutableSet
     * builder skips converted items equal to an earlier one, so the result may be smaller than the
     * input. An empty input yields an empty set.
     */
    public QueueReplicateAllRequest41(@NotNull QueueReplicateAllRequest wrapped){
        ImmutableSet<SubscriptionGroup> items = wrapped.getItems();
        ImmutableSet.Builder<QueueReplicateAllItem41> builder = ImmutableSet.builder();
        for (SubscriptionGroup item : items) {
            builder.add(new QueueReplicateAllItem41(item));
        }
        this.items = builder.build();
    }

    public @NotNull ImmutableSet<QueueReplicateAllItem41> getItems() {
        return items;
    }

    @Override
    public @NotNull String getRequestType() {
        return "QueueReplicateAllRequest_4_1_0";
    }

}
