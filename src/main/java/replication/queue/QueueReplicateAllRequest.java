/*
 * Carries a list of SubscriptionGroup items for bulk replication. It extends
 * AbstractWrappedRequest typed with itself and implements ClusterRequest. It holds no client id
 * and so has no request name.
 */
package replication.queue;

import clientqueue.SubscriptionGroup;
import cluster3.ClusterRequest;
import request.AbstractWrappedRequest;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class QueueReplicateAllRequest extends AbstractWrappedRequest<QueueReplicateAllRequest> implements ClusterRequest {
    @NotNull
    private final ImmutableList<SubscriptionGroup> items;

    public QueueReplicateAllRequest( @NotNull final ImmutableList<SubscriptionGroup> items) {
        // The list is a Guava ImmutableList, so its items cannot change after construction.
        this.items = items;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueReplicateAllRequest";
    }

    @NotNull
    public ImmutableList<SubscriptionGroup> getItems() {
        return items;
    }
}
