/*
 * Bundles a set of per-client subscription replication requests into one message that is both a
 * wrapped request and a ClusterRequest, with this class as AbstractWrappedRequest's type argument.
 * Each element carries its own client id, sequence and vector clock; an empty set is accepted.
 */
package subscription;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import cluster3.ClusterRequest;

import request.AbstractWrappedRequest;

public class ClientSessionSubscriptionReplicateAllRequest
        extends AbstractWrappedRequest<ClientSessionSubscriptionReplicateAllRequest>
        implements ClusterRequest {

    private final @NotNull ImmutableSet<ClientSessionSubscriptionReplicationRequest> subscriptions;

    public ClientSessionSubscriptionReplicateAllRequest(
            final @NotNull ImmutableSet<ClientSessionSubscriptionReplicationRequest> subscriptions) {
        this.subscriptions = subscriptions;
    }

    @SuppressWarnings("unused")
    @Override
    public String getRequestType() {
        return "ClientSessionSubscriptionReplicateAllRequest";
    }

    public @NotNull ImmutableSet<ClientSessionSubscriptionReplicationRequest> getSubscriptions() {
        return subscriptions;
    }
}
