/*
 * Tracks a version label and timestamps for each cluster node id, and answers version comparisons
 * between nodes and given version strings. A node's label is set through setVersion or, when it is
 * missing, fetched asynchronously from that node through the cluster messenger; the reply is
 * written back through setVersion, and concurrent requests for one node share a single pending
 * future. Comparison answers are memoized in several concurrent maps, and each of the four public
 * update methods clears them. A read-write lock guards node-entry reads and updates, while the
 * caches are read without it. The asynchronous checks start one comparison per cluster member and
 * combine the futures with Guava utilities.
 */
package cluster4;

import app.guice.annotations.WorkerExecutor;
import app.runtime.ThrowableHelper;
import mapping.ResponseMapper;
import storage.DataDirectory;
import cluster3.ClusterContextRequest;
import cluster5.ClusterMessenger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.cluster4.ClusterIdGenerator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per injector, created on first use; every field is a concurrent map or a lock,
 * because callbacks complete on executor threads while callers read at the same time.
 */
@LazySingleton
public class ClusterVersionCache implements ClusterStore {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(ClusterVersionCache.class);

    /**
     * Reentrant, so ensureNode can take the write lock again while an update method already holds
     * it; a non-reentrant lock would deadlock there.
     */
    @NotNull
    private final ReadWriteLock lock;

    /**
     * Node id to its label and two timestamps; entries are added by the constructor and ensureNode
     * and are never removed in this class.
     */
    @NotNull
    private final Map<String, NodeTimestamps> nodeEntries;

    /**
     * Memoized isNodeJoined answers, written under the normalized form of the argument.
     */
    @NotNull
    private final Map<String, Boolean> olderCache;

    /**
     * Memoized isNodeMerging answers, written under the normalized form of the argument.
     */
    @NotNull
    private final Map<String, Boolean> newerCache;

    // Cached results of version comparison per node and version
    @NotNull
    @VisibleForTesting
    final Map<NodeVersionKey, Integer> pairResults;

    /**
     * In-flight version fetches by node id, so callers that arrive while a fetch runs get the same
     * future instead of sending another request.
     */
    @NotNull
    private final Map<String, ListenableFuture<String>> pendingRequests;

    /**
     * Memo of normalizeVersion, keyed by the raw input string.
     */
    @NotNull
    private final Map<String, String> normalizedVersions;

    /**
     * Memo of compareVersions keyed by the ordered pair of raw arguments.
     */
    @NotNull
    private final Map<VersionPair, Integer> compareCache;

    @NotNull
    private final ClusterMessenger clusterContext;

    /**
     * Default executor for the overloads that take none; fetch callbacks and comparison callbacks
     * run on it.
     */
    @NotNull
    private final ListeningExecutorService executor;

    /**
     * Per-node count of comparisons started by compareVersionsOn but not yet finished;
     * VersionCallback decrements it once on every outcome.
     */
    @NotNull
    @VisibleForTesting
    final ConcurrentHashMap<String, AtomicInteger> pendingCounts;

    /**
     * Builds empty caches and seeds the entry for this node, so the local node is known before any
     * update arrives.
     */
    @Inject
    public ClusterVersionCache(@NotNull final ClusterMessenger clusterContext,
                               @NotNull final DataDirectory dataDirectory,
                               @NotNull final ClusterIdGenerator clusterIdGenerator,
                               @WorkerExecutor @NotNull final ListeningExecutorService executor) {
        this.lock = new ReentrantReadWriteLock();
        this.nodeEntries = new ConcurrentHashMap<>();
        this.olderCache = new ConcurrentHashMap<>();
        this.newerCache = new ConcurrentHashMap<>();
        this.pairResults = new ConcurrentHashMap<>();
        this.pendingRequests = new ConcurrentHashMap<>();
        this.normalizedVersions = new ConcurrentHashMap<>();
        this.compareCache = new ConcurrentHashMap<>();
        this.clusterContext = clusterContext;
        this.executor = executor;
        this.pendingCounts = new ConcurrentHashMap<>();

        // The local entry is built from the data directory's version, a null and the current time,
        // and is stored under the generated cluster id.
        nodeEntries.put(clusterIdGenerator.getClusterId(),
                new NodeTimestamps(dataDirectory.getVersion(), null, System.currentTimeMillis()));
    }

    /**
     * Despite its name this keeps the entry; it creates the entry if absent and stamps its start
     * time with the current time.
     */
    @Override
    public void removeNode(@NotNull final String nodeId) {
        // Caches are cleared before the lock is taken, so a reader may briefly see cleared caches
        // beside the old entry.
        clearCaches();
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            // Must run before the get below, which would otherwise return null for an unseen node.
            ensureNode(nodeId);

            final NodeTimestamps nodeTimestamps = nodeEntries.get(nodeId);
            nodeTimestamps.setStartTime(System.currentTimeMillis());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Clears the start time so the entry reports no start, which makes it one of the entries
     * isNodeJoined and isNodeMerging examine.
     */
    @Override
    public void markNodeRunning(@NotNull final String nodeId) {
        clearCaches();
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            ensureNode(nodeId);

            final NodeTimestamps nodeTimestamps = nodeEntries.get(nodeId);
            nodeTimestamps.setStartTime(null);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Stores a known label; because cached comparisons may depend on the old label, all caches are
     * cleared while the write lock is held.
     */
    @Override
    public void setVersion(@NotNull final String nodeId, @NotNull final String version) {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            ensureNode(nodeId);

            final NodeTimestamps nodeTimestamps = nodeEntries.get(nodeId);
            nodeTimestamps.setLabel(version);
            clearCaches();
            // Drops the in-flight fetch for this node, so later requestVersion calls return the
            // label at once.
            pendingRequests.remove(nodeId);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The start time is replaced and the comparison caches are cleared.
     */
    @Override
    public void setLastSeen(@NotNull final String nodeId, @NotNull final Long lastSeen) {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            ensureNode(nodeId);

            final NodeTimestamps nodeTimestamps = nodeEntries.get(nodeId);
            nodeTimestamps.setStartTime(lastSeen);
            clearCaches();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Same as requestVersion with the injected worker executor.
     */
    @Override
    public @NotNull ListenableFuture<String> fetchNodeState(@NotNull final String nodeId) {
        return requestVersion(nodeId, executor);
    }

    /**
     * Returns the known label immediately, otherwise the already pending fetch, otherwise starts a
     * new fetch and records it.
     */
    @Override
    public @NotNull ListenableFuture<String> requestVersion(@NotNull final String nodeId,
                                                            @NotNull final Executor executor) {
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            final NodeTimestamps nodeTimestamps = nodeEntries.get(nodeId);
            final String startVersion = nodeTimestamps != null ? nodeTimestamps.getLabel() : null;
            // A stored label wins over any pending request, so no network call happens once
            // setVersion has run.
            if (startVersion != null) {
                return Futures.immediateFuture(startVersion);
            }
            final ListenableFuture<String> listenableFuture = pendingRequests.get(nodeId);
            if (listenableFuture != null) {
                return listenableFuture;
            }
        } finally {
            readLock.unlock();
        }
        // The fetch is started after the read lock is released; fetchRemoteVersion calls
        // getVersions, which takes the read lock itself.
        final ListenableFuture<String> responseFuture = fetchRemoteVersion(nodeId, executor);
        pendingRequests.put(nodeId, responseFuture);
        // Two-argument remove deletes the entry only if it still maps to this future, so a later
        // fetch stored under the same id is kept.
        responseFuture.addListener(() -> pendingRequests.remove(nodeId, responseFuture),
                MoreExecutors.directExecutor());
        return responseFuture;
    }

    /**
     * Returns the entry's end time, which ensureNode sets when the entry is first created; null
     * for an unknown node.
     */
    @Override
    public @Nullable Long getNodeTimestamp(@NotNull final String nodeId) {
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            final NodeTimestamps nodeTimestamps = nodeEntries.get(nodeId);
            return nodeTimestamps != null ? nodeTimestamps.getEndTime() : null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the entry's start time, not a version; null for an unknown node or after
     * markNodeRunning.
     */
    @Override
    public @Nullable Long getNodeVersion(@NotNull final String nodeId) {
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            final NodeTimestamps nodeTimestamps = nodeEntries.get(nodeId);
            return nodeTimestamps != null ? nodeTimestamps.getStartTime() : null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Snapshot of node id to label for nodes whose label is known; nodes with a null label are
     * left out, so the map can be smaller than nodeEntries.
     */
    @Override
    public @NotNull ImmutableMap<String, String> getVersions() {
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            for (final Map.Entry<String, NodeTimestamps> entry : nodeEntries.entrySet()) {
                // Reads through the map again rather than entry.getValue(); both give the same
                // object because entries are never removed.
                final NodeTimestamps nodeTimestamps = nodeEntries.get(entry.getKey());
                final String label = nodeTimestamps.getLabel();
                if (label != null) {
                    builder.put(entry.getKey(), label);
                }
            }
            return builder.build();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Creates an entry on first sight of a node id, stamping its end time with the current time;
     * an existing entry is left as it is.
     */
    private void ensureNode(@NotNull final String nodeId) {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            NodeTimestamps nodeTimestamp = nodeEntries.get(nodeId);
            if (nodeTimestamp == null) {
                // Put and stamp happen under the write lock, so readers never see the new entry
                // without its end time.
                nodeEntries.put(nodeId, new NodeTimestamps());
                nodeEntries.get(nodeId).setEndTime(System.currentTimeMillis());
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Snapshot of node id to start time, leaving out nodes whose start time is null, such as those
     * passed to markNodeRunning.
     */
    @Override
    public @NotNull ImmutableMap<String, Long> getLastSeenTimes() {
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            final ImmutableMap.Builder<String, Long> builder = ImmutableMap.builder();
            for (final Map.Entry<String, NodeTimestamps> entry : nodeEntries.entrySet()) {
                final NodeTimestamps nodeTimestamps = nodeEntries.get(entry.getKey());
                final Long startTime = nodeTimestamps.getStartTime();
                if (startTime != null) {
                    builder.put(entry.getKey(), startTime);
                }
            }
            return builder.build();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * True when some examined entry has an unknown label or a label lower than the argument read
     * as a version. For example, with the argument "4.3" and an examined entry labelled "4.2", the
     * comparison is negative and the answer is true.
     */
    @Override
    public boolean isNodeJoined(@NotNull final String nodeId) {
        // The memo is read with the raw argument, while answers below are stored under its
        // normalized form.
        final Boolean check = olderCache.get(nodeId);
        if (check != null) {
            return check;
        }
        final String nodeVersion = normalizeVersion(nodeId);
        // An argument with no digits, dots or commas normalizes to an empty string; the answer is
        // false and is not cached.
        if (nodeVersion.isEmpty()) {
            return false;
        }
        for (final Map.Entry<String, NodeTimestamps> entry : nodeEntries.entrySet()) {
            final NodeTimestamps nodeTimestamps = entry.getValue();
            // Only entries for which hasNoStart() is true take part; the others are skipped.
            if (!nodeTimestamps.hasNoStart()) {
                continue;
            }
            final String startVersion = nodeTimestamps.getLabel();
            // An unknown label counts as a match; a fetch is started for that node, and its
            // result, once stored by setVersion, clears this cached true.
            if (startVersion == null) {
                olderCache.put(nodeVersion, true);
                fetchRemoteVersion(entry.getKey(), executor);
                return true;
            }
            if (compareVersions(startVersion, nodeVersion) < 0) {
                olderCache.put(nodeVersion, true);
                return true;
            }
        }
        // Reached only when no examined entry matched, including when none was examined.
        olderCache.put(nodeVersion, false);
        return false;
    }

    /**
     * Mirror of isNodeJoined: true when some examined entry has an unknown label or a label
     * greater than the argument read as a version.
     */
    @Override
    public boolean isNodeMerging(@NotNull final String nodeId) {
        final Boolean check = newerCache.get(nodeId);
        if (check != null) {
            return check;
        }
        final String nodeVersion = normalizeVersion(nodeId);
        if (nodeVersion.isEmpty()) {
            return false;
        }
        for (final Map.Entry<String, NodeTimestamps> entry : nodeEntries.entrySet()) {
            final NodeTimestamps nodeTimestamps = entry.getValue();
            if (!nodeTimestamps.hasNoStart()) {
                continue;
            }
            final String startVersion = nodeTimestamps.getLabel();
            if (startVersion == null) {
                newerCache.put(nodeVersion, true);
                fetchRemoteVersion(entry.getKey(), executor);
                return true;
            }
            // Strictly greater: an equal label does not count as newer.
            if (compareVersions(startVersion, nodeVersion) > 0) {
                newerCache.put(nodeVersion, true);
                return true;
            }
        }
        newerCache.put(nodeVersion, false);
        return false;
    }

    /**
     * Both sides are normalized with normalizeVersion before parsing. If either fails to parse, the
     * pair counts as equal (0), and that 0 is cached as well. Keys keep argument order, so (a, b)
     * and (b, a) are cached separately.
     */
    @Override
    public int compareVersions(@NotNull final String version1, @NotNull final String version2) {
        // The key is built from the raw arguments, so "v4.3" and "4.3" fill separate cache entries
        // even though both normalize to "4.3".
        final VersionPair key = new VersionPair(version1, version2);
        final Integer preCheck = compareCache.get(key);
        if (preCheck != null) {
            return preCheck;
        }
        final Version v1 = Version.parse(normalizeVersion(version1));
        final Version v2 = Version.parse(normalizeVersion(version2));
        // Version.parse yielding null for either side is the failure case described above.
        if ((v1 == null) || (v2 == null)) {
            compareCache.put(key, 0);
            return 0;
        }
        final int result = v1.compareVersion(v2);
        compareCache.put(key, result);
        return result;
    }

    /**
     * Same as compareVersionsOn with the injected worker executor.
     */
    @Override
    public @NotNull ListenableFuture<Integer> compareVersionsAsync(@NotNull final String nodeId,
                                                                   @NotNull final String version) {
        return compareVersionsOn(nodeId, version, executor);
    }

    /**
     * Completes with the sign of the node's version compared to the given version, negative when
     * the node's version is lower. The comparison uses the node's label, fetched if needed.
     */
    @Override
    public @NotNull ListenableFuture<Integer> compareVersionsOn(@NotNull final String nodeId,
                                                               @NotNull final String version,
                                                               @NotNull final Executor executor) {
        final Integer preCheck = pairResults.get(new NodeVersionKey(nodeId, version));
        // The counter is created once per node and never removed, so later calls reuse it.
        pendingCounts.putIfAbsent(nodeId, new AtomicInteger());
        // The cached result is used only when no other comparison for this node is in flight; the
        // increment happens either way, so the decrement here keeps the count balanced.
        if (pendingCounts.get(nodeId).getAndIncrement() == 0 && preCheck != null) {
            pendingCounts.get(nodeId).decrementAndGet();
            return Futures.immediateFuture(preCheck);
        }
        // The requested version future is shared with other callers; this call's own
        // SettableFuture is completed by VersionCallback.
        final SettableFuture<Integer> future = SettableFuture.create();
        final ListenableFuture<String> requestFuture = requestVersion(nodeId, executor);
        // Registering the callback is itself handed to the executor, and the callback then runs on
        // the same executor.
        executor.execute(() -> Futures.addCallback(
                requestFuture,
                new VersionCallback(version, future, nodeId),
                executor));
        return future;
    }

    /**
     * Sorts each node into a lower-than-version set or an equal-or-higher set. allAsList fails as
     * soon as any comparison fails, so one failed node fails the whole result.
     */
    @Override
    public @NotNull ListenableFuture<NodeSets> collectComparisons(@NotNull final Set<String> nodeIds,
                                                                  @NotNull final String version,
                                                                  @NotNull final Executor executor) {
        final Set<String> less = ConcurrentHashMap.newKeySet();
        final Set<String> greaterEquals = ConcurrentHashMap.newKeySet();
        final ImmutableList.Builder<ListenableFuture<Void>> collectingList = ImmutableList.builder();

        for (final String nodeId : nodeIds) {
            final ListenableFuture<Integer> comparisonFuture = compareVersionsOn(nodeId, version, executor);
            // A null comparison is grouped with the lower nodes.
            collectingList.add(Futures.transform(comparisonFuture, (@Nullable final Integer input) -> {
                if (input == null) {
                    less.add(nodeId);
                } else if (input < 0) {
                    less.add(nodeId);
                } else {
                    greaterEquals.add(nodeId);
                }
                return null;
            }, MoreExecutors.directExecutor()));
        }

        // The two sets are concurrent because the transforms above can run on different threads as
        // the comparisons finish.
        return Futures.transform(
                Futures.allAsList(collectingList.build()),
                input -> new NodeSets(less, greaterEquals),
                MoreExecutors.directExecutor());
    }

    /**
     * Synchronous variant: uses the cached pair result or the stored label, and never fetches.
     */
    @Override
    public boolean isOlderThan(@NotNull final String nodeId, @NotNull final String version) {
        final Integer preCheck = pairResults.get(new NodeVersionKey(nodeId, version));
        if (preCheck != null) {
            return preCheck < 0;
        }
        final NodeTimestamps nodeTimestamp = nodeEntries.get(nodeId);
        // An unknown node counts as older.
        if (nodeTimestamp == null) {
            return true;
        }
        final String startVersion = nodeTimestamp.getLabel();
        // A node whose label is not known yet also counts as older, and that answer is not cached.
        if (startVersion == null) {
            return true;
        }
        // The result is cached under the raw version argument, the same key compareVersionsOn
        // uses.
        final int comparison = compareVersions(normalizeVersion(startVersion), version);
        pairResults.put(new NodeVersionKey(nodeId, version), comparison);
        return comparison < 0;
    }

    /**
     * False at once unless isNodeJoined holds; otherwise true when any member's version compares
     * lower than the argument.
     */
    @Override
    public @NotNull ListenableFuture<Boolean> checkNodeRunning(@NotNull final String nodeId) {
        if (!isNodeJoined(nodeId)) {
            return Futures.immediateFuture(false);
        }
        // Each member is compared against the argument, which is passed through as the version
        // string.
        final ListenableFuture<List<Integer>> allResults = Futures.allAsList(peerComparisons(nodeId));
        final SettableFuture<Boolean> result = SettableFuture.create();
        final FutureCallback<List<Integer>> callback = new FutureCallback<List<Integer>>() {
            @Override
            public void onSuccess(@Nullable final List<Integer> results) {
                // A null list completes with false rather than failing.
                if (results == null) {
                    result.set(false);
                    return;
                }
                // Stops at the first negative result; an all-zero or all-positive list gives
                // false.
                for (final Integer compareResult : results) {
                    if (compareResult < 0) {
                        // some member runs an older version
                        result.set(true);
                        return;
                    }
                }
                result.set(false);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                result.setException(throwable);
            }
        };
        Futures.addCallback(allResults, callback, MoreExecutors.directExecutor());
        return result;
    }

    /**
     * Like checkNodeRunning, but it also proceeds when only isNodeMerging holds and reports any
     * difference in either direction.
     */
    @Override
    public @NotNull ListenableFuture<Boolean> checkNodeShutdown(@NotNull final String nodeId) {
        if (!isNodeJoined(nodeId) && !isNodeMerging(nodeId)) {
            return Futures.immediateFuture(false);
        }
        final ListenableFuture<List<Integer>> allResults = Futures.allAsList(peerComparisons(nodeId));
        final SettableFuture<Boolean> result = SettableFuture.create();
        final FutureCallback<List<Integer>> callback = new FutureCallback<List<Integer>>() {
            @Override
            public void onSuccess(@Nullable final List<Integer> results) {
                if (results == null) {
                    result.set(false);
                    return;
                }
                for (final Integer compareResult : results) {
                    // Any non-zero comparison, lower or higher, makes the answer true.
                    if (compareResult != 0) {
                        // some member runs an older or newer version
                        result.set(true);
                        return;
                    }
                }
                result.set(false);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                result.setException(throwable);
            }
        };
        Futures.addCallback(allResults, callback, MoreExecutors.directExecutor());
        return result;
    }

    /**
     * True when the runningNodes set of the collected NodeSets is non-empty, with every current
     * member compared against the version.
     */
    @Override
    public @NotNull ListenableFuture<Boolean> isAnyNodeOlderThan(@NotNull final String version) {
        return Futures.transform(collectComparisons(clusterContext.getMembers(), version, executor),
                nodeSets -> !nodeSets.runningNodes.isEmpty(), MoreExecutors.directExecutor());
    }

    /**
     * One comparison future per member, in the iteration order of the member set; an empty member
     * set gives an empty list.
     */
    private @NotNull ImmutableList<ListenableFuture<Integer>> peerComparisons(@NotNull final String nodeId) {
        final Set<String> members = clusterContext.getMembers();
        final ImmutableList.Builder<ListenableFuture<Integer>> builder = ImmutableList.builder();
        for (final String member : members) {
            builder.add(compareVersionsAsync(member, nodeId));
        }
        return builder.build();
    }

    /**
     * Asks the node for its version and, when it answers, stores the value through setVersion. The
     * future completes with null when the reply or its version entry is missing.
     */
    @NotNull
    private ListenableFuture<String> fetchRemoteVersion(@NotNull final String nodeId,
                                                        @NotNull final Executor executor) {
        // The request carries this node's known versions to the target, with an empty second map.
        final ImmutableMap<String, String> versions = getVersions();
        final ClusterContextRequest request = new ClusterContextRequest(versions, ImmutableMap.of());
        final ListenableFuture<ImmutableMap> innerFuture = clusterContext
                .sendRequestAsyncWithExecutor(request, nodeId, ImmutableMap.class, executor)
                .submit(new ResponseMapper());

        final SettableFuture<String> stateFuture = SettableFuture.create();

        final FutureCallback<ImmutableMap> responseCallback = new FutureCallback<ImmutableMap>() {
            @Override
            public void onSuccess(@Nullable final ImmutableMap result) {
                try {
                    if (result == null) {
                        stateFuture.set(null);
                        return;
                    }
                    // A value that is not a String causes a ClassCastException, which the catch
                    // below logs and passes to the future.
                    final String version = (String) result.get("hivemq.version");
                    if (version == null) {
                        stateFuture.set(null);
                        return;
                    }
                    // The future is completed before setVersion runs, so its listeners, including
                    // requestVersion's cleanup, see the value first.
                    stateFuture.set(version);
                    setVersion(nodeId, version);
                } catch (Exception ex) {
                    logger.error("Exception in context response handling.", ex);
                    stateFuture.setException(ex);
                }
            }

            // Transport or mapping failures are logged and passed to the future unchanged; no
            // label is stored, so a later call fetches again.
            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                ThrowableHelper.logError("Cluster context request failed ", throwable);
                stateFuture.setException(throwable);
            }
        };
        Futures.addCallback(innerFuture, responseCallback, executor);
        return stateFuture;
    }

    /**
     * Keeps only digits, dots and commas, and after a separator keeps a directly following "pre-".
     * For example "4.3.pre-1" becomes "4.3.pre-1", and "v4.3.1-rc" becomes "4.3.1".
     */
    @Override
    public @NotNull String normalizeVersion(@NotNull final String version) {
        final String preCheck = normalizedVersions.get(version);
        if (preCheck != null) {
            return preCheck;
        }
        // An input with none of these characters yields an empty string, which is still cached.
        final StringBuilder normalized = new StringBuilder();
        for (int i = 0; i < version.length(); i++) {
            final char c = version.charAt(i);
            if (Character.isDigit(c)) {
                normalized.append(c);
            }
            switch (c) {
                case '.':
                case ',':
                    normalized.append(c);
                    // regionMatches returns false when fewer than four characters remain, so a
                    // separator at the end of the string is safe.
                    if (version.regionMatches(i + 1, "pre-", 0, 4)) {
                        normalized.append("pre-");
                    }
                    break;
            }
        }
        final String result = normalized.toString();
        normalizedVersions.put(version, result);
        return result;
    }

    /**
     * Clears only the derived caches; node entries, pending fetches and pending counts survive.
     */
    private void clearCaches() {
        newerCache.clear();
        olderCache.clear();
        pairResults.clear();
        normalizedVersions.clear();
        compareCache.clear();
    }

    /**
     * Map key pairing a node id with a requested version string; equality and hash use both fields
     * exactly as given, with no normalization.
     */
    static class NodeVersionKey {

        @NotNull
        private final String nodeId;

        @NotNull
        private final String version;

        /**
         * Null arguments are rejected here with a NullPointerException rather than later in equals
         * or hashCode.
         */
        NodeVersionKey(@NotNull final String nodeId, @NotNull final String version) {
            Preconditions.checkNotNull(nodeId, "Node id must not be null");
            Preconditions.checkNotNull(version, "Version must not be null");

            this.nodeId = nodeId;
            this.version = version;
        }

        public @NotNull String getNodeId() {
            return nodeId;
        }

        public @NotNull String getVersion() {
            return version;
        }

        @Override
        public boolean equals(@Nullable final Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            final NodeVersionKey that = (NodeVersionKey) o;

            if (!nodeId.equals(that.nodeId)) {
                return false;
            }
            return version.equals(that.version);
        }

        @Override
        public int hashCode() {
            int result = nodeId.hashCode();
            result = 31 * result + version.hashCode();
            return result;
        }
    }

    /**
     * Ordered key for compareCache; (a, b) and (b, a) are different keys.
     */
    static class VersionPair {

        @NotNull
        private final String version1;

        @NotNull
        private final String version2;

        VersionPair(@NotNull final String version1, @NotNull final String version2) {
            Preconditions.checkNotNull(version1, "Version1 must not be null");
            Preconditions.checkNotNull(version2, "Version2 must not be null");
            this.version1 = version1;
            this.version2 = version2;
        }

        @Override
        public boolean equals(@Nullable final Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            final VersionPair that = (VersionPair) o;

            if (!version1.equals(that.version1)) {
                return false;
            }
            return version2.equals(that.version2);
        }

        @Override
        public int hashCode() {
            int result = version1.hashCode();
            result = 31 * result + version2.hashCode();
            return result;
        }
    }

    /**
     * Completes one compareVersionsOn future from the node's version fetch. Each path decrements
     * the node's pending count exactly once, balancing the increment made before the fetch.
     */
    private class VersionCallback implements FutureCallback {

        @NotNull
        private final String version;

        @NotNull
        private final SettableFuture<Integer> future;

        @NotNull
        private final String nodeId;

        public VersionCallback(@NotNull final String version,
                               @NotNull final SettableFuture<Integer> future,
                               @NotNull final String nodeId) {
            this.version = version;
            this.future = future;
            this.nodeId = nodeId;
        }

        /**
         * The received version is normalized before comparing, and the result is cached under the
         * version that was originally requested.
         */
        public void onVersionReceived(@NotNull final String versionString) {
            final int comparison = compareVersions(normalizeVersion(versionString), version);
            pairResults.put(new NodeVersionKey(nodeId, version), comparison);
            // The count is decremented before the future is completed, so code run by completion
            // sees the updated count.
            pendingCounts.get(nodeId).decrementAndGet();
            future.set(comparison);
        }

        @Override
        public void onFailure(@NotNull final Throwable throwable) {
            pendingCounts.get(nodeId).decrementAndGet();
            future.setException(throwable);
        }

        @Override
        public void onSuccess(@NotNull final Object result) {
            // A fetch that found no version completes the comparison with an IllegalStateException
            // rather than a value.
            if (result == null) {
                pendingCounts.get(nodeId).decrementAndGet();
                future.setException(new IllegalStateException("No version received for node " + nodeId));
                return;
            }
            onVersionReceived((String) result);
        }
    }
}
