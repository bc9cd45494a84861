/*
 * Cluster message with the same subscriber and subscription-target list as
 * TopicTreeBatchedAddRequest, under its own request type.
 */
package app.topictree;

import com.google.common.collect.ImmutableList;

import app.clientsession.SubscriptionTarget;

import request.ClusterMessage;

public class TopicTreeReplicateBatchedAddRequest implements ClusterMessage {
    private final String subscriber;
    private final ImmutableList<SubscriptionTarget> subscriptions;

    /**
     * Unlike the batched add, neither argument is null-checked here; both are stored as passed.
     */
    public TopicTreeReplicateBatchedAddRequest(final String subscriber, final ImmutableList<SubscriptionTarget> subscriptions) {
        this.subscriber = subscriber;
        this.subscriptions = subscriptions;
    }

    public String getSubscriber() {
        return subscriber;
    }

    public ImmutableList<SubscriptionTarget> getSubscriptions() {
        return subscriptions;
    }

    @Override
    public String getRequestType() {
        return "TopicTreeReplicateBatchedAddRequest";
    }

}
