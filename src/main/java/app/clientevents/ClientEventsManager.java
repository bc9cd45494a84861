/*
 * Buffers client events in per-bucket lock-free queues, and a single scheduler thread drains each
 * bucket once its time frame has closed. It encodes the drained events into one binary payload per
 * client bucket and frame and sends it to every node in the owner and replica sets. Receiving
 * nodes decode that payload in publish and store it through bucketMapper on the bucket's executor,
 * while queries go to the single owner node, whose sendPacket reads the events back. Only the
 * scheduler thread touches the per-bucket counters and timestamps, so periodic collection, expiry
 * and the final flush at shutdown all run there. Replication to another node walks each storage
 * bucket in fence-delimited batches, and each batch is one task on the task queue.
 */
package app.clientevents;

import app.futures.FutureUtils;
import app.metrics2.TaskMetrics;
import app.runtime.ByteCodec;
import app.runtime.ThreadFactories;
import cluster4.ClusterStore;
import cluster4.TaskQueue;
import cluster5.ClusterMessenger;
import config2.ConfigContext;
import config2.ConfigReader;
import matcher.BucketCleaner;
import matcher.BucketExecutor;
import matcher.ExecutorProvider;
import matcher.StringMatcher;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import responses.ResponseCallback;
import responses.ResponseStatus;
import bucket.BucketRegistry;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import com.google.common.base.Utf8;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import net.openhft.hashing.LongHashFunction;

import org.jctools.queues.MpscUnboundedArrayQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects client events per bucket and sends them, grouped by client bucket and time frame, to the nodes
 * responsible for the client bucket. Within a batch the events of each client are ordered by timestamp.
 */
@LazySingleton
public class ClientEventsManager implements ClientEventService2 {
    private static final Logger logger = LoggerFactory.getLogger(ClientEventsManager.class);

    /**
     * Payload header length: one flag byte at 0, the event count as an int at 1 and the client
     * count as an int at 5.
     */
    private static final int HEADER_SIZE = 9;

    private static final byte NO_FLAG = 0;

    @NotNull
    private final ConfigContext config;
    @NotNull
    private final BucketRegistry ownerLookup;
    @NotNull
    private final BucketRegistry replicaLookup;
    @NotNull
    private final ClusterMessenger clusterInfo;
    @NotNull
    private final ClusterStore versionedClient;

    @NotNull
    private final ClientEventPersistence bucketMapper;
    @NotNull
    private final BucketExecutor bucketExecutor;

    @NotNull
    private final ScheduledExecutorService scheduler;
    @NotNull
    private final TaskQueue taskExecutor;

    /**
     * Selects the low bucketBits bits of a client id hash; for example, 4 bits give mask 15 and
     * client buckets 0 to 15.
     */
    private final int bucketMask;
    /**
     * Works as a mask only when bucketTimeStride is a power of two; timeFrameOf relies on it to
     * find the position inside the current stride.
     */
    private final int timeFrameMask;
    /**
     * Expired events are deleted on every expiryPerTimeFrame-th collection of a bucket; the value
     * must be positive, because zero makes the modulo in deleteExpiredEvents throw.
     */
    private final int expiryPerTimeFrame;

    /**
     * One state per storage bucket, indexed by bucketMapper.bucketIndex of a client bucket, so
     * several client buckets can share one queue.
     */
    @NotNull
    private final BucketState[] buckets;

    @Inject
    public ClientEventsManager(
            @NotNull final ConfigContext config,
            @ClusterQualifier @NotNull final BucketRegistry ownerLookup,
            @ClusterStoreQualifier @NotNull final BucketRegistry replicaLookup,
            @NotNull final ClusterMessenger clusterInfo,
            @NotNull final ClusterStore versionedClient,
            @NotNull final ClientEventPersistence bucketMapper,
            @NotNull final ExecutorProvider executorProvider,
            @NotNull final ShutdownHookRegistry shutdownHookRegistry,
            @NotNull final TaskQueue taskExecutor
    ) {
        this.config = config;
        this.ownerLookup = ownerLookup;
        this.replicaLookup = replicaLookup;
        this.clusterInfo = clusterInfo;
        this.versionedClient = versionedClient;
        this.bucketMapper = bucketMapper;
        bucketExecutor = executorProvider.bucketExecutor();
        this.taskExecutor = taskExecutor;

        // One thread runs every collection, which is why BucketState's plain long fields need no
        // synchronization.
        scheduler = Executors.newSingleThreadScheduledExecutor(
                ThreadFactories.named("client-events-scheduler"));

        final ConfigReader configReader = config.reader();
        final int bucketBits = configReader.getInt("client-events.client-bucket-bits");
        bucketMask = (1 << bucketBits) - 1;
        timeFrameMask = bucketMapper.bucketTimeStride - 1;
        expiryPerTimeFrame = configReader.getInt("client-events.expiry-per-time-frame");

        // Every slot is filled before the object is used, so publishEvent and collectBucket never
        // see a null state.
        buckets = new BucketState[bucketMapper.bucketCount()];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new BucketState();
        }

        shutdownHookRegistry.register(new ShutdownTask());
    }

    @PostConstruct
    void start() {
        final long now = System.currentTimeMillis();
        // The first run fires just after the next stride boundary; each later run schedules its
        // own successor.
        scheduler.schedule(this::collectExpiredEvents, timeFrameOf(now), TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        // The final flush is queued before shutdown so that it still runs on the scheduler thread;
        // Long.MAX_VALUE as the cut-off lets collectBucket drain every queued event of every
        // bucket, whatever its frame.
        scheduler.submit(() -> {
            for (int i = 0; i < buckets.length; i++) {
                collectBucket(i, Long.MAX_VALUE);
            }
        });
        scheduler.shutdown();
        try {
            // Waits up to a minute for the flush; only an interrupt is logged.
            scheduler.awaitTermination(1, TimeUnit.MINUTES);
        } catch (final InterruptedException e) {
            logger.error("Not all client events were collected. Some events may be lost.");
        }
    }

    /**
     * Only stamps the event and enqueues it, so callers never block; the event leaves the node on
     * a later collection.
     */
    @Override
    public void publishEvent(
            @NotNull final String clientId,
            @NotNull final ClientEventKind kind,
            @NotNull final ClientEventImpl.Detail detail
    ) {
        final ClientEventImpl event = new ClientEventImpl(clientId, System.currentTimeMillis(), kind, detail);
        // The same hash is computed again in collectBucket to group the event by client bucket.
        final int clientBucket = bucketOf(clientId);
        final int bucketIndex = bucketMapper.bucketIndex(clientBucket);
        final BucketState bucket = buckets[bucketIndex];
        bucket.pending.offer(event);
    }

    /**
     * Scheduled on the scheduler thread; it collects only the buckets whose previous frame has
     * fully passed.
     */
    void collectExpiredEvents() {
        final long now = System.currentTimeMillis();

        try {
            for (int i = 0; i < buckets.length; i++) {
                final BucketState bucketState = buckets[i];
                // nextCollectTime starts at 0, so the first run collects every bucket; afterwards
                // a bucket is collected once a full frame has passed since the start of the frame
                // recorded last time.
                if (bucketState.nextCollectTime + bucketMapper.timeFrameDuration < now) {
                    // Collection runs before expiry, and both use the same now.
                    collectBucket(i, now);
                    deleteExpiredEvents(i, now);
                    // Next time we collect this bucket is at the beginning of the new time frame
                    bucketState.nextCollectTime =
                            now - bucketMapper.timeFrameOffset(now, i);
                }
            }
        } catch (final Exception e) {
            logger.error("Error while collecting client events.");
            logger.debug("Original exception ", e);
        } finally {
            // Rescheduled in finally so that one failing run does not stop all future collections.
            scheduler.schedule(this::collectExpiredEvents, timeFrameOf(now), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Drains the bucket's queue up to the first event whose frame has not ended by now, groups the
     * events by client bucket and frame start and then by client id, encodes each group and
     * replicates it; with now set to Long.MAX_VALUE the whole queue is drained.
     */
    private void collectBucket(final int bucket, final long now) {
        final BucketState bucketState = buckets[bucket];
        // Counted for every call, including the shutdown flush, and read by deleteExpiredEvents.
        ++bucketState.collectCount;
        // End of the latest frame sent earlier; events older than it are moved forward to it so
        // they do not land in a frame that was already sent.
        long firstTime = bucketState.lastCollected;

        final Map<TimeBucketKey, Map<String, LinkedList<ClientEventImpl>>> events = new HashMap<>();
        // End of the latest time frame collected so far
        long lastTime = firstTime;
        ClientEventImpl event;

        // Peek before poll: an event whose frame is still open stays at the head of the queue for
        // the next run.
        while ((event = bucketState.pending.relaxedPeek()) != null) {
            // For example, with firstTime 5000 an event stamped 4990 is treated as stamped 5000.
            if (event.timestamp < firstTime) {
                event = new ClientEventImpl(event.clientId, firstTime, event.type, event.detail);
            }

            // The offset is bucket-specific, so frame boundaries differ between storage buckets.
            final int offset = bucketMapper.timeFrameOffset(event.timestamp, bucket);
            final long nearestFrame = event.timestamp - offset;
            final long nextFrame = nearestFrame + bucketMapper.timeFrameDuration;
            // Stops at the first event whose frame has not ended yet; the queue keeps insertion
            // order, so the events behind it are left for later as well.
            if (nextFrame > now) {
                break;
            }
            bucketState.pending.poll();
            // lastTime only grows, so lastCollected is the end of the newest frame emitted in this
            // call.
            if (nextFrame > lastTime) {
                lastTime = nextFrame;
            }

            final int clientBucket = bucketOf(event.clientId);
            // LinkedList keeps insertion order per client, and peekLast gives the previous event
            // in constant time.
            final LinkedList<ClientEventImpl> clientEvents =
                    events.computeIfAbsent(new TimeBucketKey(clientBucket, nearestFrame), k -> new HashMap<>())
                            .computeIfAbsent(event.clientId, key -> new LinkedList<>());

            // Keep the events of a client ordered by timestamp
            final ClientEventImpl last = clientEvents.peekLast();
            // A later-queued event with an earlier timestamp is moved just after its predecessor:
            // if the last event is at 1000 and this one is at 998, it is stored at 1001.
            if (last != null && event.timestamp < last.timestamp) {
                event = new ClientEventImpl(
                        event.clientId,
                        last.timestamp + 1,
                        event.type,
                        event.detail);
            }
            clientEvents.add(event);
        }

        // Updated before encoding, so a group that fails to encode below is not collected again.
        bucketState.lastCollected = lastTime;

        // Two passes per group: the first sizes the array exactly, the second fills it, so the
        // buffer never grows.
        events.forEach((key, value) -> {
            try {
                // header: flag, event count, client count
                int keysSize = HEADER_SIZE;
                // Sum of the serialized sizes of all events in the group, as given by
                // ClientEventSerializer.sizeOf.
                int eventsSize = 0;
                int count = 0;
                for (final Map.Entry<String, LinkedList<ClientEventImpl>> entry : value.entrySet()) {
                    // key length (2), client id, event offset (4)
                    keysSize += 2 + Utf8.encodedLength(entry.getKey()) + 4;
                    for (final ClientEventImpl e: entry.getValue()) {
                        eventsSize += ClientEventSerializer.sizeOf(e.type, e.detail);
                        ++count;
                    }
                }

                // Key section first, event section after it; for one client "ab" keysSize is 9 + 2
                // + 2 + 4 = 17, and its events start at byte 17.
                final byte[] payload = new byte[keysSize + eventsSize];
                // value.size() is the number of distinct clients in the group, which publish reads
                // back from offset 5.
                writeHeader(NO_FLAG, count, value.size(), payload);

                // keyOffset walks the key section and eventOffset walks the event section; both
                // advance inside the same loop.
                int keyOffset = HEADER_SIZE;
                // The event section starts at keysSize, right after the last key entry.
                int eventOffset = keysSize;
                for (final Map.Entry<String, LinkedList<ClientEventImpl>> entry : value.entrySet()) {
                    final byte[] clientKey = entry.getKey().getBytes(StandardCharsets.UTF_8);
                    ByteCodec.writeShort(clientKey.length, payload, keyOffset);
                    keyOffset += 2;
                    System.arraycopy(clientKey, 0, payload, keyOffset, clientKey.length);
                    keyOffset += clientKey.length;

                    // Stored relative to the event section, so the first client gets 0 and each
                    // later client gets the running byte count of the events before it.
                    ByteCodec.writeInt(eventOffset - keysSize, payload, keyOffset);
                    keyOffset += 4;

                    for (final ClientEventImpl e: entry.getValue()) {
                        // Timestamps are stored as int offsets from the frame start; write returns
                        // the position after the event just written.
                        eventOffset = ClientEventSerializer.write(
                                e.type,
                                (int) (e.timestamp - key.timeFrame),
                                e.detail,
                                payload,
                                eventOffset);
                    }
                }

                // The response handler is created per group, so its pendingClients set limits each
                // node to one request per group.
                replicateBucket(
                        new ClientEventsAddRequest(key.bucket, key.timeFrame, payload),
                        new ClientEventsAddResponseHandler(this));
            } catch (final Exception e) {
                // A failed group is only logged; the others are still encoded and sent.
                logger.error("Error while collecting client events for client bucket {} and time frame {}." +
                        " You will not be able to retrieve these events.", key.bucket, key.timeFrame);
                logger.debug("Original exception ", e);
            }
        });
    }

    // We delete expired events only from time to time
    private void deleteExpiredEvents(final int bucket, final long now) {
        // For example, with expiryPerTimeFrame 4, deletion runs on the 4th, 8th, 12th collection
        // of this bucket; the deletion itself runs on the bucket's executor, not on the scheduler
        // thread.
        if (buckets[bucket].collectCount % expiryPerTimeFrame == 0) {
            bucketExecutor.execute(bucket, bucketIndex -> {
                try {
                    bucketMapper.deleteExpired(bucket, now);
                } catch (final Exception e) {
                    logger.error("Error while deleting expired client events in bucket {}." +
                            " If this problem persists, unnecessary storage may be used.", bucket);
                    logger.debug("Original exception ", e);
                }
                return null;
            }, TaskMetrics.CLIENT_EVENTS_EXPIRY.timer());
        }
    }

    /**
     * Sends one encoded group to every node in the owner and replica sets of its client bucket;
     * delivery and retries are left to the handler.
     */
    void replicateBucket(
            @NotNull final ClientEventsAddRequest request,
            @NotNull final ClientEventsAddResponseHandler handler
    ) {
        final Set<String> owners = ownersOf(EventKeys.bucketName(request.bucket));
        for (final String nodeId : owners) {
            // Set.add returns false for a node already recorded in the handler, so that node is
            // skipped.
            if (handler.pendingClients.add(nodeId)) {
                // The request is sent only when the check yields false; a true or null result, or
                // a failed check, sends nothing to that node.
                Futures.addCallback(
                        versionedClient.checkNodeRunning("4.4.0"),
                        new FutureCallback<@Nullable Boolean>() {
                            @Override
                            public void onSuccess(@Nullable final Boolean result) {
                                if (result != null && !result) {
                                    clusterInfo.
                                            sendRequestAsync(request, nodeId, Void.class).
                                            handleWith(handler, scheduler);
                                }
                            }

                            @Override
                            public void onFailure(@NotNull final Throwable t) { }
                        },
                        MoreExecutors.directExecutor());
            }
        }
    }

    /**
     * Receiving side of replicateBucket: runs on the executor of the storage bucket mapped from
     * the client bucket and decodes the payload layout written by collectBucket.
     */
    @Override
    public void publish(
            @NotNull final ClientEventsAddRequest request,
            @NotNull final ResponseCallback callback
    ) {
        final int bucketIndex = bucketMapper.bucketIndex(request.bucket);
        bucketExecutor.execute(bucketIndex, i -> {
            final Set<String> owners = ownersOf(EventKeys.bucketName(request.bucket));
            // Any node in the combined owner and replica set accepts the data; the rest reply
            // NOT_RESPONSIBLE without decoding.
            if (!owners.contains(clusterInfo.getClusterName())) {
                callback.reply(ResponseStatus.NOT_RESPONSIBLE);
                return null;
            }

            try {
                final int entryCount = readEntryCount(request.payload);
                final int clientCount = readBucketCount(request.payload);
                final String[] clientKeys = new String[clientCount];
                final int[] offsets = new int[clientCount];
                // Key entries follow the 9-byte header: a 2-byte length, the UTF-8 client id, then
                // the 4-byte offset into the event section.
                int offset = HEADER_SIZE;
                for (int j = 0; j < clientCount; j++) {
                    final int length = ByteCodec.readShort(request.payload, offset);
                    offset += 2;
                    clientKeys[j] = new String(request.payload, offset, length, StandardCharsets.UTF_8);
                    offset += length;
                    offsets[j] = ByteCodec.readInt(request.payload, offset);
                    offset += 4;
                }

                // After the loop, offset equals keysSize from collectBucket, so the copy holds
                // exactly the event section and the per-client offsets are relative to its start.
                final byte[] eventData = Arrays.copyOfRange(request.payload, offset, request.payload.length);
                // request.timestamp is the frame start that every stored event timestamp is
                // relative to.
                bucketMapper.addEvents(
                        i,
                        request.bucket,
                        request.timestamp,
                        clientKeys,
                        offsets,
                        eventData,
                        entryCount);
                // Replies success only after addEvents has returned; any exception during decoding
                // or storing replies FAILED.
                callback.reply();
            } catch (final Exception e) {
                logger.error("Error while adding client events for client bucket {} and time frame {} in bucket {}." +
                        " You will not be able to retrieve these events.", request.bucket, request.timestamp, i);
                logger.debug("Original exception ", e);
                callback.reply(ResponseStatus.FAILED);
            }
            return null;
        }, TaskMetrics.CLIENT_EVENTS_ADD.timer());
    }

    /**
     * Fills the first HEADER_SIZE bytes; the caller must allocate at least that many.
     */
    private static void writeHeader(
            final byte flags,
            final int entryCount,
            final int keyCount,
            @NotNull final byte[] out
    ) {
        out[0] = flags;
        ByteCodec.writeInt(entryCount, out, 1);
        ByteCodec.writeInt(keyCount, out, 5);
    }

    private static int readEntryCount(@NotNull final byte[] data) {
        return ByteCodec.readInt(data, 1);
    }

    private static int readBucketCount(@NotNull final byte[] data) {
        return ByteCodec.readInt(data, 5);
    }

    /**
     * Combines the multi-node lists and the single-node lookups of both registries; ImmutableSet
     * drops duplicates, so a node listed several times gets one request from replicateBucket.
     */
    @NotNull
    private ImmutableSet<String> ownersOf(@NotNull final String bucketKey) {
        // The same replica count is asked of both registries.
        final int replicationFactor = config.cluster().replication().replicaCount();
        final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        builder.addAll(ownerLookup.nodesFor(bucketKey, replicationFactor, false));
        builder.addAll(replicaLookup.nodesFor(bucketKey, replicationFactor, false));
        final String replicaNode = replicaLookup.nodeFor(bucketKey, false);
        if (replicaNode != null) {
            builder.add(replicaNode);
        }
        final String ownerNode = ownerLookup.nodeFor(bucketKey, false);
        if (ownerNode != null) {
            builder.add(ownerNode);
        }
        return builder.build();
    }

    /**
     * Entry point for a local read; the request goes to the owner node of the client's bucket,
     * which may be this node.
     */
    @Override
    @NotNull
    public CompletableFuture<@NotNull EventsResult> queryClientEvents(
            @NotNull final String clientId,
            final long from,
            final long until
    ) {
        return fetchEvents(
                new ClientEventsGetRequest(clientId, from, until),
                new ClientEventsGetResponseHandler(this));
    }

    /**
     * The handler's future is returned at once and is completed later, either here or by the
     * handler once the owner answers.
     */
    @NotNull
    CompletableFuture<@NotNull EventsResult> fetchEvents(
            @NotNull final ClientEventsGetRequest request,
            @NotNull final ClientEventsGetResponseHandler handler
    ) {
        final String bucketKey = EventKeys.bucketName(bucketOf(request.clientId));
        // Only the primary owner is asked, unlike writes, which go to the whole owner and replica
        // set.
        final String owner = ownerLookup.ownerOf(bucketKey);
        Futures.addCallback(
                versionedClient.fetchNodeState(owner, "4.4.0"),
                new FutureCallback<@Nullable Integer>() {
                    @Override
                    public void onSuccess(@Nullable final Integer result) {
                        // A null or negative state means the owner is not queried and the result
                        // is empty rather than an error.
                        if (result == null || result < 0) {
                            handler.response.complete(EventsResult.empty());
                        } else {
                            clusterInfo.sendRequestAsync(request, owner, EventsResult.class).
                                    handleWith(handler, scheduler);
                        }
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable t) {
                        // A failed state lookup fails the returned future with the same cause.
                        handler.response.completeExceptionally(t);
                    }
                },
                MoreExecutors.directExecutor());
        return handler.response;
    }

    /**
     * Serves a read request sent by fetchEvents; it runs on the executor of the storage bucket
     * holding the client's events.
     */
    @Override
    public void sendPacket(
            @NotNull final ClientEventsGetRequest request,
            @NotNull final ResponseCallback callback
    ) {
        final int clientBucket = bucketOf(request.clientId);
        final int bucketIndex = bucketMapper.bucketIndex(clientBucket);
        bucketExecutor.execute(bucketIndex, i -> {
            final String bucketKey = EventKeys.bucketName(clientBucket);
            final String responsibleNode = ownerLookup.ownerOf(bucketKey);
            // Only the primary owner answers; a node whose ownership moved replies
            // NOT_RESPONSIBLE.
            if (!responsibleNode.equals(clusterInfo.getClusterName())) {
                callback.reply(ResponseStatus.NOT_RESPONSIBLE);
                return null;
            }

            try {
                // Both bounds are moved back to the start of their frame, because events are
                // stored per frame: a query starting in the middle of a frame still covers the
                // whole frame.
                final long from = request.from - bucketMapper.timeFrameOffset(request.from, i);
                final long until = request.until - bucketMapper.timeFrameOffset(request.until, i);

                final EventsResult events = bucketMapper.fetchEvents(i, clientBucket, request.clientId, from, until);
                callback.reply(events);
            } catch (final Exception e) {
                logger.error("Error while getting client events for client {} from timestamp {} to {} in bucket {}." +
                        " You will not be able to retrieve these events.",
                        request.clientId, request.from, request.until, i);
                logger.debug("Original exception ", e);
                callback.reply(ResponseStatus.FAILED);
            }

            return null;
        }, TaskMetrics.CLIENT_EVENTS_GET.timer());
    }

    /**
     * Replicates the client event data of all buckets to each of the given nodes.
     */
    @NotNull
    @Override
    public ListenableFuture<?> disconnectClients(
            @NotNull final Set<String> clientIds,
            @NotNull final StringMatcher sessionMatcher
    ) {
        // A HashSet of futures; Futures.allAsList fails as soon as any single replication fails.
        final Set<ListenableFuture<?>> futures = new HashSet<>();
        for (final String clientId : clientIds) {
            futures.add(replicateToNode(clientId, sessionMatcher));
        }
        return Futures.allAsList(futures);
    }

    /**
     * Replicates the client event data of all buckets to the given node.
     */
    @NotNull
    private ListenableFuture<?> replicateToNode(
            @NotNull final String nodeId,
            @NotNull final StringMatcher sessionMatcher
    ) {
        // A null or negative state skips the node; the result is then an immediately completed
        // future.
        final ListenableFuture<Integer> stateFuture =
                versionedClient.fetchNodeState(nodeId, "4.4.0");
        return Futures.transformAsync(stateFuture, nodeVersion -> {
            if (nodeVersion != null && nodeVersion >= 0) {
                // Replicate from each bucket separately
                final SettableFuture<?>[] futures = new SettableFuture[bucketMapper.bucketCount()];
                for (int i = 0; i < futures.length; i++) {
                    final SettableFuture<?> f = SettableFuture.create();
                    // A null fence starts the bucket's walk from its beginning.
                    replicateBucketData(nodeId, sessionMatcher, i, null, f);
                    futures[i] = f;
                }
                return Futures.allAsList(futures);
            } else {
                return Futures.immediateFuture(null);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Sends one batch of a bucket's replica data to nodeId and calls itself with the fence
     * returned by the batch, until the node answers DONE or no fence remains; the given future is
     * completed once, at the end of the chain.
     */
    private void replicateBucketData(
            @NotNull final String nodeId,
            @NotNull final StringMatcher sessionMatcher,
            final int bucket,
            @Nullable final byte[] lastFence,
            @NotNull final SettableFuture<?> future
    ) {
        // The task queue sees one task per batch: the task's future is taskAnswer, which completes
        // only when the node has answered, so batches of one chain never overlap.
        taskExecutor.submit(() -> {
            final SettableFuture<Void> taskAnswer = SettableFuture.create();
            // Reading the batch runs on the bucket's executor, so it does not interleave with
            // writes to that bucket.
            bucketExecutor.execute(bucket, i -> {
                final ReplicaData replicaData = new ReplicaData(i, new HashMap<>(4), new ArrayList<>());
                final byte[] fence;

                try {
                    // Fills replicaData with the entries after lastFence that match sessionMatcher
                    // and returns where the next batch should start, or null if there is none.
                    fence = bucketMapper.collectReplicationBatch(i, sessionMatcher, replicaData, lastFence, nodeId);
                } catch (final Exception e) {
                    logger.error("Error while getting client event replica data for node {} in bucket {}." +
                            " Some events are not properly replicated.", nodeId, i);
                    logger.debug("Original exception ", e);
                    // A read failure ends the chain successfully, so the other buckets' futures
                    // and disconnectClients are not failed by it.
                    future.set(null);
                    taskAnswer.set(null);
                    return null;
                }

                // The queued task is done once the node has answered; the next batch follows as a new task.
                final ListenableFuture<ReplicaDataResult> result =
                        clusterInfo.sendRequestAsyncWithExecutor(
                                replicaData, nodeId, ReplicaDataResult.class,
                                MoreExecutors.directExecutor()).mapWith(new ReplicaDataResultConverter());
                // The node's answer is reduced to null; a failed request also fails taskAnswer and
                // so frees the task slot.
                taskAnswer.setFuture(Futures.transform(result, input -> null, MoreExecutors.directExecutor()));

                Futures.addCallback(result, new FutureCallback<@Nullable ReplicaDataResult>() {
                    @Override
                    public void onSuccess(@Nullable final ReplicaDataResult result) {
                        // The chain stops on DONE or when no fence is left; otherwise the next
                        // batch is queued as a new task.
                        if (result == ReplicaDataResult.DONE) {
                            future.set(null);
                        } else if (fence == null) {
                            future.set(null);
                        } else {
                            replicateBucketData(nodeId, sessionMatcher, bucket, fence, future);
                        }
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable t) {
                        // A failed send fails this bucket's future, and with it the combined
                        // future of replicateToNode.
                        future.setException(t);
                    }
                }, MoreExecutors.directExecutor());

                return null;
            }, TaskMetrics.CLIENT_EVENTS_REPLICA_GET.timer());

            return taskAnswer;
        }, MoreExecutors.directExecutor(), "client-event-history");
    }

    /**
     * Receiving side of replicateBucketData; it replies success even when storing fails, so the
     * sender continues with its next batch.
     */
    @Override
    public void sendRequest(
            @NotNull final ReplicaData data,
            @NotNull final ResponseCallback callback
    ) {
        bucketExecutor.execute(data.bucket, bucket -> {
            try {
                bucketMapper.addReplicaData(bucket, data);
            } catch (final Exception e) {
                logger.error("Error while adding client event replica data in bucket {}." +
                        " Some events are not properly replicated.", bucket);
                logger.debug("Original exception ", e);
            }
            callback.reply();
            return null;
        }, TaskMetrics.CLIENT_EVENTS_REPLICA_ADD.timer());
    }

    /**
     * Removes the events matching sessionMatcher from every storage bucket, each on its own
     * executor; a failing bucket is only logged, so the merged future still completes.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> forceDisconnect(@NotNull final StringMatcher sessionMatcher) {
        final List<ListenableFuture<Void>> futures = bucketExecutor.executeOnAll(bucket -> {
            try {
                bucketMapper.removeEventsMatching(bucket, sessionMatcher);
            } catch (final Exception e) {
                logger.error("Error while removing client events this node is not responsible anymore" +
                        " in bucket {}. If this problem persists, unnecessary storage may be used.", bucket);
                logger.debug("Original exception ", e);
            }
            return null;
        }, TaskMetrics.CLIENT_EVENTS_CLEANUP.timer());
        return FutureUtils.mergeAll(ImmutableList.copyOf(futures));
    }

    /**
     * Clearing of all stored events is left entirely to BucketCleaner on the bucket executors.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> disconnectAll() {
        return BucketCleaner.removeAll(bucketMapper, bucketExecutor);
    }

    /**
     * xxHash of the client id keeps only the low bits; the result is a client bucket, which
     * bucketMapper.bucketIndex then maps to a storage bucket.
     */
    private int bucketOf(@NotNull final String clientKey) {
        return (int) (LongHashFunction.xx().hashChars(clientKey) & bucketMask);
    }

    /**
     * Delay in milliseconds to 1 ms past the next stride boundary; with stride 1024 and time 5000,
     * 5000 & 1023 = 904, so the delay is 1024 - 904 + 1 = 121 and the run fires at 5121.
     */
    private long timeFrameOf(final long time) {
        return bucketMapper.bucketTimeStride - (time & timeFrameMask) + 1L;
    }

    /**
     * Per-storage-bucket state; the queue has many producers, while the three counters are read
     * and written only on the scheduler thread.
     */
    private static class BucketState {

        /**
         * Multi-producer single-consumer queue: any thread may call publishEvent, and only
         * collectBucket polls; 64 is the chunk size, not a limit.
         */
        @NotNull
        final MpscUnboundedArrayQueue<ClientEventImpl> pending;

        BucketState() {
            pending = new MpscUnboundedArrayQueue<>(64);
        }

        /**
         * Incremented per collection and used to space expiry runs.
         */
        long collectCount;
        /**
         * Start of the frame containing the last collection time; 0 until the first collection.
         */
        long nextCollectTime;
        /**
         * End of the newest frame emitted so far; older late events are moved forward to it.
         */
        long lastCollected;
    }

    /**
     * HashMap key for one encoded group; equal bucket and frame start mean the same payload.
     */
    static class TimeBucketKey {
        final int bucket;
        final long timeFrame;

        TimeBucketKey(final int bucket, final long timeFrame) {
            this.bucket = bucket;
            this.timeFrame = timeFrame;
        }

        @Override
        public boolean equals(@Nullable final Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof TimeBucketKey)) {
                return false;
            } else {
                final TimeBucketKey other = (TimeBucketKey) obj;
                return bucket == other.bucket && timeFrame == other.timeFrame;
            }
        }

        @Override
        public int hashCode() {
            // Combines both fields, so the same client bucket in different frames usually hashes
            // apart.
            return 31 * bucket + Long.hashCode(timeFrame);
        }
    }

    /**
     * Registered in the constructor with LOW priority; running it blocks in shutdown until the
     * final flush completes or a minute passes.
     */
    class ShutdownTask implements ShutdownHook {

        @Override
        @NotNull
        public String name() {
            return "Client events shutdown";
        }

        @Override
        @NotNull
        public ShutdownPriority priority() {
            return ShutdownPriority.LOW;
        }

        @Override
        public void run() {
            ClientEventsManager.this.shutdown();
        }
    }
}
