/*
 * Immutable cluster request that holds a set of SubscriptionGroup items under a fixed type string.
 * It extends AbstractWrappedRequest parameterised on itself. The QueueReplicateAllRequest40, 41
 * and 42 classes each build their own item sets by reading getItems from an instance of this
 * class.
 */
package replication.wrapper;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import cluster3.ClusterRequest;
import clientqueue.SubscriptionGroup;
import request.AbstractWrappedRequest;

public class QueueReplicateAllRequest extends AbstractWrappedRequest<QueueReplicateAllRequest> implements ClusterRequest {

    @NotNull
    private final ImmutableSet<SubscriptionGroup> items;

    /**
     * Keeps the given ImmutableSet as is; because it cannot be modified, the later conversions
     * read the same items.
     */
    public QueueReplicateAllRequest(@NotNull ImmutableSet<SubscriptionGroup> items) {
        this.items = items;
    }

    @Override
    public @NotNull String getRequestType() {
        return "QueueReplicateAllRequest";
    }

    public @NotNull ImmutableSet<SubscriptionGroup> getItems() {
        return items;
    }

}
