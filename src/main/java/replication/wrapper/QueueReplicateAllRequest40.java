/*
 * Cluster request that holds a set of QueueReplicateAllItem40. The set is either passed in already
 * built, or made by converting every SubscriptionGroup of a QueueReplicateAllRequest one by one.
 * Its fixed type string differs from the wrapped request's.
 */
package replication.wrapper;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import cluster3.ClusterRequest;
import clientqueue.SubscriptionGroup;
import items.QueueReplicateAllItem40;

public class QueueReplicateAllRequest40 implements ClusterRequest {

    @NotNull
    private final ImmutableSet<QueueReplicateAllItem40> items;

    public QueueReplicateAllRequest40(@NotNull ImmutableSet<QueueReplicateAllItem40> items) {
        this.items = items;
    }

    /**
     * Converts items in the wrapped set's iteration order, and the Guava builder keeps that order.
     * An item equal to one already added is dropped, so three groups can yield two items. An empty
     * wrapped set gives an empty set here.
     */
    public QueueReplicateAllRequest40(@NotNull QueueReplicateAllRequest wrapped){
        ImmutableSet<SubscriptionGroup> items = wrapped.getItems();
        ImmutableSet.Builder<QueueReplicateAllItem40> builder = ImmutableSet.builder();
        for (SubscriptionGroup item : items) {
            builder.add(new QueueReplicateAllItem40(item));
        }
        this.items = builder.build();
    }

    public @NotNull ImmutableSet<QueueReplicateAllItem40> getItems() {
        return items;
    }

    @Override
    public @NotNull String getRequestType() {
        return "QueueReplicateAllRequest_4_0";
    }

}
