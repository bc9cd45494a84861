/*
 * Runs the retained store's operations on an executor, each returning a ListenableFuture. Puts and
 * removals by topic go through write: the bucket registry names the topic's owner, a non-owner
 * forwards the request there, and the owner writes locally and then sends a replicate request to
 * each of the topic's replicas. Reads, listing, clearing, expiring and filter deletes act only on
 * the local store. Scans take their page size and start topic from RequestContext attributes,
 * while restore and fetch pages move the ChangeQueue cursors of their targets.
 */
package retainedstorage;

import bucket.BucketRegistry;
import chunk.RequestContext;
import client.ClientRef;
import cluster5.ClusterMessenger;
import cluster4.BucketedStore;
import cluster4.ResultHolder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import filestore.ChangeQueue;
import matcher.MessageHolder;
import matcher.StringMatcher;
import message.RetainedMessage;
import publish.PublishMessage;
import request.KeyedRequest;
import responses.ResponseHandler;
import retained2.EntryRecord;
import retained2.TelmeLin;
import retained3.AsyncRetainedStore;
import retained3.RetainedEntry;
import retained3.RetainedStore;
import scan.ScanResult;
import telmelin.TelmeLinAddRequest;
import telmelin.TelmeLinRemoveRequest;
import telmelin.TelmeLinReplicateAddRequest;
import telmelin.TelmeLinReplicateRemoveRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * The retained store's operations run on the retained messages' executor, each giving a future. A
 * retained message put or removed on a node that does not own its topic goes to the owner, which
 * stores it and sends it on to the topic's replicas.
 */
public class AsyncRetainedStoreImpl implements AsyncRetainedStore {

    /** The RequestContext attribute that limits a scan to one page of this many messages. */
    public static final @NotNull String PAGE_SIZE_ATTRIBUTE = "page-size";
    /** The RequestContext attribute holding the topic to continue a scan from. */
    public static final @NotNull String CURSOR_ATTRIBUTE = "cursor";
    /**
     * Page size for scans without a page size attribute, and for restores whose first bucket has
     * no cursor.
     */
    private static final int DEFAULT_PAGE_SIZE = 1000;

    private final @NotNull RetainedStore store;
    private final @NotNull ListeningExecutorService executor;
    private final @NotNull ClusterMessenger clusterMessenger;
    private final @NotNull BucketRegistry buckets;
    /**
     * How many replicas write asks the bucket registry for, per topic.
     */
    private final int replicaCount;

    public AsyncRetainedStoreImpl(final @NotNull RetainedStore store, final @NotNull ListeningExecutorService executor,
                                  final @NotNull ClusterMessenger clusterMessenger, final @NotNull BucketRegistry buckets,
                                  final int replicaCount) {
        this.store = store;
        this.executor = executor;
        this.clusterMessenger = clusterMessenger;
        this.buckets = buckets;
        this.replicaCount = replicaCount;
    }

    private <T> @NotNull ListenableFuture<T> submit(final @NotNull Callable<T> task) {
        // A failing task fails the returned future instead of throwing to the caller.
        return executor.submit(task);
    }

    private @NotNull ListenableFuture<Void> run(final @NotNull Runnable task) {
        // The future yields null once the task completes.
        return executor.submit(task, null);
    }

    /**
     * Sends the forward request to the owner of the topic; on the owner the local write runs, then
     * the replicate request goes to the topic's replicas.
     */
    private @NotNull ListenableFuture<Void> write(final @NotNull String topic, final @NotNull KeyedRequest forward,
                                                  final @NotNull Runnable local, final @NotNull KeyedRequest replicate) {
        final String owner = buckets.getResponsibleNode(topic);
        // A null owner counts as this node, so the write stays local.
        if (owner != null && !owner.equals(clusterMessenger.getClusterName())) {
            // Only the request goes out; this node stores nothing, and the future follows the
            // owner's reply.
            return send(forward, owner);
        }
        // Replicate requests start only after the local write succeeds. The future completes once
        // every send has succeeded and fails if the write or any send fails. An empty replica list
        // completes right after the write. The continuations run on the completing thread through
        // the direct executor.
        return Futures.transformAsync(run(local), written -> Futures.whenAllSucceed(buckets.replicasOf(topic, replicaCount).stream()
                        .map(node -> send(replicate, node)).collect(Collectors.toList())).call(() -> null, MoreExecutors.directExecutor()),
                MoreExecutors.directExecutor());
    }

    private @NotNull ListenableFuture<Void> send(final @NotNull KeyedRequest request, final @NotNull String node) {
        return clusterMessenger.sendRequestAsync(request, node, Void.class).submit(new ResponseHandler<>());
    }

    /** Matches a topic against an MQTT topic filter ('+' one level, '#' the rest). */
    static @NotNull StringMatcher topicFilter(final @NotNull String filter) {
        // A split limit of -1 keeps empty levels, so "a/" becomes "a" and "". The filter is split
        // once rather than once per topic.
        final String[] filterLevels = filter.split("/", -1);
        return topic -> {
            final String[] levels = topic.split("/", -1);
            for (int i = 0; i < filterLevels.length; i++) {
                // '#' matches the remaining levels, even none: "a/#" matches "a", "a/b" and
                // "a/b/c".
                if (filterLevels[i].equals("#")) {
                    return true;
                }
                // '+' stands for exactly one level, and a topic shorter than the filter fails
                // here: "a/+/c" matches "a/b/c" but not "a/b".
                if (i >= levels.length || !(filterLevels[i].equals("+") || filterLevels[i].equals(levels[i]))) {
                    return false;
                }
            }
            // All filter levels matched, so the topic must have no further levels: filter "a/b"
            // rejects "a/b/c".
            return levels.length == filterLevels.length;
        };
    }

    private static int expiry(final @NotNull RetainedMessage message) {
        final Long interval = message instanceof TelmeLin ? ((TelmeLin) message).getMessageExpiryInterval() : null;
        // A message that isn't a TelmeLin, has no interval, or has an interval above
        // Integer.MAX_VALUE gets -1, which the store keeps as no expiry; 3600 stays 3600.
        return interval == null || interval == PublishMessage.MESSAGE_EXPIRY_INTERVAL_NOT_SET || interval > Integer.MAX_VALUE
                ? -1 : interval.intValue();
    }

    @Override
    public long size() {
        return store.size();
    }

    /** A retained message with an empty payload removes the topic's message. */
    @Override
    public @NotNull ListenableFuture<Void> setExpiryAsync(final @NotNull String type, final long timestamp) {
        // Goes through write like a put. The local delete matches only the exact topic, and the
        // timestamp travels in both requests.
        return write(type, new TelmeLinRemoveRequest(timestamp, type), () -> store.delete(type::equals, 0),
                new TelmeLinReplicateRemoveRequest(timestamp, new ClientRef(), type));
    }

    @Override
    public @NotNull ListenableFuture<RetainedMessage> getAsync(final @NotNull String tenantId) {
        // Local read only; a missing or expired topic yields null.
        return submit(() -> store.get(tenantId));
    }

    @Override
    public @NotNull ListenableFuture<Void> putAsync(final @NotNull String clientId, final @NotNull RetainedMessage message, final long validityPeriod) {
        // The casts run in the caller's thread when the requests are built, so message must be a
        // TelmeLin or the call throws instead of returning a future. validityPeriod reaches only
        // the forward request. The local write uses the message's own timestamp and expiry
        // interval.
        return write(clientId, new TelmeLinAddRequest(clientId, (TelmeLin) message, validityPeriod),
                () -> store.put(message, clientId, message.getTimestamp(), false, expiry(message)),
                new TelmeLinReplicateAddRequest(clientId, (TelmeLin) message, message.getTimestamp(), new ClientRef()));
    }

    @Override
    public @NotNull ListenableFuture<Set<String>> listTopicsAsync(final @NotNull String topicFilter) {
        // An empty prefix with depth 0 lists every matching full topic in the local store.
        return submit(() -> store.listTopics("", topicFilter(topicFilter), 0));
    }

    @Override
    public @NotNull ListenableFuture<Void> clearAsync() {
        // Local only; no other node is told.
        return run(store::clear);
    }

    /** Sets the time the message of the topic (eventType) was retained. */
    @Override
    public @NotNull ListenableFuture<Void> putPropertiesAsync(final @NotNull String eventType, final @NotNull ClientRef context, final long messageId) {
        return run(() -> {
            final Long expiry = store.getExpiry(eventType);
            // Rewrites only the time and keeps the current expiry. An interval too large for an
            // int becomes -1 and is then stored as no expiry. A topic with no message is left as
            // it is.
            store.store(eventType, messageId, expiry == null || expiry > Integer.MAX_VALUE ? -1 : expiry.intValue());
        });
    }

    @Override
    public @NotNull ListenableFuture<RetainedMessage> getLatestAsync(final @NotNull String id) {
        return submit(() -> store.get(id));
    }

    @Override
    public @NotNull ImmutableSet<ListenableFuture<Set<String>>> collectAsync(final @NotNull String filter) {
        // Always a set of one future holding the full listing.
        return ImmutableSet.of(listTopicsAsync(filter));
    }

    /** Stores the message with the given timestamp; a null message removes the topic's message. */
    @Override
    public @NotNull ListenableFuture<Void> putFullAsync(final @NotNull String destination, final @Nullable RetainedMessage message,
                                                        final @NotNull ClientRef session, final long timestamp) {
        // Applies locally only, without forwarding to the owner or replicating.
        return run(() -> {
            if (message == null) {
                store.delete(destination::equals, 0);
            } else {
                store.put(message, destination, timestamp, false, expiry(message));
            }
        });
    }

    /** Reads the matching messages bucket by bucket into the target, through each bucket's cursor. */
    @Override
    public @NotNull ListenableFuture<Void> restoreAsync(final @NotNull StringMatcher query,
                                                        final @NotNull BucketedStore<ImmutableMap<String, MessageHolder<RetainedMessage>>> targetStore) {
        return run(() -> {
            final ImmutableMap.Builder<String, MessageHolder<RetainedMessage>> all = ImmutableMap.builder();
            // Only the first bucket's cursor drives the paging.
            final ChangeQueue cursor = targetStore.getBucket(0);
            // The cursor's getMaxBytes is used as a message count per page, clamped to 1 through
            // Integer.MAX_VALUE so each fetchAll call examines at least one key. A missing cursor
            // gives 1000.
            final int pageSize = (int) Math.max(1, Math.min(Integer.MAX_VALUE, cursor == null ? DEFAULT_PAGE_SIZE : cursor.getMaxBytes()));
            // With a cursor, paging resumes where it stopped, and a cursor already at END adds
            // nothing.
            final ChangeQueue changes = cursor == null ? new ChangeQueue(pageSize) : cursor;
            do {
                all.putAll(store.fetchAll(query, pageSize, changes, false));
            } while (changes.getState() != ChangeQueue.CursorState.END);
            // Every message was read through the first cursor, so the other buckets are done too.
            targetStore.getBuckets().values().forEach(bucket -> bucket.setState(ChangeQueue.CursorState.END));
            // buildKeepingLast lets a later page's value win if a topic appears twice, where
            // build() would throw.
            targetStore.setValue(all.buildKeepingLast());
        });
    }

    /** The next page of matching messages after the holder's cursor, as the holder's value. */
    @Override
    public @NotNull ListenableFuture<ResultHolder<ImmutableSet<RetainedEntry>>> fetchSetAsync(final @NotNull StringMatcher pattern,
                                                                                            final @NotNull ResultHolder<ImmutableSet<RetainedEntry>> acc) {
        return submit(() -> {
            final ChangeQueue changes = acc.getQueue();
            // Same clamp as restoreAsync: getMaxBytes is taken as a message count of at least 1.
            final int pageSize = (int) Math.max(1, Math.min(Integer.MAX_VALUE, changes.getMaxBytes()));
            final ImmutableSet.Builder<RetainedEntry> entries = ImmutableSet.builder();
            // One page per call, and the holder's queue moves on; another call continues the
            // paging while its state isn't END.
            for (final Map.Entry<String, MessageHolder<RetainedMessage>> entry : store.fetchAll(pattern, pageSize, changes, false).entrySet()) {
                entries.add(new RetainedEntry(entry.getKey(), entry.getValue().getValue(), entry.getValue().getTimestamp(), new ClientRef()));
            }
            acc.setValue(entries.build());
            // Returns the holder it was given, now holding this page.
            return acc;
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> removeAsync(final @NotNull StringMatcher filter) {
        // Deletes every matching topic locally; nothing is forwarded or replicated.
        return run(() -> store.delete(filter, 0));
    }

    /** Removes the expired messages, at most i of them. */
    @Override
    public @NotNull ListenableFuture<Void> expireAsync(final long value, final List<String> paramList, final int i) {
        return run(() -> store.expire(i));
    }

    /** Sets the time the message of the topic (type) was retained. */
    @Override
    public @NotNull ListenableFuture<Void> updateAsync(final long timestamp, final @NotNull ClientRef key, final @NotNull String type) {
        return putPropertiesAsync(type, key, timestamp);
    }

    /** Every write is stored when it completes: nothing is left to flush. */
    @Override
    public @NotNull ListenableFuture<Void> flushAsync() {
        // The empty task still waits for an executor thread, so the future completes only after a
        // worker runs it.
        return run(() -> {
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> syncAsync() {
        return run(() -> {
        });
    }

    /** Removes the expired messages. */
    @Override
    public @NotNull ListenableFuture<Void> compactAsync() {
        // Integer.MAX_VALUE as the limit removes every message expired at the time of the call.
        return run(() -> store.expire(Integer.MAX_VALUE));
    }

    @Override
    public @NotNull ListenableFuture<Void> deleteAsync(final @NotNull StringMatcher filter) {
        return removeAsync(filter);
    }

    @Override
    public @NotNull List<ListenableFuture<Set<EntryRecord>>> listAllAsync() {
        // A single future holding records for every unexpired topic, with no size limit.
        return Collections.singletonList(submit(() -> store.collect(topic -> true, Integer.MAX_VALUE)));
    }

    @Override
    public @NotNull Set<EntryRecord> snapshot(final int maxSize) {
        // Runs in the caller's thread, unlike the other reads.
        return store.collect(topic -> true, maxSize);
    }

    @Override
    public @NotNull ListenableFuture<ScanResult<Map<String, @NotNull RetainedMessage>>> scanAsync(final @NotNull String topic, final @NotNull RequestContext ctx) {
        // The topic argument is an MQTT topic filter.
        return scan(topicFilter(topic), ctx);
    }

    @Override
    public @NotNull ListenableFuture<ScanResult<Map<String, @NotNull RetainedMessage>>> scanAsync(final @NotNull RequestContext ctx) {
        return scan(topic -> true, ctx);
    }

    /** One page from the context's cursor attribute on, of its page size attribute (or 1000) messages. */
    private @NotNull ListenableFuture<ScanResult<Map<String, @NotNull RetainedMessage>>> scan(final @NotNull StringMatcher filter,
                                                                                            final @NotNull RequestContext ctx) {
        // Attributes are read in the caller's thread. A page size that isn't a number makes
        // Integer.parseInt throw inside the task, which fails the future.
        final String pageSize = ctx.getAttributes().get(PAGE_SIZE_ATTRIBUTE);
        final String cursor = ctx.getAttributes().get(CURSOR_ATTRIBUTE);
        return submit(() -> {
            // The cursor is the start topic and is itself included in the page; 0 goes as the
            // batch size.
            final var page = store.scan(filter, 0, cursor, pageSize == null ? DEFAULT_PAGE_SIZE : Integer.parseInt(pageSize));
            @SuppressWarnings("unchecked") final Map<String, RetainedMessage> messages = (Map<String, RetainedMessage>) page.getRetainedMessages();
            // The page's getClientId() value becomes the continuation. With an
            // AbstractRetainedStore, that value is the next topic to start from, or null once the
            // scan has ended.
            return new ScanResult<>(messages, page.getClientId());
        });
    }
}
