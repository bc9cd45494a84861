/*
 * Per-partition task that removes the tracker entries of clients the subscription persistence
 * reports as expired for the timeout and partition. It then adds every value in clientIds to each
 * remaining tracked key that routes to that partition. doTask supplies the partition number, and
 * the result is always null.
 */
package cluster.tasks;

import routing.ShardRouter;
import persistence.SubscriptionPersistence;
import matcher.ExecutorProvider;
import matcher.IdTracker;

import java.util.List;

public class SubscriptionRemovalTask implements ExecutorProvider.Task {

    private final long timeout;

    private final List<String> clientIds;

    private final SubscriptionPersistence sessionStore;

    /**
     * Typed tracker, so its key set is iterated as strings without a cast.
     */
    private final IdTracker<String> subscriptionStore;

    private final int partitionCount;

    public SubscriptionRemovalTask(final long timeout,
                                   final List<String> clientIds,
                                   final SubscriptionPersistence sessionStore,
                                   final IdTracker<String> subscriptionStore,
                                   final int partitionCount) {
        this.timeout = timeout;
        this.clientIds = clientIds;
        this.sessionStore = sessionStore;
        this.subscriptionStore = subscriptionStore;
        this.partitionCount = partitionCount;
    }

    public Void removeSubscriptions(final int partition) {

        // drop the cached entries of the listed clients
        for (final var clientId : sessionStore.getExpiredSubscribers(timeout, partition)) {
            subscriptionStore.remove(clientId);
        }


        // update existing subscriptions with the new topics
        for (final var clientId : subscriptionStore.getClocks().keySet()) {

            // With partitionCount 4, a key whose shard is 1 is only extended when the task runs
            // for partition 1.
            final var index = ShardRouter.shardFor(clientId, partitionCount);

            if (index == partition) {
                for (final var pattern : clientIds) {
                    // Each value is added separately, so a value repeated in clientIds reaches add
                    // once per occurrence.
                    subscriptionStore.getOrCreate(clientId).add(pattern);
                }
            }
        }

        return null;
    }

    @Override
    public Object doTask(int number) {
        return removeSubscriptions(number);
    }
}
