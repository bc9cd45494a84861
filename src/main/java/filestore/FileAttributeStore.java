/*
 * Stores the attribute entries of this node's buckets in Xodus, one store per bucket; every read
 * goes straight to the store. Each entry's byte key is built from a primary key's internal flag,
 * its name and an optional secondary key. Its value holds a present flag, the timestamp of its
 * last change and the payload, and the encoders and decoders below must stay in step. scan walks a
 * bucket's keys in order, all of them or one primary key's prefix, and hands each decoded entry
 * and the open cursor to a visitor. The public methods use it, or direct gets and puts, inside
 * read-only or writable transactions.
 */
package filestore;

import app.runtime.PersistenceFolderProvider;
import attributestore.CompoundKey;
import attributestore.ItemBundle;
import attributestore.KeyedItemBundle;
import attributestore.PrimaryKey;
import attributestore.TimestampedValue;
import attributestore.VersionedAttribute;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConfigReader;
import core.PersistenceContext;
import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;
import matcher.AbstractClusterStore;
import matcher.StringMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import persistence.AbstractBucketPersistence;
import persistence.MetricsRegistry;
import persistence.TelmeLinPersistence;
import routing.ShardRouter;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The cluster attribute store's entries of this node, kept in Xodus: one environment per bucket
 * under {@code <data>/persistence/attribute_store/<version>}. An entry is a value (or a removal
 * marker, when the value is null) under a primary key and an optional secondary key, with the
 * time of its last change.
 */
@LazySingleton
public class FileAttributeStore extends AbstractBucketPersistence implements TelmeLinPersistence, AbstractClusterStore.BucketClearable {

    private static final @NotNull Logger log = LoggerFactory.getLogger(FileAttributeStore.class);

    public static final @NotNull String PERSISTENCE_NAME = "attribute_store";
    public static final @NotNull String PERSISTENCE_VERSION = "040000";

    @Inject
    public FileAttributeStore(final @NotNull ConfigReader configReader,
                              final @NotNull PersistenceFolderProvider persistenceFolderProvider,
                              final @NotNull MetricsRegistry metricsRegistry,
                              final @NotNull MetricRegistry metricRegistry,
                              final @NotNull PersistenceContext persistenceContext) {
        super(configReader, metricsRegistry, persistenceFolderProvider, metricRegistry, persistenceContext,
                "persistence.bucket.count", true);
    }

    /**
     * The container runs this once after injection; the base class does the setup.
     */
    @PostConstruct
    @Override
    protected void initialize() {
        super.initialize();
    }

    @Override
    protected @NotNull String getQueueName() {
        return PERSISTENCE_NAME;
    }

    @Override
    protected @NotNull String getVersion() {
        return PERSISTENCE_VERSION;
    }

    @Override
    protected @NotNull StoreConfig getStoreConfig() {
        // Without duplicates there is one value per key, so put replaces an entry's earlier value
        // and timestamp.
        return StoreConfig.WITHOUT_DUPLICATES_WITH_PREFIXING;
    }

    @Override
    protected @NotNull Logger getLogger() {
        return log;
    }

    @Override
    protected void loadQueues() {
        // Nothing is kept in memory: every read goes to the store.
    }

    // Keys: internal flag, primary key, 0, then 1 and the secondary key (or 0 without one).

    private static @NotNull byte[] prefix(final @NotNull PrimaryKey primaryKey) {
        final byte[] key = primaryKey.getKey().getBytes(StandardCharsets.UTF_8);
        // Two bytes beyond the name: the flag at index 0 and a separator after the name, left at
        // 0. Primary key "a", not internal, gives [0, 0x61, 0]. Because the separator belongs to
        // the prefix, a scan for "a" does not pick up "ab", whose third byte is 0x62.
        final byte[] bytes = new byte[key.length + 2];
        bytes[0] = (byte) (primaryKey.isInternal() ? 1 : 0);
        System.arraycopy(key, 0, bytes, 1, key.length);
        return bytes;
    }

    private static @NotNull ByteIterable key(final @NotNull CompoundKey compoundKey) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(prefix(compoundKey.getPrimaryKey()));
        final String secondary = compoundKey.getSecondaryKey();
        if (secondary == null) {
            out.write(0);
        } else {
            // 0 marks no secondary key, and 1 is followed by the secondary key's UTF-8 bytes, so
            // "a" with secondary "b" gives [0, 0x61, 0, 1, 0x62].
            out.write(1);
            out.writeBytes(secondary.getBytes(StandardCharsets.UTF_8));
        }
        return new ArrayByteIterable(out.toByteArray());
    }

    private static @NotNull CompoundKey compoundKey(final @NotNull ByteIterable keyBytes) {
        // Copies exactly getLength bytes, since the array from getBytesUnsafe can be longer than
        // the key.
        final byte[] bytes = Arrays.copyOf(keyBytes.getBytesUnsafe(), keyBytes.getLength());
        int end = 1;
        // The first 0 after the flag is the separator, so the name runs from index 1 to end - 1;
        // for [0, 0x61, 0, 1, 0x62], end is 2.
        while (bytes[end] != 0) {
            end++;
        }
        final PrimaryKey primaryKey = new PrimaryKey(bytes[0] == 1, new String(bytes, 1, end - 1, StandardCharsets.UTF_8));
        // The byte after the separator tells whether a secondary key follows. Here bytes[3] is 1,
        // so the secondary key is the 5 - 2 - 2 = 1 byte from index 4, "b".
        final String secondary = bytes[end + 1] == 0 ? null :
                new String(bytes, end + 2, bytes.length - end - 2, StandardCharsets.UTF_8);
        return new CompoundKey(primaryKey, secondary);
    }

    private static @NotNull ByteIterable value(final @Nullable byte[] payload, final long timestamp) {
        // One flag byte and 8 timestamp bytes come before the payload, so a 3-byte payload gives
        // 12 bytes and a null payload gives 9.
        final ByteBuffer buffer = ByteBuffer.allocate(9 + (payload != null ? payload.length : 0));
        // A null payload is stored as flag 0 with no payload bytes, the removal marker, and entry
        // reads it back as a null value.
        buffer.put((byte) (payload != null ? 1 : 0));
        buffer.putLong(timestamp);
        if (payload != null) {
            buffer.put(payload);
        }
        return new ArrayByteIterable(buffer.array());
    }

    private static @NotNull TimestampedValue entry(final @NotNull ByteIterable valueBytes) {
        final ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOf(valueBytes.getBytesUnsafe(), valueBytes.getLength()));
        final boolean hasValue = buffer.get() == 1;
        final long timestamp = buffer.getLong();
        byte[] payload = null;
        if (hasValue) {
            // Everything after the timestamp is the payload; it can be empty when the flag is 1.
            payload = new byte[buffer.remaining()];
            buffer.get(payload);
        }
        return new TimestampedValue(payload, timestamp);
    }

    /**
     * The visitor also gets the cursor, so a scan inside a writable transaction can delete the
     * entry it is on.
     */
    private interface EntryVisitor {
        /** @return false to stop */
        boolean visit(@NotNull CompoundKey key, @NotNull TimestampedValue value, @NotNull Cursor cursor);
    }

    /** Visits the entries of the bucket, all of them or those of one primary key, in key order. */
    private void scan(final @NotNull Transaction txn, final int bucketIndex, final @Nullable PrimaryKey primaryKey,
                      final @NotNull EntryVisitor visitor) {
        // With a null primary key the scan starts at the first key and visits all. Otherwise it
        // jumps to the first key at or after the prefix and stops at the first key that does not
        // start with it. One primary key's entries sit together because its prefix leads the key.
        final byte[] prefix = primaryKey != null ? prefix(primaryKey) : null;
        // try-with-resources closes the cursor on every exit, including the early returns when the
        // prefix ends or the visitor stops.
        try (final Cursor cursor = buckets[bucketIndex].getStore().openCursor(txn)) {
            boolean found = prefix == null ? cursor.getNext() : cursor.getSearchKeyRange(new ArrayByteIterable(prefix)) != null;
            while (found) {
                final ByteIterable keyBytes = cursor.getKey();
                if (prefix != null && !startsWith(keyBytes, prefix)) {
                    return;
                }
                if (!visitor.visit(compoundKey(keyBytes), entry(cursor.getValue()), cursor)) {
                    return;
                }
                found = cursor.getNext();
            }
        }
    }

    private static boolean startsWith(final @NotNull ByteIterable bytes, final @NotNull byte[] prefix) {
        // The length check keeps the loop inside the stored key.
        if (bytes.getLength() < prefix.length) {
            return false;
        }
        final byte[] raw = bytes.getBytesUnsafe();
        for (int i = 0; i < prefix.length; i++) {
            if (raw[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void storePayload(final @NotNull CompoundKey key, final @Nullable byte[] payload, final long version, final int bucketIndex) {
        final var bucket = buckets[bucketIndex];
        // A null payload writes the removal marker, with version stored as its timestamp.
        bucket.getEnvironment().executeInTransaction(txn -> bucket.getStore().put(txn, key(key), value(payload, version)));
    }

    @Override
    public @Nullable TimestampedValue getPayloadEntry(final @NotNull CompoundKey key, final int bucketIndex) {
        final var bucket = buckets[bucketIndex];
        return bucket.getEnvironment().computeInReadonlyTransaction(txn -> {
            final ByteIterable value = bucket.getStore().get(txn, key(key));
            // Null only when no key exists; a removal marker comes back as an entry whose value is
            // null.
            return value != null ? entry(value) : null;
        });
    }

    /**
     * Removes the entry when it is not newer than the timestamp, and returns what was removed; an
     * entry changed after the timestamp stays, and null is returned.
     */
    @Override
    public @Nullable TimestampedValue getPayloadEntryByTimestamp(final @NotNull CompoundKey key, final long timestamp,
                                                                 final int bucketId) {
        final var bucket = buckets[bucketId];
        // A writable transaction, so the read, the comparison and the delete commit together.
        return bucket.getEnvironment().computeInTransaction(txn -> {
            final ByteIterable keyBytes = key(key);
            final ByteIterable value = bucket.getStore().get(txn, keyBytes);
            if (value == null) {
                return null;
            }
            final TimestampedValue entry = entry(value);
            // Equal timestamps count as not newer: an entry at 100 is removed and returned for
            // timestamp 100, while an entry at 101 stays.
            if (entry.getTimestamp() > timestamp) {
                return null;
            }
            bucket.getStore().delete(txn, keyBytes);
            return entry;
        });
    }

    @Override
    public @Nullable ItemBundle getClientContext(final @NotNull PrimaryKey key) {
        // The bucket comes from the key's name and the bucket count. No entries give null rather
        // than an empty bundle.
        final Set<VersionedAttribute> attributes = getClientSubscriptions(key, ShardRouter.getBucketIndex(key.getKey(), bucketCount));
        return attributes.isEmpty() ? null : new ItemBundle(ImmutableSet.copyOf(attributes));
    }

    /** The entries of the primary key, each named by its secondary key, with its time as clock. */
    @Override
    public @NotNull Set<VersionedAttribute> getClientSubscriptions(final @NotNull PrimaryKey key, final int bucketId) {
        final var bucket = buckets[bucketId];
        return bucket.getEnvironment().computeInReadonlyTransaction(txn -> {
            final Set<VersionedAttribute> result = new HashSet<>();
            scan(txn, bucketId, key, (compoundKey, value, cursor) -> {
                // The prefix scan already keeps to this name and flag; this compares the whole
                // primary key.
                if (compoundKey.getPrimaryKey().equals(key)) {
                    result.add(new VersionedAttribute(compoundKey.getSecondaryKey(), value.getValue(), value.getTimestamp()));
                }
                return true;
            });
            return result;
        });
    }

    /**
     * One page of the bucket's primary keys that match, each with all its entries; the page ends
     * after the change queue's byte budget and the queue is set to continue after its last key.
     */
    @Override
    public @NotNull ImmutableList<KeyedItemBundle> getRetainedMessages(final @NotNull StringMatcher topicFilter, final int bucketId,
                                                                       final @NotNull ChangeQueue changeQueue) {
        // A finished cursor gets an empty page without touching the store.
        if (changeQueue.getState() == ChangeQueue.CursorState.END) {
            return ImmutableList.of();
        }
        // NEW starts with no lower bound. INPROGRESS skips every name up to and including the
        // previous page's last key, though the scan itself still starts at the bucket's first key.
        final String after = changeQueue.getState() == ChangeQueue.CursorState.INPROGRESS ? changeQueue.getLastKey() : null;
        final Map<PrimaryKey, ImmutableSet.Builder<VersionedAttribute>> bundles = new LinkedHashMap<>();
        // One-element arrays let the visitor lambda hand its running totals back.
        final long[] bytes = new long[1];
        final boolean[] more = new boolean[1];
        final String[] lastKey = new String[1];
        final var bucket = buckets[bucketId];
        bucket.getEnvironment().executeInReadonlyTransaction(txn -> scan(txn, bucketId, null, (compoundKey, value, cursor) -> {
            final PrimaryKey primaryKey = compoundKey.getPrimaryKey();
            final String name = primaryKey.getKey();
            // Skipped entries cost nothing from the byte budget.
            if (after != null && name.compareTo(after) <= 0 || !topicFilter.match(name)) {
                return true;
            }
            if (!bundles.containsKey(primaryKey)) {
                // The budget is checked only before a new primary key starts, so a key's entries
                // stay on one page, and a page may pass the budget by its last key's size. With
                // 100 bytes, a key "t" with one 50-byte value uses 1 + 50 + 16 = 67; the next key
                // still starts because 67 < 100.
                if (bytes[0] >= changeQueue.getMaxBytes()) {
                    more[0] = true;
                    return false;
                }
                bundles.put(primaryKey, ImmutableSet.builder());
                // The newest started name becomes the point where the next page resumes.
                lastKey[0] = name;
            }
            bundles.get(primaryKey).add(new VersionedAttribute(compoundKey.getSecondaryKey(), value.getValue(), value.getTimestamp()));
            // Each entry costs the name's length in chars, plus its payload length, plus 16.
            bytes[0] += name.length() + (value.getValue() != null ? value.getValue().length : 0) + 16;
            return true;
        }));
        // more is set only when the budget stopped the scan; a scan that reached the bucket's end
        // marks the queue END.
        if (more[0]) {
            changeQueue.setLastKey(lastKey[0]);
            changeQueue.setState(ChangeQueue.CursorState.INPROGRESS);
        } else {
            changeQueue.setState(ChangeQueue.CursorState.END);
        }
        final ImmutableList.Builder<KeyedItemBundle> result = ImmutableList.builder();
        bundles.forEach((primaryKey, items) -> result.add(new KeyedItemBundle(primaryKey, items.build())));
        return result.build();
    }

    /** Removes the entries of every matching primary key of the bucket; returns those keys. */
    @Override
    public @NotNull Set<String> getRetainedTopics(final @NotNull StringMatcher topicFilter, final int bucketId) {
        final Set<String> removed = new HashSet<>();
        final var bucket = buckets[bucketId];
        // A writable transaction, so every deleteCurrent of this scan commits together.
        bucket.getEnvironment().executeInTransaction(txn -> scan(txn, bucketId, null, (compoundKey, value, cursor) -> {
            final String name = compoundKey.getPrimaryKey().getKey();
            if (topicFilter.match(name)) {
                cursor.deleteCurrent();
                // The set lists a name once, even when it has several entries or appears both as
                // internal and as not internal.
                removed.add(name);
            }
            return true;
        }));
        return removed;
    }

    /** Replaces all entries of the primary key by the bundle's items. */
    @Override
    public void storeSubscription(final @NotNull PrimaryKey key, final @NotNull ItemBundle context, final int bucketIndex) {
        final var bucket = buckets[bucketIndex];
        bucket.getEnvironment().executeInTransaction(txn -> {
            // The old entries are deleted and the new ones put in one transaction, so both commit
            // together; any secondary key absent from the bundle is gone afterwards.
            scan(txn, bucketIndex, key, (compoundKey, value, cursor) -> {
                if (compoundKey.getPrimaryKey().equals(key)) {
                    cursor.deleteCurrent();
                }
                return true;
            });
            for (final VersionedAttribute item : context.getItems()) {
                // Each item's name becomes the secondary key and its clock becomes the stored
                // timestamp.
                bucket.getStore().put(txn, key(new CompoundKey(key, item.getName())), value(item.getValue(), item.getClock()));
            }
        });
    }

    /** The primary keys of the bucket that have an entry changed at or after the time. */
    @Override
    public @NotNull Set<String> getTopicsByIds(final long id, final int bucketIndex) {
        final Set<String> result = new HashSet<>();
        final var bucket = buckets[bucketIndex];
        bucket.getEnvironment().executeInReadonlyTransaction(txn -> scan(txn, bucketIndex, null, (compoundKey, value, cursor) -> {
            // Inclusive: an id of 100 picks up entries at 100 and later, and a name is listed once
            // however many of its entries match.
            if (value.getTimestamp() >= id) {
                result.add(compoundKey.getPrimaryKey().getKey());
            }
            return true;
        }));
        return result;
    }
}
