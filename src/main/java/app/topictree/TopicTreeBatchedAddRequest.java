/*
 * Cluster message carrying one subscriber and a list of its subscription targets, so several
 * additions travel together under one request type; unlike TopicTreeAddRequest it is not keyed.
 */
package app.topictree;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.SubscriptionTarget;

import request.ClusterMessage;

public class TopicTreeBatchedAddRequest implements ClusterMessage {
    private final String subscriber;
    private final ImmutableList<SubscriptionTarget> subscriptions;

    public TopicTreeBatchedAddRequest(final @NotNull String subscriber, final @NotNull ImmutableList<SubscriptionTarget> subscriptions) {
        // Both arguments are checked before assignment; an empty list passes, and the
        // ImmutableList itself cannot contain null elements.
        Preconditions.checkNotNull(subscriber, "Subscriber must not be null.");
        Preconditions.checkNotNull(subscriptions, "Subscriptions must not be null.");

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
        return "TopicTreeBatchedAddRequest";
    }

}
