package attributestore;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import attribute.AttributeReplicationRequest;

import client.ClientRef;

import cluster4.ResultHolder;

import matcher.StringMatcher;

/**
 * Stores and provides access to attributes.
 * <p>
 * Each value is identified via a primary key and an optional secondary key.
 */
public interface AttributeStore {

    /**
     * Stores a value locally if no entry exists or the time guard accepts the timestamp of the existing entry.
     * The previous value is returned in the result.
     *
     * @param key
     * @param message
     * @param timeGuard
     */
    ListenableFuture<WriteResult> putConditional(@NotNull final CompoundKey key,
                                                 @NotNull final byte[] message,
                                                 @NotNull final TimeGuard timeGuard);

    /**
     * Sends a write with its timestamp and clock to other nodes; putConditional calls it after
     * every applied local write.
     */
    ListenableFuture<Void> putWithClock(@NotNull final CompoundKey key,
                                        @NotNull final byte[] message,
                                        final long timestamp,
                                        @NotNull final ClientRef clockComparator);

    /**
     * Applies a replicated write. Clocks already covered locally are ignored, newer ones win
     * outright, and concurrent ones are settled by timestamps.
     */
    ListenableFuture<Void> mergePut(@NotNull final CompoundKey key,
                                    @NotNull final byte[] message,
                                    final long timestamp,
                                    @NotNull final ClientRef knownContext);

    ListenableFuture<byte[]> get(@NotNull final CompoundKey key);

    /**
     * Reads the bundle on this node only; getRoutedBundle is the variant that goes to the owner.
     */
    ListenableFuture<ItemBundle> getItemBundle(@NotNull final PrimaryKey key);

    /**
     * Removes the entry for the given key and returns its previous value.
     *
     * @param key
     * @return
     */
    ListenableFuture<byte[]> getLatest(@NotNull final CompoundKey key);

    /**
     * Removes the entry on this node, as getLatest does, and returns its previous value; the
     * owner runs it for an AttributeDeleteRequest.
     */
    ListenableFuture<byte[]> remove(@NotNull final CompoundKey key);

    /**
     * Sends a delete with its timestamp and clock to other nodes; getLatest calls it every time it
     * runs locally.
     */
    ListenableFuture<Void> deleteWithClock(@NotNull final CompoundKey key,
                                           final long timestamp,
                                           @NotNull final ClientRef epochClock);

    /**
     * Counterpart of mergePut for deletes, with the same three clock cases.
     */
    ListenableFuture<Void> mergeDelete(@NotNull final CompoundKey key,
                                       final long timestamp,
                                       @NotNull final ClientRef knownContext);

    /**
     * Fills the holder with one page of entries for the holder's id, each carrying a non-empty
     * clock.
     */
    ListenableFuture<ResultHolder<ImmutableSet<AttributeReplicationRequest>>> queryPage(@NotNull StringMatcher queryMatcher,
                                                                                        @NotNull ResultHolder<ImmutableSet<AttributeReplicationRequest>> resultHolder);

    ListenableFuture<Void> mergeBundle(final @NotNull KeyedItemBundle message,
                                              final long timestamp,
                                              final @NotNull ClientRef knownContext);

    ListenableFuture<Void> deleteAllMatching(@NotNull StringMatcher primaryKeyMatcher);

    /**
     * Adds the topics to the clocks of primary keys in the bucket given by id.
     */
    ListenableFuture<Void> addSecondaryKeys(final long timestamp,
                                            @NotNull final ImmutableList<String> topics,
                                            int id);

    ListenableFuture<Void> clearAll();

    /**
     * Stores a value on the node that owns the primary key.
     *
     * @param key
     * @param message
     * @return
     */
    ListenableFuture<Void> put(final CompoundKey key,
                               final byte[] message);

    /**
     * Always sent through the cluster messenger to the owner of the primary key.
     */
    ListenableFuture<WriteResult> putFlagged(final CompoundKey key,
                                             final byte[] message,
                                             final long timestamp,
                                             final boolean returnExisting);

    /**
     * The routed variants run locally when this node owns the primary key and otherwise forward
     * the request to the owner.
     */
    ListenableFuture<byte[]> getRoutedValue(final CompoundKey key);

    ListenableFuture<ItemBundle> getRoutedBundle(final PrimaryKey key);

    ListenableFuture<byte[]> getRoutedLatest(final CompoundKey key);
}
