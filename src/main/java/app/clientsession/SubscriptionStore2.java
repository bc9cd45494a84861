/*
 * Declares the cluster wide subscription store as abstract operations in four groups. One reads
 * and changes a client's subscriptions, one sends changes to backups, one applies received changes
 * with their vector clock and timestamp, and one pages whole buckets for replication. Default
 * methods follow that only forward to one of them, passing their arguments on unchanged. The two
 * paged fetches are the exception: they turn a TopicTree or TopicSplitter into the matcher or
 * filter the bucket scans take. Nearly every operation returns a ListenableFuture;
 * createClientSession with its two aliases and the shared subscription invalidation with its alias
 * return at once.
 */
package app.clientsession;

import app.client.Subscription;
import app.items.ItemSetHolder;
import client.ClientRef;
import cluster.sessions.TopicSubscription;
import cluster4.ResultHolder;
import chunk.RequestContext;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import callback.CallbackFactory;
import callback.CountdownCallback;
import matcher.StringMatcher;
import matcher.SubscriptionFilter;
import matcher.TopicSplitter;
import matcher.TopicTree;
import request.KeyedRequest;
import scan.ScanResult;
import subscription.ClientSessionSubscriptionReplicationRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The subscriptions of the client sessions, cluster wide: each client's subscriptions live on the
 * node responsible for the client and are replicated, with a vector clock, to its backups.
 * The second group of methods are the names the cluster handlers and tools call them by.
 */
public interface SubscriptionStore2 {

    /**
     * The asynchronous read of a client's subscriptions; getSubscriptions and
     * fetchSubscriptions(String) return exactly this future.
     */
    @NotNull ListenableFuture<ItemSetHolder> getClientSession(@NotNull String clientId);

    /** The client's subscriptions as this node holds them, read at once. */
    @NotNull ItemSetHolder createClientSession(@NotNull String clientId);

    /**
     * Yields one TopicSubscription for the added subscription; addSubscriptions yields a list of
     * them for a set.
     */
    @NotNull ListenableFuture<TopicSubscription> addSubscription(@NotNull String clientId, @NotNull Subscription subscription);

    @NotNull ListenableFuture<ImmutableList<TopicSubscription>> addSubscriptions(@NotNull String clientId, @NotNull ImmutableSet<Subscription> subscriptions);

    @NotNull ListenableFuture<Void> removeSubscription(@NotNull String clientId, @NotNull String topic);

    @NotNull ListenableFuture<Void> removeSubscriptions(@NotNull String clientId, @NotNull ImmutableSet<String> topics);

    /**
     * clearSubscriptions, purgeSubscriptions and removeClientSession are separate operations:
     * removeAll forwards to the first and cleanUpAfterNodeLeft to the last.
     */
    @NotNull ListenableFuture<Void> clearSubscriptions(@NotNull String clientId);

    @NotNull ListenableFuture<Void> purgeSubscriptions(@NotNull String clientId);

    @NotNull ListenableFuture<Void> removeClientSession(@NotNull String clientId);

    /**
     * Unlike addSubscriptions, takes SubscriptionTargets together with the id of the node the
     * client is connected to.
     */
    @NotNull ListenableFuture<Void> addSubscriptionsToNode(@NotNull String clientId, @NotNull ImmutableSet<SubscriptionTarget> subscriptions, @NotNull String connectedNode);

    /**
     * Returns nothing, so callers cannot wait for it; invalidateSharedSubscriptionCache forwards
     * here.
     */
    void invalidateSharedSubscriptions(@NotNull String clientId, @NotNull ImmutableSet<SubscriptionTarget> subscriptions);

    /**
     * getSharedSubscriptions returns this same future, whatever its name suggests.
     */
    @NotNull ListenableFuture<ImmutableSet<Subscription>> getClientSubscriptions(@NotNull String clientId);

    /**
     * scan forwards here with the RequestContext unchanged.
     */
    @NotNull ListenableFuture<ScanResult<Map<String, Set<Subscription>>>> getAllSubscriptions(@NotNull RequestContext requestContext);

    /** The subscriptions the node holds as owner: read here for this node, else asked from that node. */
    @NotNull ListenableFuture<ScanResult<Map<String, Set<Subscription>>>> getNodeSubscriptions(@NotNull String ownerNodeId,
                                                                                              @NotNull RequestContext requestContext);

    // Sending a change to the backups of the client.

    @NotNull ListenableFuture<Void> replicateAddSubscription(long timestamp, ClientRef clientRef, String clientId, Subscription subscription);

    /**
     * The replicate methods take the timestamp and clock first and the client id third, while the
     * apply methods take the client id first and the clock and timestamp last.
     */
    @NotNull ListenableFuture<Void> replicateAddSubscriptions(long timestamp, ClientRef clientRef, String clientId, ImmutableSet<Subscription> subscriptions);

    @NotNull ListenableFuture<Void> replicateRemoveSubscription(long timestamp, ClientRef clientRef, String clientId, Subscription subscription);

    /**
     * Removes by topic strings, whereas replicateRemoveSubscription takes a whole Subscription.
     */
    @NotNull ListenableFuture<Void> replicateRemoveSubscriptions(long timestamp, ClientRef clientRef, String clientId, ImmutableSet<String> subscriptions);

    @NotNull ListenableFuture<Void> replicateDeleteSession(long timestamp, ClientRef clientRef, String clientId);

    /** Sends the request to the client's backup nodes; a callback from the factory counts their answers. */
    <RQ extends KeyedRequest, C extends CountdownCallback<RQ, C>> @NotNull ListenableFuture<Void> sendRequest(
            @NotNull RQ request, @NotNull CallbackFactory<C> callbackFactory);

    // Applying a change a backup received, when its clock is not older than the stored one.

    @NotNull ListenableFuture<Void> applySubscription(@NotNull String clientId, @Nullable Subscription subscription, @NotNull ClientRef clientRef, long timestamp);

    /**
     * applySubscriptions and applyBatchSubscriptions take the same parameters:
     * addReplicatedSubscriptions forwards to this one, replicateSubscriptions to
     * applyBatchSubscriptions.
     */
    @NotNull ListenableFuture<Void> applySubscriptions(@NotNull String clientId, @NotNull ImmutableSet<Subscription> subscriptions, @NotNull ClientRef clientRef, long timestamp);

    @NotNull ListenableFuture<Void> applyRemoveSubscriptions(@NotNull String clientId, @NotNull ImmutableSet<String> subscriptions, @NotNull ClientRef clientRef, long timestamp);

    @NotNull ListenableFuture<Void> applyRemoveSubscription(@NotNull String clientId, @Nullable Subscription subscription, @NotNull ClientRef clientRef, long timestamp);

    /**
     * Reached from callers through replicateRemoveAll.
     */
    @NotNull ListenableFuture<Void> applyDeleteSession(@NotNull String clientId, @NotNull ClientRef clientRef, long timestamp);

    @NotNull ListenableFuture<Void> applyBatchSubscriptions(@NotNull String clientId, @NotNull ImmutableSet<Subscription> subscriptions, @NotNull ClientRef clientRef, long timestamp);

    // Paged replication of whole buckets.

    @NotNull ListenableFuture<ResultHolder<ImmutableSet<ClientSessionSubscriptionReplicationRequest>>> filterSubscriptions(
            @NotNull StringMatcher stringMatcher, @NotNull ResultHolder<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> holder);

    /**
     * The filter is applied per client id to choose the entries of the page; fetchSubtrees
     * supplies it from a TopicSplitter.
     */
    @NotNull ListenableFuture<ResultHolder<ImmutableMap<String, Set<SubscriptionTarget>>>> filterSubscriptionsMap(
            @NotNull SubscriptionFilter clientIdFilter, @NotNull ResultHolder<ImmutableMap<String, Set<SubscriptionTarget>>> holder);

    /**
     * Takes a StringMatcher, the same type fetchSubscriptions(TopicTree, ...) builds as a lambda
     * over client ids.
     */
    @NotNull ListenableFuture<Void> removeSubscriptionsByFilter(@NotNull StringMatcher stringMatcher);

    @NotNull ListenableFuture<Void> syncClientSessions(long timestamp, List<String> removal, int bucketIndex);

    /** Starts the client's vector clock anew from this node. */
    @NotNull ListenableFuture<Void> resetVectorClock(@NotNull String clientId);

    /** Empties the subscriptions of every bucket of this node. */
    @NotNull ListenableFuture<Void> syncAllSubscriptions();

    // The names the callers use.

    default @NotNull ListenableFuture<ItemSetHolder> getSubscriptions(final @NotNull String clientId) {
        // Same future as fetchSubscriptions(String) returns; the two differ only in name.
        return getClientSession(clientId);
    }

    default @NotNull ListenableFuture<ItemSetHolder> fetchSubscriptions(final @NotNull String clientId) {
        return getClientSession(clientId);
    }

    default @NotNull ItemSetHolder getLocalSubscriptions(final @NotNull String clientId) {
        // Returns the local holder at once, as getSubscriptionsForClient does, without a future.
        return createClientSession(clientId);
    }

    default @NotNull ItemSetHolder getSubscriptionsForClient(final @NotNull String clientId) {
        return createClientSession(clientId);
    }

    default @NotNull ListenableFuture<ImmutableSet<Subscription>> getSharedSubscriptions(final @NotNull String clientId) {
        return getClientSubscriptions(clientId);
    }

    default @NotNull ListenableFuture<Void> removeAll(final @NotNull String clientId) {
        // Forwards to clearSubscriptions, not to purgeSubscriptions or removeClientSession.
        return clearSubscriptions(clientId);
    }

    /** A node left: the client's subscriptions are taken over here and the session's leftovers removed. */
    default @NotNull ListenableFuture<Void> cleanUpAfterNodeLeft(final @NotNull String clientId) {
        return removeClientSession(clientId);
    }

    default void invalidateSharedSubscriptionCache(final @NotNull String clientId, final @NotNull ImmutableSet<SubscriptionTarget> subscriptions) {
        invalidateSharedSubscriptions(clientId, subscriptions);
    }

    default @NotNull ListenableFuture<ScanResult<Map<String, Set<Subscription>>>> scan(final @NotNull RequestContext requestContext) {
        return getAllSubscriptions(requestContext);
    }

    default @NotNull ListenableFuture<Void> addReplicatedSubscription(final @NotNull String clientId, final @NotNull Subscription subscription,
                                                                      final @NotNull ClientRef vectorClock, final long timestamp) {
        // The vector clock and timestamp pass through unchanged; whether the change is taken is
        // decided inside applySubscription.
        return applySubscription(clientId, subscription, vectorClock, timestamp);
    }

    default @NotNull ListenableFuture<Void> addReplicatedSubscriptions(final @NotNull String clientId, final @NotNull ImmutableSet<Subscription> subscriptions,
                                                                       final @NotNull ClientRef vectorClock, final long timestamp) {
        return applySubscriptions(clientId, subscriptions, vectorClock, timestamp);
    }

    default @NotNull ListenableFuture<Void> removeReplicatedSubscriptions(final @NotNull String clientId, final @NotNull ImmutableSet<String> topics,
                                                                          final @NotNull ClientRef vectorClock, final long timestamp) {
        // The topic strings here are what applyRemoveSubscriptions receives as its subscriptions
        // argument.
        return applyRemoveSubscriptions(clientId, topics, vectorClock, timestamp);
    }

    default @NotNull ListenableFuture<Void> replicateRemove(final @NotNull String clientId, final @NotNull Subscription subscription,
                                                            final @NotNull ClientRef vectorClock, final long timestamp) {
        // Applies a received removal rather than sending one: it forwards to
        // applyRemoveSubscription, not to replicateRemoveSubscription.
        return applyRemoveSubscription(clientId, subscription, vectorClock, timestamp);
    }

    default @NotNull ListenableFuture<Void> replicateRemoveAll(final @NotNull String clientId, final @NotNull ClientRef vectorClock, final long timestamp) {
        // Likewise applies a received session deletion, through applyDeleteSession.
        return applyDeleteSession(clientId, vectorClock, timestamp);
    }

    default @NotNull ListenableFuture<Void> replicateSubscriptions(final @NotNull String clientId, final @NotNull ImmutableSet<Subscription> subscriptions,
                                                                   final @NotNull ClientRef vectorClock, final long timestamp) {
        // Forwards to applyBatchSubscriptions, not to applySubscriptions.
        return applyBatchSubscriptions(clientId, subscriptions, vectorClock, timestamp);
    }

    /** The next page of the replicated subscriptions of the clients the tree holds keys for. */
    default @NotNull ListenableFuture<ResultHolder<ImmutableSet<ClientSessionSubscriptionReplicationRequest>>> fetchSubscriptions(
            final @NotNull TopicTree topicTree, final @NotNull ResultHolder<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> holder) {
        // A client id is kept when topicTree.matchClientIds returns at least one match for it.
        // Only hasNext is checked, so an id with two matches is kept after looking at the first
        // and the rest are not walked.
        return filterSubscriptions(clientId -> topicTree.matchClientIds(clientId).iterator().hasNext(), holder);
    }

    default @NotNull ListenableFuture<ResultHolder<ImmutableMap<String, Set<SubscriptionTarget>>>> fetchSubtrees(
            final @NotNull TopicSplitter topicSplitter, final @NotNull ResultHolder<ImmutableMap<String, Set<SubscriptionTarget>>> holder) {
        // The splitter's split method serves as the SubscriptionFilter, so its answer for each
        // client id decides what filterSubscriptionsMap collects.
        return filterSubscriptionsMap(topicSplitter::split, holder);
    }
}
