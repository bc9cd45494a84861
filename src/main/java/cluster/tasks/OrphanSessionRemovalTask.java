/*
 * Per-partition cleanup run through ExecutorProvider. It drops the tracker entries of clients that
 * the retained store lists as expired for the partition. It then adds every value in clientIds to
 * each remaining tracked key that routes to the same partition. The partition number comes from
 * doTask.
 */
package cluster.tasks;

import routing.ShardRouter;
import matcher.ExecutorProvider;
import matcher.IdTracker;
import retained3.RetainedStore;

import java.util.List;
import java.util.Set;

public class OrphanSessionRemovalTask implements ExecutorProvider.Task {

    private final long timeout;

    /**
     * Values added as patterns in the second loop; the same list is applied to every matching key.
     */
    private final List<String> clientIds;

    private final RetainedStore sessionStore;

    private final IdTracker subscriptionStore;

    /**
     * Shard count given to ShardRouter; a key is updated only when shardFor with this count
     * returns the partition being run.
     */
    private final int partitionCount;

    public OrphanSessionRemovalTask(final long timeout,
                                    final List<String> clientIds,
                                    final RetainedStore sessionStore,
                                    final IdTracker subscriptionStore,
                                    final int partitionCount) {
        this.timeout = timeout;
        this.clientIds = clientIds;
        this.sessionStore = sessionStore;
        this.subscriptionStore = subscriptionStore;
        this.partitionCount = partitionCount;
    }

    public Void removeOrphanSessions(final int partition) {

        // drop the cached entries of the listed clients
        for (final var clientId : sessionStore.listExpired(timeout, partition)) {
            subscriptionStore.remove(clientId);
        }


        // update existing subscriptions with the new topics
        for (final String clientId : (Set<String>) subscriptionStore.getClocks().keySet()) {

            // The tracker is raw here, so its key set is cast to Set<String>. A key routed
            // elsewhere is skipped: with partitionCount 4, a key whose shard is 2 is only touched
            // by doTask(2).
            final var index = ShardRouter.shardFor(clientId, partitionCount);

            if (index == partition) {
                for (final var pattern : clientIds) {
                    // getOrCreate is called once per pattern, so an empty clientIds list leaves
                    // entries unchanged.
                    subscriptionStore.getOrCreate(clientId).add(pattern);
                }
            }
        }

        // Always null; the Void result only satisfies doTask.
        return null;
    }

    @Override
    public Object doTask(int number) {
        return removeOrphanSessions(number);
    }
}
