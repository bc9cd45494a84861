/*
 * Cluster request wrapping a map from String keys to sets of SubscriptionTarget, typed through
 * AbstractWrappedRequest with itself as the type parameter.
 */
package app.topictree;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.SubscriptionTarget;

import cluster3.ClusterRequest;

import request.AbstractWrappedRequest;

import java.util.Set;

public class TopicTreeReplicateAllRequest extends AbstractWrappedRequest<TopicTreeReplicateAllRequest> implements ClusterRequest {

    /**
     * The map is immutable, but its values are plain java.util.Set, so the type does not fix their
     * contents; nothing checks the map for null.
     */
    private final @NotNull
    ImmutableMap<String, Set<SubscriptionTarget>> subscriptionMap;

    public TopicTreeReplicateAllRequest(final @NotNull ImmutableMap<String, Set<SubscriptionTarget>> subscriptionMap) {
        this.subscriptionMap = subscriptionMap;
    }

    public @NotNull
    ImmutableMap<String, Set<SubscriptionTarget>> getSubscriptionMap() {
        return subscriptionMap;
    }

    @Override
    public @NotNull String getRequestType() {
        return "TopicTreeReplicateAllRequest";
    }

}
