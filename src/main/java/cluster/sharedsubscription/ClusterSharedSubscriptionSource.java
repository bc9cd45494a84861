package cluster.sharedsubscription;

import app.client.Subscription;
import app.clientsession.SharedSubscriptionManager;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import executors.SharedSubscriptionInformationExecutor;

import persistence.SubscriptionPersistence;

import java.util.Set;

import javax.inject.Inject;

/**
 * This node's shared subscriptions of one persistence bucket, for the cluster-wide shared
 * subscription snapshot: every shared subscription group ("$share/group/filter") a client of the
 * bucket takes part in, with the number of messages queued for the group.
 */
public class ClusterSharedSubscriptionSource implements SharedSubscriptionSource {

    private final @NotNull SubscriptionPersistence subscriptionPersistence;
    private final @NotNull SharedSubscriptionService sharedSubscriptionService;
    private final @NotNull ListeningExecutorService executor;

    @Inject
    ClusterSharedSubscriptionSource(final @NotNull SubscriptionPersistence subscriptionPersistence,
                                    final @NotNull SharedSubscriptionService sharedSubscriptionService,
                                    final @SharedSubscriptionInformationExecutor @NotNull ListeningExecutorService executor) {
        this.subscriptionPersistence = subscriptionPersistence;
        this.sharedSubscriptionService = sharedSubscriptionService;
        this.executor = executor;
    }

    @Override
    public @NotNull ListenableFuture<Set<SharedSubscriptionKey>> fetchBucket(final int bucket) {
        // each group is counted once, however many of the bucket's clients take part in it
        return executor.submit(() -> subscriptionPersistence.getMatchingSubscriberIds(clientId -> true, bucket).stream()
                .flatMap(clientId -> subscriptionPersistence.getSubscriptions(clientId).stream())
                .map(Subscription::getTopic)
                .filter(topic -> topic.startsWith(SharedSubscriptionManager.SHARE_PREFIX))
                .distinct()
                .map(topic -> new SharedSubscriptionKey(topic,
                        sharedSubscriptionService.countQueued(topic.substring(SharedSubscriptionManager.SHARE_PREFIX.length()))))
                .collect(ImmutableSet.toImmutableSet()));
    }
}
