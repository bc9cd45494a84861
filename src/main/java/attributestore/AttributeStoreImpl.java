/*
 * Keeps attribute payloads keyed by a primary key and an optional secondary key, routes requests
 * to the node that owns the primary key, and replicates writes and removals together with a vector
 * clock per primary key. The routed entry points (put, putFlagged, getRoutedValue,
 * getRoutedBundle, getRoutedLatest) resolve the owner with clusterIdFor. They then either call the
 * local method or send a request message to that node. Local writes (putConditional, getLatest)
 * update storage inside a keyedExecutor task, increment this node's clock component, complete the
 * caller's future and then start a putWithClock or deleteWithClock broadcast without waiting for
 * it. The receiving methods mergePut, mergeDelete and mergeBundle compare the incoming clock with
 * the local one: they ignore an update already known, adopt a newer one, or settle concurrent
 * updates by timestamps and merge the clocks. clockMap is the shared state and is read and written
 * inside keyedExecutor tasks, apart from clockCount.
 */
package attributestore;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import app.forwarding.ByteArrayForwardingCallback;
import app.forwarding.ByteArrayReplyForwardingCallback;
import app.forwarding.LookupForwardingCallback;
import app.forwarding.RequestForwardingCallback;
import app.forwarding.ResponseForwardingCallback;
import app.forwarding.ResultForwardingCallback;
import app.forwarding.VoidForwardingCallback;
import app.futures.FutureUtils;
import app.metrics2.AttributeStoreExecutors;

import attribute.AttributeDeleteRequest;
import attribute.AttributeReplicateDeleteRequest;
import attribute.AttributeReplicateStoreRequest;
import attribute.AttributeReplicationRequest;
import attribute.AttributeRetrieveAttributeRequest;
import attribute.AttributeRetrieveRequest;
import attribute.AttributeStoreIfNewerRequest;
import attribute.AttributeStoreRequest;

import bucket.BucketRegistry;

import callback.CallbackFactory;

import client.ClientRef;
import clock.ClockStore;

import cluster4.ResultHolder;

import cluster5.ClusterMessenger;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import config2.ConfigReader;

import persistence.TelmeLinPersistence;

import routing.ShardRouter;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import matcher.AbstractClusterStore;
import matcher.ClockMap;
import matcher.EventsResult;
import matcher.ExecutorProvider;
import matcher.KeyedExecutor;
import matcher.SessionInfo;
import matcher.StringMatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qualifiers.ClusterQualifier;

/**
 * Cluster-wide attribute store. Requests are routed to the node owning the primary key,
 * and changes are replicated together with a vector clock.
 */
@LazySingleton
public class AttributeStoreImpl extends AbstractClusterStore implements attributes.AttributeStoreService {

    private static final Logger logger = LoggerFactory.getLogger(AttributeStoreImpl.class);

    /**
     * Holds the payloads; each call this class makes on it happens inside a keyedExecutor task and
     * passes that task's int id.
     */
    private final @NotNull TelmeLinPersistence storage;

    /**
     * Work is submitted under a primary key string, under an int (senderId, the result holder's
     * id) or to all slots. The lambda receives an int id, which addSecondaryKeys compares with
     * ShardRouter.shardOf(key, bucketCount).
     */
    private final @NotNull KeyedExecutor keyedExecutor;

    /**
     * Orders two vector clocks; when isBefore is false in both directions and the clocks are
     * unequal, the merge methods treat the update as concurrent.
     */
    private final @NotNull ClockStore clockComparator;
    /**
     * Vector clock per primary key string, shared by all operations. A local write increments this
     * node's component; a merge either adopts the incoming clock or merges it and then increments
     * the local component.
     */
    private final @NotNull ClockMap<String> clockMap;
    /**
     * Its cluster id is this node's component in every clock. It is also the value compared with
     * clusterIdFor to decide whether a request can be served locally.
     */
    private final @NotNull ClusterIdGenerator localNode;

    /**
     * Read from the persistence.bucket.count setting and used only in addSecondaryKeys to map a
     * primary key to its slot.
     */
    private final int bucketCount;

    // Raw: the forwarding callbacks extend CountdownCallback without type arguments.
    private final @NotNull CallbackFactory putOpFactory;
    /**
     * Both factories are handed to dispatch, putOpFactory for replicate-store requests and
     * deleteOpFactory for replicate-delete requests. For a given id, each builds a forwarding
     * callback that points back at this store.
     */
    private final @NotNull CallbackFactory deleteOpFactory;


    @Inject
    AttributeStoreImpl(final @NotNull TelmeLinPersistence storage,
                       final @NotNull ExecutorProvider executorProvider,
                       final @ClusterQualifier @NotNull BucketRegistry bucketRegistry,
                       final @NotNull ClusterMessenger clusterMessenger,
                       final @NotNull ClockStore clockComparator,
                       final @NotNull ClusterIdGenerator localNode,
                       final @NotNull ClusterContext clusterContext,
                       final @NotNull ConfigReader configReader) {
        super(bucketRegistry, clusterMessenger, clusterContext.getSerializer().get());

        this.storage = storage;

        keyedExecutor = executorProvider.getKeyedExecutor();

        this.clockComparator = clockComparator;

        // The clock map implementation depends on whether the cluster context has already started
        // when this singleton is built; both are used only through the ClockMap interface.
        if (clusterContext.isStarted()) {
            clockMap = new SessionInfo<>();
        } else {
            clockMap = new EventsResult<>();
        }

        this.localNode = localNode;

        bucketCount = configReader.getInt("persistence.bucket.count");

        putOpFactory = id -> new ResponseForwardingCallback(id, AttributeStoreImpl.this);
        deleteOpFactory = id -> new RequestForwardingCallback(id, AttributeStoreImpl.this);
    }

    @Override
    public ListenableFuture<Void> clearAll() {
        return clearStore(storage, keyedExecutor);
    }

    @Override
    public ListenableFuture<Void> addSecondaryKeys(final long timestamp,
                                                   final ImmutableList<String> topics,
                                                   final int senderId) {
        // Keyed by senderId, so the lambda's id is that sender's slot. First the clocks of the
        // keys that storage returns for this timestamp and slot are dropped, then the clocks left
        // in that slot receive the topics.
        return keyedExecutor.submit(senderId, id -> {
            for (final String keyToUpdate : storage.getTopicsByIds(timestamp, id)) {
                clockMap.remove(keyToUpdate);
            }

            //only the clocks of primary keys in this bucket are updated
            for (final String primaryKey : clockMap.keys()) {
                // clockMap holds keys of every slot, so keys whose shard differs from this task's
                // id are skipped. With bucketCount 4, a key in shard 2 is updated only by the task
                // whose id is 2.
                if (ShardRouter.shardOf(primaryKey, bucketCount) != id) {
                    continue;
                }
                for (String topic : topics) {
                    clockMap.get(primaryKey).add(topic);
                }
            }

            return null;
        }, AttributeStoreExecutors.ADD_SECONDARY_KEYS.executor());
    }

    @Override
    public ListenableFuture<Void> put(final CompoundKey key,
                                      final byte[] message) {
        // Any exception thrown while routing, including from clusterIdFor, becomes a failed future
        // instead of escaping to the caller.
        try {
            final String keyToDelete = key.getPrimaryKey().getKey();
            final String clusterId = clusterIdFor(keyToDelete);

            // When this node owns the key, the write runs locally with TimeGuard.systemClock,
            // which accepts any existing timestamp, so the value always replaces what was stored;
            // voidFuture drops the WriteResult. Otherwise the owner receives an
            // AttributeStoreRequest.
            if (localNode.getClusterId().equals(clusterId)) {
                return FutureUtils.voidFuture(putConditional(key, message, TimeGuard.systemClock));
            } else {
                return clusterMessenger.sendRequestAsync(new AttributeStoreRequest(key,
                                message),
                        clusterId,
                        Void.class)
                        .withCallback(new VoidForwardingCallback(this));
            }


        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public ListenableFuture<WriteResult> putFlagged(final CompoundKey key,
                                                    final byte[] message,
                                                    final long minTimestamp,
                                                    final boolean returnPrevious) {
        try {
            final String clusterId = clusterIdFor(key.getPrimaryKey().getKey());

            // Unlike put, this always goes through the messenger, even when clusterId is this
            // node, and the owner answers with a WriteResult.
            return clusterMessenger.sendRequestAsync(new AttributeStoreIfNewerRequest(key,
                            message,
                            minTimestamp,
                            returnPrevious),
                    clusterId,
                    WriteResult.class)
                    .withCallback(new LookupForwardingCallback(this));


        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public ListenableFuture<WriteResult> putConditional(final @NotNull CompoundKey key,
                                                        final @NotNull byte[] message,
                                                        final @NotNull TimeGuard timeGuard) {

        try {
            // The timestamp is fixed before the task runs, so the stored entry and the broadcast
            // carry the same value; for ExclusiveTimeGuard(100) or InclusiveTimeGuard(100) it is
            // 100.
            final long timestamp = timeGuard.now();
            final SettableFuture<WriteResult> result = SettableFuture.create();
            // The task returns the new clock (or null), so the WriteResult is passed out through
            // this reference and read once the clock future completes.
            final AtomicReference<WriteResult> holder = new AtomicReference<>();

            final String keyToDelete = key.getPrimaryKey().getKey();

            // Submitted under the primary key string; the read of the previous entry, the store
            // and the clock increment all happen in this one task.
            final ListenableFuture<ClientRef> clockFuture = keyedExecutor.submit(keyToDelete, id -> {
                final TimestampedValue previous = storage.getPayloadEntry(key, id);
                // No entry yet: store unconditionally and report no previous value.
                if (previous == null) {
                    storage.storePayload(key, message, timestamp, id);
                    holder.set(new WriteResult(null, true));

                    return clockMap.incrementAndGet(keyToDelete, localNode.getClusterId());
                }

                // Example with ExclusiveTimeGuard(100): a stored timestamp of 99 is replaced and
                // its value returned, while a stored 100 is kept. InclusiveTimeGuard(100) would
                // also replace the 100.
                if (timeGuard.accepts(previous.getTimestamp())) {
                    storage.storePayload(key, message, timestamp, id);
                    holder.set(new WriteResult(previous.getValue(), true));

                    return clockMap.incrementAndGet(keyToDelete, localNode.getClusterId());
                } else {
                    // A rejected write returns a null clock, which later suppresses the broadcast.
                    holder.set(new WriteResult(null, false));
                    return null;
                }
            }, AttributeStoreExecutors.CONDITIONAL_PUT.executor());

            // The caller's result is set before the broadcast starts. Because of fireAndForget, a
            // failing replication never fails this future.
            FutureUtils.addCallback(clockFuture, new FutureCallback<ClientRef>() {
                public void handleResult(final ClientRef context) {
                    result.set(holder.get());
                    if (context != null) {
                        //broadcast result to cluster
                        FutureUtils.fireAndForget(putWithClock(key,
                                message,
                                timestamp,
                                context));
                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    // A failure inside the task fails the result, and nothing is broadcast.
                    result.setException(t);
                }

                @Override
                public void onSuccess(final ClientRef epochClock) {
                    handleResult(epochClock);
                }
            });

            return result;
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public ListenableFuture<Void> putWithClock(@NotNull final CompoundKey key,
                                               @NotNull final byte[] message,
                                               final long timestamp,
                                               @NotNull final ClientRef epochClock) {
        // Sends the write with its timestamp and clock through dispatch, with putOpFactory
        // supplying the callback for each id.
        return dispatch(new AttributeReplicateStoreRequest(key,
                        message,
                        timestamp,
                        epochClock),
                putOpFactory);
    }

    @Override
    public ListenableFuture<Void> mergePut(final CompoundKey key,
                                           final byte[] message,
                                           final long timestamp,
                                           final ClientRef knownContext) {
        try {

            final String keyToDelete = key.getPrimaryKey().getKey();

            return keyedExecutor.submit(keyToDelete, id -> {

                // Receiving side of a replicated store: the local clock for the primary key
                // decides whether the incoming write is old, newer or concurrent.
                final ClientRef localContext = clockMap.get(keyToDelete);

                // The sender's clock is older or equal, so this node already has the update and
                // nothing changes.
                if (clockComparator.isBefore(knownContext, localContext)
                        || knownContext.equals(localContext)) {
                    return null;
                }

                // The incoming clock is strictly newer: store the payload and take that clock as
                // is, without incrementing the local component.
                if (clockComparator.isBefore(localContext, knownContext)) {
                    storage.storePayload(key, message, timestamp, id);

                    clockMap.put(keyToDelete, knownContext);

                    return null;
                }

                logger.trace("Conflict on attribute store for primary key {}. Local vector clock="
                                + "{}, request vector clock={}.",
                        key.getPrimaryKey(),
                        localContext,
                        knownContext);

                // Concurrent clocks fall back to timestamps. For a key without a secondary key,
                // the secondary entries older than timestamp are purged first, and the payload is
                // stored only when all of them were older. For example, entries at 5 and 12 with
                // timestamp 10 leave the one at 12, and this store is skipped.
                if (purgeOlderSecondaryKeys(key, timestamp, id)) {
                    storage.storePayload(key, message, timestamp, id);
                }

                //check that the stored primary entry is not newer
                if (isPrimaryOlder(key.getPrimaryKey(), timestamp, id)) {
                    final TimestampedValue payloadEntry = storage.getPayloadEntry(key, id);

                    // Even then the write lands only if the key's own entry is missing or older;
                    // an equal timestamp keeps the local value.
                    if (payloadEntry == null || payloadEntry.getTimestamp() < timestamp) {
                        storage.storePayload(key, message, timestamp, id);
                    }
                }

                // The merged clock is stored back, and then this node's component is incremented
                // to record the resolution as a local change.
                localContext.merge(knownContext);

                clockMap.put(keyToDelete, localContext);

                clockMap.increment(keyToDelete, localNode.getClusterId());

                return null;
            }, AttributeStoreExecutors.MERGE_PUT.executor());
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public ListenableFuture<byte[]> getRoutedValue(final CompoundKey key) {
        try {
            final String clusterId = clusterIdFor(key.getPrimaryKey().getKey());

            if (localNode.getClusterId().equals(clusterId)) {
                // A local read skips the messenger; a remote one sends an AttributeRetrieveRequest
                // to the owner.
                return get(key);
            } else {
                return clusterMessenger.sendRequestAsync(new AttributeRetrieveRequest(key),
                        clusterId,
                        byte[].class)
                        .withCallback(new ByteArrayReplyForwardingCallback(this));
            }
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }


    @Override
    public ListenableFuture<byte[]> get(@NotNull final CompoundKey key) {
        try {
            final String keyToGet = key.getPrimaryKey().getKey();

            return keyedExecutor.submit(keyToGet, id -> {

                final TimestampedValue payloadEntry = storage.getPayloadEntry(key, id);

                final byte[] result;
                // A missing entry completes the future with null rather than failing it.
                if (payloadEntry == null) {
                    result = null;
                } else {
                    result = payloadEntry.getValue();
                }
                return result;
            }, AttributeStoreExecutors.GET.executor());
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public ListenableFuture<ItemBundle> getRoutedBundle(final PrimaryKey key) {
        try {
            final String clusterId = clusterIdFor(key.getKey());

            if (localNode.getClusterId().equals(clusterId)) {
                return getItemBundle(key);
            } else {
                return clusterMessenger.sendRequestAsync(new AttributeRetrieveAttributeRequest(key),
                        clusterId,
                        ItemBundle.class)
                        .withCallback(new ResultForwardingCallback(this));

            }
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public ListenableFuture<ItemBundle> getItemBundle(@NotNull final PrimaryKey key) {
        final String keyToGet = key.getKey();

        // There is no try block here, so a synchronous exception from submit reaches the caller
        // directly. storage.getClientContext receives only the key, not the slot id.
        return keyedExecutor.submit(keyToGet, id -> storage.getClientContext(key), AttributeStoreExecutors.GET_ITEM_BUNDLE.executor());
    }

    @Override
    public ListenableFuture<byte[]> getRoutedLatest(final CompoundKey key) {
        try {
            final String clusterId = clusterIdFor(key.getPrimaryKey().getKey());

            if (localNode.getClusterId().equals(clusterId)) {
                // Routed removal: the owner runs getLatest, either directly or through an
                // AttributeDeleteRequest, and returns the previous value.
                return getLatest(key);
            } else {
                return clusterMessenger.sendRequestAsync(new AttributeDeleteRequest(key),
                        clusterId,
                        byte[].class)
                        .withCallback(new ByteArrayForwardingCallback(this));
            }
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public ListenableFuture<ResultHolder<ImmutableSet<AttributeReplicationRequest>>> queryPage(@NotNull final StringMatcher queryMatcher,
                                                                                               @NotNull final ResultHolder<ImmutableSet<AttributeReplicationRequest>> resultHolder) {
        try {
            // One timestamp for the whole page, taken before the task runs, is attached to every
            // replication request built in it.
            final long timestamp = System.currentTimeMillis();

            return keyedExecutor.submit(resultHolder.getId(), id -> {

                final ImmutableSet.Builder<AttributeReplicationRequest> requestBuilder = ImmutableSet.builder();

                // The holder's id picks the slot, and its queue is passed along to the storage
                // query; the holder is filled and returned as the task result.
                final Iterable<KeyedItemBundle> topics = storage.getRetainedMessages(queryMatcher, id, resultHolder.getQueue());

                //make sure these clocks are not empty before they are handed out

                for (final KeyedItemBundle topic : topics) {
                    final ClientRef context = clockMap.getCopy(topic.getPrimaryKey().getKey());

                    // An empty clock gets this node's component incremented and is stored back, so
                    // no replication request carries an empty clock; a key that already has a
                    // clock is sent unchanged.
                    if (context.getEntries().isEmpty()) {
                        context.increment(localNode.getClusterId());
                        clockMap.put(topic.getPrimaryKey().getKey(),
                                context);
                    }

                    requestBuilder.add(new AttributeReplicationRequest(topic,
                            timestamp,
                            context));
                }

                resultHolder.setValue(requestBuilder.build());

                return resultHolder;
            }, AttributeStoreExecutors.QUERY_PAGE.executor());
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public @NotNull ListenableFuture<Void> deleteAllMatching(@NotNull final StringMatcher primaryKeyMatcher) {
        try {
            final ImmutableList.Builder<ListenableFuture<Void>> futureBuilder = ImmutableList.builder();

            // submitToAll yields one future per slot, and allAsVoid combines them into the single
            // Void future returned.
            futureBuilder.addAll(keyedExecutor.submitToAll(id -> {

                // Only the clocks of the keys that storage returns for the matcher in this slot
                // are dropped here.
                for (final String keyToUpdate : storage.getRetainedTopics(primaryKeyMatcher, id)) {
                    clockMap.remove(keyToUpdate);
                }

                return null;

            }, AttributeStoreExecutors.DELETE_ALL.executor()));

            return FutureUtils.allAsVoid(futureBuilder.build());
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public ListenableFuture<Void> mergeBundle(@NotNull final KeyedItemBundle message,
                                              final long timestamp,
                                              @NotNull final ClientRef knownContext) {
        try {
            final PrimaryKey primaryKey = message.getPrimaryKey();
            final String keyToDelete = primaryKey.getKey();

            return keyedExecutor.submit(keyToDelete, id -> {
                // Same three-way clock comparison as mergePut, applied to a whole bundle for the
                // primary key.
                final ClientRef localContext = clockMap.get(keyToDelete);

                if (clockComparator.isBefore(knownContext, localContext)
                        || localContext.equals(knownContext)) {
                    return null;
                }

                if (clockComparator.isBefore(localContext, knownContext)) {
                    // Incoming clock is newer: first the same timestamped storage call that
                    // getLatest uses is made for the key with no secondary key, then the whole
                    // bundle is stored through storeSubscription and the incoming clock is
                    // adopted.
                    storage.getPayloadEntryByTimestamp(new CompoundKey(primaryKey, null),
                            timestamp,
                            id);
                    storage.storeSubscription(primaryKey, message, id);

                    clockMap.put(keyToDelete, knownContext);

                    return null;
                }

                //conflict: check every value of the bundle against the local entries

                final ImmutableSet<VersionedAttribute> existing = message.getItems();

                // Concurrent clocks: each item is settled using its own clock value as the
                // timestamp, not the bundle's timestamp parameter.
                final UnmodifiableIterator<VersionedAttribute> iterator = existing.iterator();

                storage.getClientSubscriptions(primaryKey, id);

                // A single item takes the same purge-then-store path as mergePut. An item with a
                // name is never affected by the purge, because purgeOlderSecondaryKeys returns
                // false whenever a secondary key is set.
                if (existing.size() == 1) {
                    final VersionedAttribute entry = iterator.next();

                    final String topicToPut = entry.getName();
                    final byte[] payloadToPut = entry.getValue();

                    final long timestampToPut = entry.getClock();

                    final CompoundKey key = new CompoundKey(message.getPrimaryKey(),
                            topicToPut);

                    if (purgeOlderSecondaryKeys(key, timestampToPut, id)) {
                        storage.storePayload(key,
                                payloadToPut,
                                timestampToPut,
                                id);
                    }

                    //check that the stored primary entry is not newer
                    if (isPrimaryOlder(message.getPrimaryKey(), timestampToPut, id)) {
                        final TimestampedValue payloadEntry = storage.getPayloadEntry(key, id);

                        // Here the item's stored timestamp is compared with the item's own
                        // timestamp, timestampToPut.
                        if (payloadEntry == null
                                || payloadEntry.getTimestamp() < timestampToPut) {
                            storage.storePayload(key, payloadToPut, timestampToPut, id);
                        }
                    }

                } else {

                    // With several items the purge step is skipped. Each item is stored only when
                    // the primary entry and the item's own entry are both missing or older than
                    // the item's clock. For example, items at 7 and 20 against a primary entry at
                    // 10 store only the item at 20, and only if its own entry is older.
                    while (iterator.hasNext()) {
                        final VersionedAttribute entry = iterator.next();

                        final long timestampToPut = entry.getClock();
                        final String topicToPut = entry.getName();

                        final CompoundKey key = new CompoundKey(primaryKey, topicToPut);

                        if (isPrimaryOlder(message.getPrimaryKey(), timestampToPut, id)) {
                            final TimestampedValue payloadEntry = storage.getPayloadEntry(key, id);

                            if (payloadEntry == null
                                    || payloadEntry.getTimestamp() < timestampToPut) {
                                storage.storePayload(key,
                                        entry.getValue(),
                                        timestampToPut,
                                        id);
                            }
                        }
                    }
                }

                // As in mergePut, the clocks are merged, stored back and then incremented for this
                // node.
                localContext.merge(knownContext);

                clockMap.put(keyToDelete, localContext);

                clockMap.increment(keyToDelete, localNode.getClusterId());

                return null;
            }, AttributeStoreExecutors.MERGE_BUNDLE.executor());

        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }

    }

    @Override
    public ListenableFuture<byte[]> getLatest(@NotNull final CompoundKey key) {

        try {
            // The removal timestamp is taken before the task, so the storage call and the
            // broadcast use the same value.
            final long timestamp = System.currentTimeMillis();

            final SettableFuture<byte[]> holder = SettableFuture.create();
            final String keyToDelete = key.getPrimaryKey().getKey();

            // The task writes the previous value into holder and returns the incremented clock.
            // Unlike putConditional, the clock is incremented and the removal broadcast even when
            // no entry existed.
            final ListenableFuture<ClientRef> clockFuture = keyedExecutor.submit(keyToDelete, id -> {

                final TimestampedValue payloadEntry = storage.getPayloadEntryByTimestamp(key,
                        timestamp,
                        id);

                if (payloadEntry == null) {
                    holder.set(null);
                } else {
                    holder.set(payloadEntry.getValue());
                }

                return clockMap.incrementAndGet(keyToDelete, localNode.getClusterId());

            }, AttributeStoreExecutors.GET_LATEST.executor());

            final SettableFuture<byte[]> result = SettableFuture.create();

            FutureUtils.addCallback(clockFuture, new FutureCallback<ClientRef>() {
                public void handleResult(final ClientRef epochClock) {
                    // holder was already set inside the task, so result completes with the
                    // previous value (or null) before the broadcast starts.
                    result.setFuture(holder);

                    //broadcast the result to the cluster
                    FutureUtils.fireAndForget(deleteWithClock(key,
                            timestamp,
                            epochClock));
                }

                @Override
                public void onFailure(final Throwable t) {
                    result.setException(t);
                }

                @Override
                public void onSuccess(final ClientRef epochClock) {
                    handleResult(epochClock);
                }
            });

            return result;

        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public ListenableFuture<byte[]> remove(@NotNull final CompoundKey key) {
        // Same path as getLatest, including the clock increment and the deleteWithClock broadcast.
        return getLatest(key);
    }

    @Override
    public ListenableFuture<Void> deleteWithClock(@NotNull final CompoundKey key,
                                                  final long timestamp,
                                                  @NotNull final ClientRef clock) {
        // Sends the removal with its timestamp and clock through dispatch, with deleteOpFactory
        // building the callback for each id.
        return dispatch(new AttributeReplicateDeleteRequest(key,
                        timestamp,
                        clock),
                deleteOpFactory);
    }

    @Override
    public ListenableFuture<Void> mergeDelete(final CompoundKey key,
                                              final long timestamp,
                                              final ClientRef knownContext) {
        try {
            final String keyToDelete = key.getPrimaryKey().getKey();

            return keyedExecutor.submit(keyToDelete, id -> {

                // Mirrors mergePut for removals: at each step the timestamped storage call used by
                // getLatest takes the place of storePayload, under the same clock checks.
                final ClientRef localContext = clockMap.get(keyToDelete);

                //if we already know about this op, take no action
                if (clockComparator.isBefore(knownContext, localContext)
                        || knownContext.equals(localContext)) {
                    return null;
                }

                // The incoming clock is newer: the removal is applied and that clock is adopted
                // without a local increment.
                if (clockComparator.isBefore(localContext, knownContext)) {

                    storage.getPayloadEntryByTimestamp(key,
                            timestamp,
                            id);
                    clockMap.put(keyToDelete, knownContext);

                    return null;
                }

                logger.trace("Conflict on attribute delete for primary key {}. Local vector clock="
                                + "{}, request vector clock={}.",
                        key.getPrimaryKey(),
                        localContext,
                        knownContext);

                // Concurrent clocks follow mergePut's rules. The storage call runs when the purge
                // covered every secondary entry, or when both the primary entry and the key's own
                // entry are missing or older than timestamp.
                if (purgeOlderSecondaryKeys(key, timestamp, id)) {
                    storage.getPayloadEntryByTimestamp(key,
                            timestamp,
                            id);
                }

                //check that the stored primary entry is not newer
                if (isPrimaryOlder(key.getPrimaryKey(), timestamp, id)) {
                    final TimestampedValue payloadEntry = storage.getPayloadEntry(key, id);

                    if (payloadEntry == null
                            || payloadEntry.getTimestamp() < timestamp) {
                        storage.getPayloadEntryByTimestamp(key,
                                timestamp,
                                id);
                    }
                }

                localContext.merge(knownContext);

                clockMap.put(keyToDelete, localContext);

                clockMap.increment(keyToDelete, localNode.getClusterId());

                return null;
            }, AttributeStoreExecutors.MERGE_DELETE.executor());
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * Only for a key without a secondary key: each stored item of the primary key whose clock is
     * below timestamp goes through the timestamped storage call. The method returns true when that
     * covered every item. For example, items at 5 and 8 with timestamp 10 give true, while items
     * at 5 and 12 give false. An empty set also gives true.
     */
    private boolean purgeOlderSecondaryKeys(final @NotNull CompoundKey key,
                                            final long timestamp,
                                            final int id) {

        if (key.getSecondaryKey() == null) {
            final PrimaryKey primaryKey = key.getPrimaryKey();

            final Set<VersionedAttribute> topics = storage.getClientSubscriptions(primaryKey, id);

            int deleteCount = 0;

            for (final VersionedAttribute existingPayload : topics) {
                if (existingPayload.getClock() < timestamp) {
                    storage.getPayloadEntryByTimestamp(new CompoundKey(primaryKey,
                                    existingPayload.getName()),
                            timestamp,
                            id);

                    deleteCount++;
                }
            }

            //true when every stored entry was older and has been removed
            return deleteCount == topics.size();
        }

        // A key with a secondary key returns false without touching storage.
        return false;
    }

    /**
     * True when the primary entry (secondary key null) is missing or strictly older than
     * timestamp: a stored 100 gives true for 150 and false for 100.
     */
    private boolean isPrimaryOlder(@NotNull final PrimaryKey key,
                                   final long timestamp,
                                   final int id) {
        final TimestampedValue payloadEntry = storage.getPayloadEntry(new CompoundKey(key, null), id);

        return payloadEntry == null
                || payloadEntry.getTimestamp() < timestamp;
    }

    @Override
    protected @NotNull String getStoreName() {
        return "attribute";
    }

    public int clockCount() {
        // Number of primary keys that currently have a clock; unlike the other clockMap accesses,
        // this runs outside the keyed executor.
        return clockMap.keys().size();
    }

    /** The node responsible for the key: where requests about it are sent. */
    public String buildKey(final @NotNull String key) {
        return clusterIdFor(key);
    }

    /** Sends a replicate-store request again, to the node responsible for its key. */
    public void replicateStore(final @NotNull AttributeReplicateStoreRequest request,
                               final @NotNull ResponseForwardingCallback callback) {
        // The routing key is the request's getRequestName string, which buildKey resolves to an
        // owner; the given callback receives the outcome.
        clusterMessenger.<Void, AttributeReplicateStoreRequest>sendRequestAsync(request, buildKey(request.getRequestName()), Void.class)
                .addCallback(callback);
    }

    /** Sends a replicate-delete request again, to the node responsible for its key. */
    public void replicateDelete(final @NotNull AttributeReplicateDeleteRequest request,
                                final @NotNull RequestForwardingCallback callback) {
        clusterMessenger.<Void, AttributeReplicateDeleteRequest>sendRequestAsync(request, buildKey(request.getRequestName()), Void.class)
                .addCallback(callback);
    }
}
