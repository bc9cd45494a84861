/*
 * Cluster request that holds a set of QueueReplicateAllItem42. The set comes either ready-made or
 * from converting every SubscriptionGroup of a QueueReplicateAllRequest. The type string is a
 * fixed literal distinct from the wrapped request's.
 */
package replication.wrapper;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import cluster3.ClusterRequest;
import clientqueue.SubscriptionGroup;
import items.QueueReplicateAllItem42;

public class QueueReplicateAllRequest42 implements ClusterRequest {

    @NotNull
    private final ImmutableSet<QueueReplicateAllItem42> items;

    public QueueReplicateAllRequest42(@NotNull ImmutableSet<QueueReplicateAllItem42> items) {
        this.items = items;
    }

    /**
     * Builds one item per group in the wrapped set's iteration order. Equal converted items
     * collapse into one entry because the builder ignores duplicates. No groups gives an empty
     * item set.
     */
    public QueueReplicateAllRequest42(@NotNull QueueReplicateAllRequest wrapped){
        ImmutableSet<SubscriptionGroup> items = wrapped.getItems();
        ImmutableSet.Builder<QueueReplicateAllItem42> builder = ImmutableSet.builder();
        for (SubscriptionGroup item : items) {
            builder.add(new QueueReplicateAllItem42(item));
        }
        this.items = builder.build();
    }

    public @NotNull ImmutableSet<QueueReplicateAllItem42> getItems() {
        return items;
    }

    @Override
    public @NotNull String getRequestType() {
        return "QueueReplicateAllRequest_4_2_1";
    }

}
