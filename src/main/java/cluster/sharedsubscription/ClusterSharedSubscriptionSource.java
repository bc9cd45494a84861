package cluster.sharedsubscription;

import clientqueue.ClientQueuePersistence;
import clientqueue.QueueKeys;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import config2.ConfigReader;
import config2.ConfigurationDefaults;

import executors.SharedSubscriptionInformationExecutor;

import routing.ShardRouter;

import java.util.Set;

import javax.inject.Inject;

/**
 * This node's shared subscriptions of one persistence bucket, for the cluster-wide shared
 * subscription snapshot: every shared subscription queue of the bucket with the number of
 * messages queued in it.
 */
public class ClusterSharedSubscriptionSource implements SharedSubscriptionSource {

    private final @NotNull ClientQueuePersistence queuePersistence;
    private final @NotNull ListeningExecutorService executor;
    private final int bucketCount;

    @Inject
    ClusterSharedSubscriptionSource(final @NotNull ClientQueuePersistence queuePersistence,
                                    final @NotNull ConfigReader configReader,
                                    final @SharedSubscriptionInformationExecutor @NotNull ListeningExecutorService executor) {
        this.queuePersistence = queuePersistence;
        this.executor = executor;
        this.bucketCount = configReader.getInt(ConfigurationDefaults.bucketCount);
    }

    @Override
    public @NotNull ListenableFuture<Set<SharedSubscriptionKey>> fetchBucket(final int bucket) {
        return executor.submit(() -> {
            final ImmutableSet.Builder<SharedSubscriptionKey> keys = ImmutableSet.builder();
            for (final QueueKeys.TopicKey queueKey : queuePersistence.getClientKeys(queueId -> true, true)) {
                final String queueId = queueKey.getQueueId();
                if (ShardRouter.getBucketIndex(queueId, bucketCount) == bucket) {
                    keys.add(new SharedSubscriptionKey(queueId, queuePersistence.countPublishes(queueId, true, bucket)));
                }
            }
            return keys.build();
        });
    }
}
