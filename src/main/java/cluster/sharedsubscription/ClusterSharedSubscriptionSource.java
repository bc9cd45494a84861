package cluster.sharedsubscription;

import clientqueue.ClientQueuePersistence;
import clientqueue.QueueKeys;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import config2.ConfigReader;
import config2.ConfigurationDefaults;

import executors.SharedSubscriptionInformationExecutor;
import matcher.BucketExecutor;
import matcher.ExecutorProvider;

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
    private final @NotNull BucketExecutor bucketExecutor;
    private final int bucketCount;

    @Inject
    ClusterSharedSubscriptionSource(final @NotNull ClientQueuePersistence queuePersistence,
                                    final @NotNull ConfigReader configReader,
                                    final @SharedSubscriptionInformationExecutor @NotNull ListeningExecutorService executor,
                                    final @NotNull ExecutorProvider executorProvider) {
        this.queuePersistence = queuePersistence;
        this.executor = executor;
        this.bucketExecutor = executorProvider.getBucketExecutor();
        this.bucketCount = configReader.getInt(ConfigurationDefaults.bucketCount);
    }

    @Override
    public @NotNull ListenableFuture<Set<SharedSubscriptionKey>> fetchBucket(final int bucket) {
        return executor.submit(() -> {
            final ImmutableSet.Builder<SharedSubscriptionKey> keys = ImmutableSet.builder();
            for (final QueueKeys.TopicKey queueKey : queuePersistence.getClientKeys(queueId -> true, true)) {
                final String queueId = queueKey.getQueueId();
                if (ShardRouter.getBucketIndex(queueId, bucketCount) == bucket) {
                    // the queue counts are read on the bucket's single-writer lane, where the queue persistence allows it
                    final int queued = Futures.getUnchecked(bucketExecutor.<Integer>executeForBucket(bucket,
                            ignored -> queuePersistence.countPublishes(queueId, true, bucket), "shared-subscription-count"));
                    keys.add(new SharedSubscriptionKey(queueId, queued));
                }
            }
            return keys.build();
        });
    }
}
