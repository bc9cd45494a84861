package services;

import app.client.Subscription;
import app.clientsession.SubscriptionTarget;
import app.replication.providers.SplitSubscriptions;
import app.session.SessionExpiry;
import cluster.sessions.TopicSubscription;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import common.StringPair;

import java.util.Set;

/**
 * The cluster-wide topic tree as the subscription and publish paths use it: subscribing and
 * unsubscribing clients on the nodes that own the topic's bucket, and finding the subscribers of a
 * topic.
 */
public interface ClusterService2 {

    /**
     * Adds the subscription to the topic tree; the result tells whether it was added (false when
     * an equal subscription already existed).
     */
    @NotNull ListenableFuture<SubscribeResult> subscribe(@NotNull String clientId, @NotNull Subscription subscription, @NotNull SessionExpiry flags, @Nullable String sharedName);

    @NotNull ListenableFuture<Void> subscribeAll(@NotNull String clientId, @NotNull Set<SubscriptionTarget> subscriptions);

    @NotNull ListenableFuture<Void> unsubscribe(@NotNull String clientId, @NotNull String topic, @Nullable String sharedName);

    @NotNull ListenableFuture<Void> unsubscribeAll(@NotNull String clientId, @NotNull Set<StringPair> topics);

    @NotNull ListenableFuture<Void> addSubscription(@NotNull String subscriber, @NotNull Subscription subscription, byte qos, @Nullable String sharedGroup);

    @NotNull ListenableFuture<ImmutableList<TopicSubscription>> addSubscriptions(@NotNull String subscriber, @NotNull ImmutableList<SubscriptionTarget> subscriptions);

    @NotNull ListenableFuture<Void> removeSubscription(@NotNull String subscriber, @NotNull String topic, @Nullable String sharedGroup);

    @NotNull ListenableFuture<Void> removeSubscriptions(@NotNull String subscriber, @NotNull ImmutableList<StringPair> topics);

    /** The subscribers of the topic, asked from the nodes that own its bucket. */
    @NotNull ListenableFuture<SplitSubscriptions> getNodesForTopic(@NotNull String topic);

    /**
     * The outcome of {@link #subscribe}.
     */
    final class SubscribeResult {

        private final boolean subscribed;

        public SubscribeResult(final boolean subscribed) {
            this.subscribed = subscribed;
        }

        public boolean isSubscribed() {
            return subscribed;
        }
    }
}
