/*
 * Keeps one record per client id in the Xodus store of a bucket, where the bucket is the client
 * id's hash taken modulo bucketCount through ShardRouter. Each record carries the session, the
 * time it was last written, a sequence number and a flag for a session that ended by timeout.
 * Single-client calls open one transaction on that bucket's environment, while scans and pages
 * share forEach, a read-only cursor walk that can resume just after a given key. Writes that
 * depend on the stored record read and rewrite it inside one transaction. Pending wills are
 * reported only after setPendingWillHandler has supplied a handler.
 */
package sessionstore;

import app.clientevents.ClientEventService2;
import app.clientsession.PendingWillHandler;
import app.session.SessionExpiry;
import app.clientsession.ClientSessionSubscriptions;
import app.runtime.PersistenceFolderProvider;
import bucket.BucketRegistry;
import chunk.ClientState2;
import clients.PersistedClient;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConfigReader;
import config2.ConfigurationDefaults;
import core.PersistenceContext;
import disconnect.DisconnectMessage;
import filestore.ChangeQueue;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.StoreConfig;
import matcher.MessageHolder;
import matcher.StringMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import persistence.AbstractBucketPersistence;
import persistence.ClientSnapshot;
import persistence.MetricsRegistry;
import persistence.PersistenceSnapshot;
import routing.ShardRouter;
import session.ClientSession;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * The client sessions of this node, kept in Xodus: one environment per bucket under
 * {@code <data>/persistence/client_session_store/<version>}, keyed by client id. Sessions are there
 * again after a restart.
 */
@LazySingleton
public class FileClientSessionStore extends AbstractBucketPersistence implements LocalClientSessionStore {

    private static final @NotNull Logger log = LoggerFactory.getLogger(FileClientSessionStore.class);

    /**
     * Reported through getQueueName and getVersion, the hooks through which the base class asks
     * for the store's name and version.
     */
    public static final @NotNull String PERSISTENCE_NAME = "client_session_store";
    public static final @NotNull String PERSISTENCE_VERSION = "040000";

    /**
     * Null until setPendingWillHandler runs; volatile so that a handler set on one thread is seen
     * by threads calling getPendingWills.
     */
    private volatile @Nullable PendingWillHandler pendingWillHandler;

    @Inject
    public FileClientSessionStore(final @NotNull ConfigReader configReader,
                                  final @NotNull PersistenceFolderProvider persistenceFolderProvider,
                                  final @NotNull MetricsRegistry metricsRegistry,
                                  final @NotNull MetricRegistry metricRegistry,
                                  final @NotNull PersistenceContext persistenceContext) {
        // Hands the base class the configuration key for the bucket count along with the injected
        // services; the buckets array and bucketCount used below are the base class's fields.
        super(configReader, metricsRegistry, persistenceFolderProvider, metricRegistry, persistenceContext,
                "persistence.bucket.count", true);
    }

    @Override
    public void setPendingWillHandler(final @NotNull PendingWillHandler pendingWillHandler) {
        this.pendingWillHandler = pendingWillHandler;
    }

    /**
     * Runs after injection because of PostConstruct; it adds nothing to startup beyond what the
     * base class does.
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
        // Without duplicates, a key holds a single value, so every put below replaces a client's
        // earlier record instead of adding a second one.
        return StoreConfig.WITHOUT_DUPLICATES;
    }

    @Override
    protected @NotNull Logger getLogger() {
        return log;
    }

    @Override
    protected void loadQueues() {
        // Only logs the count; getSize opens one read-only transaction per bucket to count its
        // entries.
        log.debug("Opened the client session persistence with {} sessions.", getSize());
    }

    /**
     * Must agree with every other store and node, so it goes through ShardRouter; floorMod keeps
     * the index in 0 to bucketCount minus 1 even for a negative hash, e.g. a hash of -7 with 4
     * buckets gives 1.
     */
    private int bucketOf(final @NotNull String clientId) {
        return ShardRouter.getBucketIndex(clientId, bucketCount);
    }

    /**
     * Looks only in the bucket given, and returns null both when the key is absent and when the
     * stored bytes read as no record.
     */
    private @Nullable SessionRecords.Record read(final @NotNull String clientId, final int bucketIndex) {
        final var bucket = buckets[bucketIndex];
        return bucket.getEnvironment().computeInReadonlyTransaction(
                txn -> SessionRecords.read(bucket.getStore().get(txn, SessionRecords.key(clientId))));
    }

    /** Visits the bucket's records in key order from the first key after fromKey (all when null). */
    private void forEach(final int bucketIndex, final @Nullable String fromKey,
                         final @NotNull BiPredicate<String, SessionRecords.Record> visitor) {
        final var bucket = buckets[bucketIndex];
        bucket.getEnvironment().executeInReadonlyTransaction(txn -> {
            // The cursor is closed by try-with-resources before the read-only transaction ends.
            try (final Cursor cursor = bucket.getStore().openCursor(txn)) {
                // Without fromKey the walk starts at the first key; with it, getSearchKeyRange
                // moves to the first key not below fromKey, and a null result means there is no
                // such key, so nothing is visited.
                boolean found = fromKey == null ? cursor.getNext() : cursor.getSearchKeyRange(SessionRecords.key(fromKey)) != null;
                // An exact hit is the key a previous page ended on, so it is skipped; callers can
                // pass the last key they got as the next start without seeing it twice.
                if (found && fromKey != null && SessionRecords.clientId(cursor.getKey()).equals(fromKey)) {
                    found = cursor.getNext();
                }
                while (found) {
                    final String clientId = SessionRecords.clientId(cursor.getKey());
                    final SessionRecords.Record record = SessionRecords.read(cursor.getValue());
                    // Records that read as null are passed over; a visitor returning false ends
                    // the walk and the transaction at once.
                    if (record != null && !visitor.test(clientId, record)) {
                        return;
                    }
                    found = cursor.getNext();
                }
            }
        });
    }

    @Override
    public int getSize() {
        long size = 0;
        for (final var bucket : buckets) {
            // Each bucket is counted in its own read-only transaction, so the total is not one
            // consistent snapshot across all buckets.
            size += bucket.getEnvironment().computeInReadonlyTransaction(txn -> bucket.getStore().count(txn));
        }
        return (int) size;
    }

    @Override
    public @Nullable ClientSession getClientSession(final @NotNull String clientId) {
        // Looks in the client's own bucket; the overloads that take a bucket index let callers
        // that already know it skip the hash.
        return getClientSession(clientId, bucketOf(clientId));
    }

    @Override
    public @Nullable ClientSession getSession(final @NotNull String clientId, final boolean includeExpired,
                                              final boolean includeDetails) {
        final SessionRecords.Record record = read(clientId, bucketOf(clientId));
        // A session that ended by timeout counts as absent unless includeExpired is set; e.g.
        // endedByTimeout true with includeExpired false gives null.
        if (record == null || (record.endedByTimeout && !includeExpired)) {
            return null;
        }
        if (!includeDetails) {
            // Clears the client data only on the object being returned; nothing is written back to
            // the store.
            record.session.setClientData(null);
        }
        return record.session;
    }

    @Override
    public @Nullable ClientSession getClientSession(final @NotNull String clientId, final int bucketIndex) {
        // Unlike getSession, this also returns sessions that ended by timeout.
        final SessionRecords.Record record = read(clientId, bucketIndex);
        return record != null ? record.session : null;
    }

    @Override
    public @Nullable ClientSession getClientSession(final @NotNull String clientId, final boolean createIfMissing) {
        return getClientSession(clientId, bucketOf(clientId), createIfMissing);
    }

    @Override
    public @Nullable ClientSession getClientSession(final @NotNull String clientId, final boolean createIfMissing,
                                                    final boolean copyClientSession) {
        // Every read builds a new session object from the stored bytes, so it is always a copy.
        return getClientSession(clientId, bucketOf(clientId), createIfMissing);
    }

    /** With createIfMissing, a client without a session gets a new clean one, not yet stored. */
    @Override
    public @Nullable ClientSession getClientSession(final @NotNull String clientId, final int bucketIndex,
                                                    final boolean createIfMissing) {
        final ClientSession session = getClientSession(clientId, bucketIndex);
        // The new clean session with expiry 0 is handed back but never written here; storing it is
        // up to the caller.
        if (session == null && createIfMissing) {
            return new ClientSession(true, "", 0);
        }
        return session;
    }

    @Override
    public @Nullable Long getClientSessionExpiry(final @NotNull String clientId) {
        return getClientSessionExpiry(clientId, bucketOf(clientId));
    }

    @Override
    public @Nullable Long getClientSessionExpiry(final @NotNull String clientId, final int bucketIndex) {
        final ClientSession session = getClientSession(clientId, bucketIndex);
        // Null means no record; a stored expiry is returned as is, even for a session that ended
        // by timeout.
        return session != null ? session.getSessionExpiryInterval() : null;
    }

    @Override
    public void storeClientSession(final @NotNull String clientId, final @NotNull ClientSession clientSession,
                                   final long sequence, final int bucketIndex) {
        // Ordinary stores mark the record as not ended by timeout.
        storeClientSession(clientId, clientSession, sequence, bucketIndex, false);
    }

    @Override
    public void storeClientSession(final @NotNull String clientId, final @NotNull ClientSession clientSession,
                                   final long sequence, final int bucketIndex, final boolean sessionEndedTimeOut) {
        final var bucket = buckets[bucketIndex];
        // The current clock becomes the record's timestamp, which later scans compare against:
        // beginTimestamp in getClientSnapshot and the elapsed time in ended.
        bucket.getEnvironment().executeInTransaction(txn -> bucket.getStore().put(txn, SessionRecords.key(clientId),
                SessionRecords.value(clientSession, System.currentTimeMillis(), sequence, sessionEndedTimeOut)));
    }

    @Override
    public @NotNull ClientSession createClientSession(final @NotNull String clientId, final @NotNull String connectedNode,
                                                      final long sessionExpiryInterval, final boolean clean,
                                                      final int bucketIndex, final long sequence) {
        final ClientSession session = new ClientSession(clean, connectedNode, sessionExpiryInterval);
        // The new session is written with this sequence before it is returned, replacing any
        // record the client already had in that bucket.
        storeClientSession(clientId, session, sequence, bucketIndex);
        return session;
    }

    @Override
    public @NotNull Map<String, MessageHolder<ClientSession>> getMatchingClientSessions(final @NotNull StringMatcher filter,
                                                                                       final int bucketIndex) {
        // Walks the whole bucket with no size limit and no resume point, keeps sessions that ended
        // by timeout, and yields a map with no particular order.
        final Map<String, MessageHolder<ClientSession>> result = new HashMap<>();
        forEach(bucketIndex, null, (clientId, record) -> {
            if (filter.match(clientId)) {
                result.put(clientId, new MessageHolder<>(record.session, record.timestamp));
            }
            return true;
        });
        return result;
    }

    @Override
    public @NotNull Map<String, MessageHolder<ClientSession>> getMatchingClientSessions(final @NotNull StringMatcher filter,
                                                                                       final int bucketIndex,
                                                                                       final @NotNull ChangeQueue changeQueue) {
        // Resumes after the queue's last key only while its state is INPROGRESS; otherwise the
        // walk starts at the bucket's first key, and a queue at END gets an empty page.
        return getMatchingClientSessions(filter, bucketIndex, changeQueue, changeQueue.getState() == ChangeQueue.CursorState.INPROGRESS);
    }

    /**
     * One page: starts after the queue's last key when a read is in progress, and stops once the
     * page holds maxBytes (a session counts its id length plus its node name length plus 32).
     */
    @Override
    public @NotNull Map<String, MessageHolder<ClientSession>> getMatchingClientSessions(final @NotNull StringMatcher filter,
                                                                                       final int bucketIndex,
                                                                                       final @NotNull ChangeQueue changeQueue,
                                                                                       final boolean queueInProgress) {
        // Passes includeExpired as true, so sessions that ended by timeout are part of the page.
        return page(filter, bucketIndex, changeQueue, queueInProgress, true);
    }

    private @NotNull Map<String, MessageHolder<ClientSession>> page(final @NotNull StringMatcher filter,
                                                                    final int bucketIndex,
                                                                    final @NotNull ChangeQueue changeQueue,
                                                                    final boolean queueInProgress,
                                                                    final boolean includeExpired) {
        final Map<String, MessageHolder<ClientSession>> result = new LinkedHashMap<>();
        // A queue that has reached END gets an empty page and stays at END.
        if (changeQueue.getState() == ChangeQueue.CursorState.END) {
            return result;
        }
        // Single-element arrays let the lambda update these values, because locals captured by a
        // lambda must be effectively final.
        final long[] bytes = new long[1];
        final String[] lastKey = new String[1];
        final boolean[] more = new boolean[1];
        forEach(bucketIndex, queueInProgress ? changeQueue.getLastKey() : null, (clientId, record) -> {
            // The limit is checked before each record, so a page can pass maxBytes by up to one
            // entry; e.g. maxBytes 100 with entries of 60 keeps two (120 bytes) and stops at the
            // third.
            if (bytes[0] >= changeQueue.getMaxBytes()) {
                more[0] = true;
                return false;
            }
            if (filter.match(clientId) && (includeExpired || !record.endedByTimeout)) {
                result.put(clientId, new MessageHolder<>(record.session, record.timestamp));
                // E.g. a client id of 10 characters on a node whose name has 6 characters adds 48
                // to the page size.
                bytes[0] += clientId.length() + record.session.getConnectedNode().length() + 32;
            }
            // Updated for every visited key, matched or not, so the next page resumes after the
            // last key looked at; the key that stopped the walk was not recorded and is seen again
            // on the next call.
            lastKey[0] = clientId;
            return true;
        });
        // more is set only when the byte limit stopped the walk; reaching the end of the bucket
        // means END, even when the last entry filled the page exactly.
        if (more[0]) {
            changeQueue.setLastKey(lastKey[0]);
            changeQueue.setState(ChangeQueue.CursorState.INPROGRESS);
        } else {
            changeQueue.setState(ChangeQueue.CursorState.END);
        }
        return result;
    }

    @Override
    public @NotNull ImmutableSet<String> getMatchingClientIds(final @NotNull StringMatcher filter, final int bucketIndex) {
        // The builder keeps insertion order, which is the store's key order; there is no expiry
        // filter here.
        final ImmutableSet.Builder<String> result = ImmutableSet.builder();
        forEach(bucketIndex, null, (clientId, record) -> {
            if (filter.match(clientId)) {
                result.add(clientId);
            }
            return true;
        });
        return result.build();
    }

    @Override
    public void deleteClientSession(final @NotNull String clientId, final int bucketIndex) {
        final var bucket = buckets[bucketIndex];
        // Deleting a client that has no record leaves the store as it was.
        bucket.getEnvironment().executeInTransaction(txn -> bucket.getStore().delete(txn, SessionRecords.key(clientId)));
    }

    /** The sessions of the bucket whose client id starts with the given prefix. */
    @Override
    public @NotNull PersistenceSnapshot getSnapshot(final @NotNull String topic, final int bucketIndex) {
        final ImmutableSet.Builder<String> ids = ImmutableSet.builder();
        // ImmutableMap.Builder rejects duplicate keys, which cannot occur here because the store
        // keeps one value per key.
        final ImmutableMap.Builder<String, ClientSession> sessions = ImmutableMap.builder();
        forEach(bucketIndex, null, (clientId, record) -> {
            if (clientId.startsWith(topic)) {
                ids.add(clientId);
                sessions.put(clientId, record.session);
            }
            return true;
        });
        return new PersistenceSnapshot(ids.build(), sessions.build());
    }

    /**
     * The sessions of the bucket that move to the node named by segment when the buckets go from
     * the first registry to the second; of those, the ones changed since beginTimestamp are
     * handed on with their sessions.
     */
    @Override
    public @NotNull ClientSnapshot getClientSnapshot(final long beginTimestamp, final @NotNull BucketRegistry fromRegistry,
                                                     final @NotNull BucketRegistry toRegistry, final @NotNull String segment,
                                                     final int bucketIndex, final @NotNull ClientEventService2 preparationQueue) {
        final Set<String> ids = new HashSet<>();
        final Map<String, MessageHolder<ClientSession>> changed = new HashMap<>();
        forEach(bucketIndex, null, (clientId, record) -> {
            // A client counts only when the new registry assigns it to segment and the old one did
            // not, so clients already on that node are left out.
            if (segment.equals(toRegistry.getResponsibleNode(clientId)) &&
                    !segment.equals(fromRegistry.getResponsibleNode(clientId))) {
                ids.add(clientId);
                // Records written at or after beginTimestamp count as changed; e.g. with
                // beginTimestamp 5000, a record written at 5000 is included and one written at
                // 4999 is not.
                if (record.timestamp >= beginTimestamp) {
                    changed.put(clientId, new MessageHolder<>(record.session, record.timestamp));
                }
            }
            return true;
        });
        // This store always passes an empty third list.
        return new ClientSnapshot(ids, changed, ImmutableList.of());
    }

    /** The clients of the bucket that the registry assigns to the node named by segment. */
    @Override
    public @NotNull Set<String> getSubscribedClientIds(final @NotNull BucketRegistry fromRegistry, final @NotNull String segment,
                                                       final int bucketIndex) {
        final Set<String> result = new HashSet<>();
        forEach(bucketIndex, null, (clientId, record) -> {
            // Uses only the one registry; each client whose responsible node equals segment is
            // kept, whatever its expiry.
            if (segment.equals(fromRegistry.getResponsibleNode(clientId))) {
                result.add(clientId);
            }
            return true;
        });
        return result;
    }

    /**
     * A row per session of the bucket that has not ended: whether it is connected, its expiry and
     * the limit of the client queues.
     */
    @Override
    public @NotNull Set<PersistedClient> getPersistedClients(final int bucketIndex, final boolean segmentsNotifying) {
        // One clock reading for the whole walk, so every record is judged against the same
        // instant.
        final long now = System.currentTimeMillis();
        final Set<PersistedClient> result = new HashSet<>();
        forEach(bucketIndex, null, (clientId, record) -> {
            if (!ended(record, now)) {
                // Each row carries the configured shared subscription queue size, read from the
                // configuration for every row.
                result.add(new PersistedClient(clientId, record.session.isCleanStart(), record.session.getConnectedNode(),
                        record.session.getSessionExpiryInterval(), configReader.getLong(ConfigurationDefaults.sharedSubscriptionQueueSize)));
            }
            return true;
        });
        return result;
    }

    /** The session expiry of the client, 0 when it has no session. */
    @Override
    public @NotNull Long getSessionExpiry(final @NotNull String clientId) {
        // Reads from the client's own bucket; 0 stands both for a missing session and for a stored
        // expiry of 0.
        final Long expiry = getClientSessionExpiry(clientId);
        return expiry != null ? expiry : 0L;
    }

    @Override
    public void setClientSessionExpiry(final @NotNull String clientId, final long expiry, final int bucketIndex) {
        final var bucket = buckets[bucketIndex];
        // Reading and rewriting in one transaction keeps another write to this client from landing
        // in between; the timestamp becomes now, while the sequence and the timeout flag are kept.
        bucket.getEnvironment().executeInTransaction(txn -> {
            final SessionRecords.Record record = SessionRecords.read(bucket.getStore().get(txn, SessionRecords.key(clientId)));
            // An unknown client gets no record: the expiry is only set on a session that already
            // exists.
            if (record == null) {
                return;
            }
            record.session.setSessionExpiryInterval(expiry);
            bucket.getStore().put(txn, SessionRecords.key(clientId),
                    SessionRecords.value(record.session, System.currentTimeMillis(), record.sequence, record.endedByTimeout));
        });
    }

    /** Per client: whether it has a session that did not end by timeout. */
    @Override
    public @NotNull Map<String, Boolean> getConnectionStates(final @NotNull Set<String> clientIds) {
        final Map<String, Boolean> result = new HashMap<>();
        for (final String clientId : clientIds) {
            // One read-only transaction per client; a client whose session ended by timeout maps
            // to false, as does a client with no record.
            final SessionRecords.Record record = read(clientId, bucketOf(clientId));
            result.put(clientId, record != null && !record.endedByTimeout);
        }
        return result;
    }

    /** The given clients that have a session in the bucket. */
    @Override
    public @NotNull Set<String> filterClientIds(final @NotNull Set<String> clientIds, final int bucketIndex) {
        final Set<String> result = new HashSet<>();
        for (final String clientId : clientIds) {
            // Looks only in the given bucket, so ids that hash to another bucket are dropped.
            if (read(clientId, bucketIndex) != null) {
                result.add(clientId);
            }
        }
        return result;
    }

    @Override
    public @NotNull Map<String, ClientSessionSubscriptions.SubscriptionInfo> getMatchingSubscriptions(final @NotNull StringMatcher filter,
                                                                                                     final int bucketIndex) {
        // Includes sessions that ended by timeout; only the node, the expiry and the clean-start
        // flag are copied out.
        final Map<String, ClientSessionSubscriptions.SubscriptionInfo> result = new HashMap<>();
        forEach(bucketIndex, null, (clientId, record) -> {
            if (filter.match(clientId)) {
                result.put(clientId, new ClientSessionSubscriptions.SubscriptionInfo(record.session.getConnectedNode(),
                        record.session.getSessionExpiryInterval(), record.session.isCleanStart()));
            }
            return true;
        });
        return result;
    }

    @Override
    public @Nullable MessageHolder<ClientSession> getClientSessionHolder(final @NotNull String clientId, final int bucketIndex) {
        // Pairs the session with the time its record was last written.
        final SessionRecords.Record record = read(clientId, bucketIndex);
        return record != null ? new MessageHolder<>(record.session, record.timestamp) : null;
    }

    @Override
    public @NotNull Set<String> getClientIds() {
        final Set<String> result = new HashSet<>();
        for (int i = 0; i < bucketCount; i++) {
            // The visitor must return true to keep walking; Set.add returns false for an id
            // already seen, so or-ing with true stops a duplicate from ending the walk early.
            forEach(i, null, (clientId, record) -> result.add(clientId) || true);
        }
        return result;
    }

    /**
     * Up to batchSize matching sessions of the bucket after fromKey; the page tells whether more
     * follow and the key to continue after.
     */
    @Override
    public @NotNull ClientState2<Map<String, ClientSession>> getClientSessionsPage(final @NotNull StringMatcher filter,
                                                                                   final int bucketIndex,
                                                                                   final @Nullable String fromKey,
                                                                                   final int batchSize) {
        final Map<String, ClientSession> page = new LinkedHashMap<>();
        final String[] lastKey = new String[1];
        final boolean[] more = new boolean[1];
        // forEach skips fromKey itself, so passing the previous page's last key continues right
        // after it.
        forEach(bucketIndex, fromKey, (clientId, record) -> {
            if (!filter.match(clientId)) {
                return true;
            }
            // The page counts as full only when a further match turns up, so more is true exactly
            // when another matching client follows; e.g. batchSize 2 over matches a, b, c returns
            // a and b, with more set and b as the key to continue after.
            if (page.size() >= batchSize) {
                more[0] = true;
                return false;
            }
            page.put(clientId, record.session);
            lastKey[0] = clientId;
            return true;
        });
        // The continue key is the last client put on the page, and it is null when no more follow.
        return new ClientState2<>(page, more[0], more[0] ? Objects.requireNonNull(lastKey[0]) : null, batchSize);
    }

    @Override
    public @Nullable ClientSession lookup(final @NotNull String clientId, final int bucket, final boolean includeExpired) {
        final SessionRecords.Record record = read(clientId, bucket);
        // Filters like getSession, but reads from a bucket the caller chose and leaves the client
        // data in place.
        if (record == null || (record.endedByTimeout && !includeExpired)) {
            return null;
        }
        return record.session;
    }

    /** Keeps the sequence of the session stored before, if any. */
    @Override
    public void put(final @NotNull String clientId, final @NotNull ClientSession session, final long timestamp,
                    final int bucket) {
        final var store = buckets[bucket];
        store.getEnvironment().executeInTransaction(txn -> {
            // The old record is read in the same transaction only to keep its sequence (0 for a
            // new client); the timestamp comes from the caller, and the timeout flag is cleared.
            final SessionRecords.Record record = SessionRecords.read(store.getStore().get(txn, SessionRecords.key(clientId)));
            store.getStore().put(txn, SessionRecords.key(clientId),
                    SessionRecords.value(session, timestamp, record != null ? record.sequence : 0L, false));
        });
    }

    /** A disconnected session whose expiry has run out since it was written. */
    private static boolean ended(final @NotNull SessionRecords.Record record, final long now) {
        // Sessions with the clean-start flag set never count as ended here; the others pass the
        // time since their last write to SessionExpiry, e.g. written at 1000 with now at 61000
        // gives 60000 ms.
        return !record.session.isCleanStart() && SessionExpiry.isExpired(record.session, now - record.timestamp);
    }

    @Override
    public @NotNull Set<String> getLocalClientIds(final @NotNull BucketRegistry registry, final @NotNull String node,
                                                  final int bucket) {
        final long now = System.currentTimeMillis();
        final Set<String> result = new HashSet<>();
        forEach(bucket, null, (clientId, record) -> {
            // Kept only when the registry assigns the client to node and its session has not
            // ended.
            if (node.equals(registry.getResponsibleNode(clientId)) && !ended(record, now)) {
                result.add(clientId);
            }
            return true;
        });
        return result;
    }

    @Override
    public @NotNull Map<String, ClientSession> getPage(final @NotNull StringMatcher filter, final int bucket,
                                                       final @Nullable String cursor, final int limit) {
        final long now = System.currentTimeMillis();
        final Map<String, ClientSession> page = new LinkedHashMap<>();
        // Sessions that do not match or have ended do not count toward limit.
        forEach(bucket, cursor, (clientId, record) -> {
            if (filter.match(clientId) && !ended(record, now)) {
                page.put(clientId, record.session);
            }
            // Stops as soon as the page holds limit sessions; the last key of the page can serve
            // as the next cursor because forEach resumes after it.
            return page.size() < limit;
        });
        return page;
    }

    /**
     * Whether the disconnect was forced makes no difference to what is stored. An expiry of
     * DisconnectMessage.SESSION_EXPIRY_NOT_SET (Long.MAX_VALUE, as the health check and older nodes
     * send it) keeps the stored one.
     */
    @Override
    public @Nullable ClientSession disconnect(final @NotNull String clientId, final @NotNull String node,
                                              final long disconnectTime, final boolean forceDisconnect,
                                              final int bucket, final long sessionExpiryInterval) {
        final var store = buckets[bucket];
        return store.getEnvironment().computeInTransaction(txn -> {
            final SessionRecords.Record record = SessionRecords.read(store.getStore().get(txn, SessionRecords.key(clientId)));
            if (record == null) {
                return null;
            }
            // Only the node the client is connected to can end the session; a disconnect reported
            // by another node writes nothing and still returns the stored session.
            if (record.session.getConnectedNode().equals(node)) {
                // Clearing the clean-start flag makes ended apply the session's expiry from now
                // on.
                record.session.setCleanStart(false);
                if (sessionExpiryInterval != DisconnectMessage.SESSION_EXPIRY_NOT_SET) {
                    record.session.setSessionExpiryInterval(sessionExpiryInterval);
                }
                // The disconnect time becomes the record's timestamp, so expiry counts from it;
                // the timeout flag is reset.
                store.getStore().put(txn, SessionRecords.key(clientId),
                        SessionRecords.value(record.session, disconnectTime, record.sequence, false));
            }
            // Null only when the client has no record.
            return record.session;
        });
    }

    @Override
    public @NotNull SessionSnapshot removeSessionsOfNode(final @NotNull String nodeId, final int bucket) {
        final Map<String, SessionRecords.Record> ofNode = new HashMap<>();
        // Collected first because forEach's transaction is read-only; each delete or rewrite below
        // then runs in its own write transaction.
        forEach(bucket, null, (clientId, record) -> {
            // Only sessions that have the clean-start flag set and name nodeId as their connected
            // node are affected.
            if (record.session.isCleanStart() && record.session.getConnectedNode().equals(nodeId)) {
                ofNode.put(clientId, record);
            }
            return true;
        });
        final Set<String> removed = new HashSet<>();
        final Map<String, ClientSession> disconnected = new HashMap<>();
        final long now = System.currentTimeMillis();
        for (final Map.Entry<String, SessionRecords.Record> entry : ofNode.entrySet()) {
            final SessionRecords.Record record = entry.getValue();
            // An expiry of 0 means the session does not outlive the node, so the record is
            // deleted; any other expiry keeps the session with its clean-start flag cleared and
            // the current time as its new timestamp, so expiry counts from now.
            if (record.session.getSessionExpiryInterval() == 0) {
                deleteClientSession(entry.getKey(), bucket);
                removed.add(entry.getKey());
            } else {
                record.session.setCleanStart(false);
                put(entry.getKey(), record.session, now, bucket);
                disconnected.put(entry.getKey(), record.session);
            }
        }
        return new SessionSnapshot(removed, disconnected);
    }

    @Override
    public @NotNull Map<String, MessageHolder<ClientSession>> getAllEntries(final @NotNull StringMatcher filter,
                                                                          final int bucket,
                                                                          final @NotNull ChangeQueue cursor,
                                                                          final boolean includeExpired) {
        // Same paging as getMatchingClientSessions, except that the caller decides whether
        // sessions that ended by timeout are included.
        return page(filter, bucket, cursor, cursor.getState() == ChangeQueue.CursorState.INPROGRESS, includeExpired);
    }

    /** The wills waiting on this node of the matching clients that have a session in the bucket. */
    @Override
    public @NotNull Map<String, PendingWillHandler.PendingWill> getPendingWills(final @NotNull StringMatcher filter,
                                                                                final int bucket) {
        final Map<String, PendingWillHandler.PendingWill> result = new HashMap<>();
        // Read once into a local so that the null check and the loop use the same handler even if
        // the field is set in the meantime.
        final PendingWillHandler handler = pendingWillHandler;
        if (handler == null) {
            return result;
        }
        for (final PendingWillHandler.PendingWill will : handler.getPendingWills().values()) {
            final String clientId = will.getClientId();
            // The cheap bucket and filter tests run before the store read; a will is reported only
            // when the client's session record exists in this bucket.
            if (bucketOf(clientId) == bucket && filter.match(clientId) && read(clientId, bucket) != null) {
                result.put(clientId, will);
            }
        }
        return result;
    }
}
