/*
 * Keeps this node's share of the client-session store and keeps the copies on other cluster nodes
 * in step with it. Each local write runs as a keyed task on keyedExecutor against sessionBuckets
 * and bumps the client's vector clock in vectorClocks. storeMessage then sends the session to
 * every target node, picking the request format from that node's version. Connects owned here wait
 * in a per-client queue in pendingConnects and run one at a time through drainConnectQueue,
 * TakeoverCallback and persistSession. Disconnects and connects owned elsewhere are forwarded to
 * the owner as cluster requests, and paged listing walks nodes in name order and buckets in index
 * order behind an opaque cursor.
 */
package app.clientsession;

import callback.CallbackFactory;
import callback.FetchPageCallback;
import callback.FutureResponseCallback;
import callback.ResponseClassCallback;

import app.cluster.BooleanForwardingCallback;
import app.cluster.ClientListCallback;
import app.cluster.EmptyClientListCallback;
import app.cluster.ClientSetQueryCallback;
import app.cluster.VoidRelayCallback;
import app.cluster.ForwardingRequestCallback;
import app.cluster.ForwardingRequestHandler;
import app.cluster.MapResultCallback;
import app.cluster.SetCallback;
import app.cluster.SuspectedExceptionCallback;
import app.cluster.VoidAckCallback;

import app.cluster.AdminForwardingCallback;
import app.cluster.ContextRelayCallback;
import app.handlers.QueryCallback;
import app.handlers.SessionStateHandler;
import app.handlers.PublishCallback;
import app.handlers.ResponseCallback;
import app.handlers.DisconnectStateHandler;
import app.handlers.DisconnectCallback;
import app.handlers.UnsubscribeCallback;

import app.topictree.RestoreTopicTreeRequest;

import futures.PermissionCheckHandler;

import request.ClusterMessage;

import session.request.ClientConnectedBasicRequest;
import session.request.ClientConnectedRequest;
import session.request.ClientConnectedRequest44;
import session.request.ClientDisconnectedRequest;
import session.request.CheckConnectedClientsRequest;
import session.request.ClientSessionForcePutRequest;
import session.request.ClientSessionGetRequest;
import session.request.AllClientSessionsChunkRequest;
import session.request.ChunkedSessionsMapResponse;
import session.request.ClientSessionReplicationRequest;
import session.request.ClientSessionReplicationRequest44;
import session.request.ClientSessionSetTTLRequest;
import session.request.ClientTakeoverRequest;
import session.request.ForceClientDisconnectRequest;
import session.request.MissingSessionsRequest;
import session.request.CheckConnectedClientsAtNodeRequest;
import session.request.ClientIdSet;
import session.request.OfflineClientInformationRequest;
import session.request.OnlineClientInformationRequest;
import session.request.OperationResult;
import session.request.SessionsExistRequest;

import replication.clientsession.ClientSessionForcePutRequestV43;
import replication.clientsession.ClientSessionForcePutRequestV44;
import replication.clientsession.ClientSessionGetRequestV43;
import replication.clientsession.ClientSessionReplicationRequestV43;

import cluster4.BucketedStore;
import cluster4.BulkPersistenceLoader;
import cluster4.ClusterStore;
import cluster4.ResultHolder;

import app.futures.FutureUtils;

import client.ClientRef;
import clock.ClockStore;

import config2.ConfigReader;

import app.clientevents.ClientEventImpl;
import app.clientevents.ClientEventKind;
import app.clientevents.ClientEventService2;

import app.metrics2.MetricNames;
import app.metrics2.MetricSet;
import app.metrics2.TaskName;

import clients.ClientInfo;
import clients.ClientInfoCollection;
import clients.PersistedClient;
import clients.PersistedClients;

import connection.ConnectionData;
import disconnect.DisconnectReason;
import app.client.Subscription;
import app.items.ItemSetHolder;

import attributestore.AttributeStore;
import attributestore.CompoundKey;
import attributestore.PrimaryKey;

import clientqueue.AsyncPersistence;
import clientqueue.LocalLoadCounter;

import cluster.sessions.MissingSessionsCallback;
import cluster.tasks.SessionCollector;
import cluster.tasks.SessionHolder;
import cluster.tasks.SessionSyncTask;
import cluster.tasks.SessionWithRecord;

import app.flow.AsyncFlowStore;

import app.runtime.ChannelAddresses;
import app.runtime.ConnectionAttributes;
import app.runtime.DashboardEvents;
import app.session.SessionExpiry;
import app.runtime.ThreadFactories;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

import channel.ClientChannelRegistry;
import routing.ShardRouter;

import codec.KeyCodec;

import expiry.SessionExpiryScheduler;

import matcher.AbstractSubscriptionManager;
import matcher.AllBucketsFilter;
import matcher.BucketExecutor;
import matcher.StringMatcher;
import matcher.BucketNodeFilter;
import matcher.ClusterVectorClockStore;
import matcher.ExecutorProvider;
import matcher.LocalVectorClockStore;
import matcher.MessageHolder;
import matcher.VectorClockStore;

import cluster5.ClusterMessenger;

import pagination.Paginator;
import chunk.RequestContext;
import scan.ScanResult;

import bucket.BucketRegistry;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import session.ClientSession;

import session2.ExtendedSessionState;
import session2.SessionInfo;

import sessionstore.LocalClientSessionStore;
import sessionstore.SessionSnapshot;

import topicbatch.SessionCollectorHelper;
import topicbatch.SubscriptionBatch;

import net.logstash.logback.argument.StructuredArguments;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.exception.IncompatibleHiveMQVersionException;
import com.hivemq.extension.sdk.api.services.exception.IterationFailedException;

import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles bookkeeping for client sessions and their replication to other cluster nodes.
 */
@LazySingleton
public class ClientSessionPersistence extends AbstractSubscriptionManager implements PersistenceService
{
    /**
     * Package-visible so that ForcedDisconnectCallback can log under this class's logger.
     */
    static final Logger log = LoggerFactory.getLogger(ClientSessionPersistence.class);

    /**
     * Build threshold used only by createSession: an owner at 4.0.x whose build is below this
     * value gets the basic connect request.
     */
    private static final int MIN_BUILD_NUMBER = -2147483645;

    /**
     * The request context attributes of a paged read: the page size (as the REST listing sets it)
     * and where on the node the page starts.
     */
    private static final String PAGE_LIMIT = "limit";
    /**
     * The position value has the form "bucket\nlast key", as fetchLocalPage parses it.
     * withPosition replaces it for each node a page is read from.
     */
    private static final String PAGE_POSITION = "position";

    /**
     * Local bucketed session store. Its calls that take a ctx can only run inside keyedExecutor
     * tasks, because only those tasks are handed a ctx.
     */
    @NotNull
    private final LocalClientSessionStore sessionBuckets;

    /**
     * Package-visible because ConnectCallback removes a client's subscriptions through it when the
     * TTL timestamp is 0.
     */
    @NotNull
    final SubscriptionStore2 subscriptionPersistence;

    @NotNull
    private final AsyncPersistence queuePersistence;

    @NotNull
    private final LocalLoadCounter sessionTimeline;

    @NotNull
    private final AttributeStore willPersistence;

    @NotNull
    private final ConfigReader configuration;

    /**
     * Per-client vector clock. Each local write increments this node's entry, and the clock goes
     * out with every replication request so that receivers can order the copies they get (see
     * replicateSession).
     */
    @NotNull
    private final VectorClockStore<String> vectorClocks;

    @NotNull
    private final ClockStore vectorClockComparator;

    /**
     * Runs tasks keyed by client id or by bucket index and hands each one the ctx the session
     * store needs. Every ctx-based read-modify-write in this class is submitted through it.
     */
    @NotNull
    private final BucketExecutor keyedExecutor;

    @NotNull
    private final ClientChannelRegistry clientConnections;

    @NotNull
    private final SessionExpiryScheduler expiryScheduler;

    @NotNull
    private final Provider<BulkPersistenceLoader> sessionProvider;

    @NotNull
    private final SharedSubscriptionManager topicTreeReader;

    @NotNull
    private final ListeningExecutorService executorService;

    @NotNull
    private final PendingWillHandler clientCleanupHook;

    @NotNull
    private final MetricSet metrics;

    @NotNull
    private final ClusterIdGenerator nodeIdProvider;

    @NotNull
    private final ExecutorProvider lockProvider;

    @NotNull
    private final AsyncFlowStore sharedSubscriptions;

    /**
     * Package-visible for ForcedDisconnectCallback. It resolves node versions, and those versions
     * choose the request formats in createSession, storeMessage, storeWill and findSessionOnNode.
     */
    @NotNull
    final ClusterStore versionChecker;

    @NotNull
    private final Paginator clientPaginator;

    @NotNull
    private final ClientEventService2 eventPublisher;

    /**
     * Passed only to SessionSyncTask in purgeClients.
     */
    @ClusterStoreQualifier
    @NotNull
    private final BucketRegistry cleanupExecutor;

    /**
     * Number of session buckets. It bounds the bucket loops, it is the modulus given to
     * ShardRouter, and it is the end condition of readPage.
     */
    private final int bucketCount;
    private final int topicTreeDistributionLevel;
    /**
     * Chunk size given to the paginator when a fetchAllPages context carries no page limit.
     */
    private final int maxChunkSize;

    /**
     * When set, nodeLeft asks executeForAllBuckets to run its per-bucket work in parallel;
     * parallelPendingWills does the same for getClientInfos.
     */
    private final boolean parallelNodeLeft;
    private final boolean parallelPendingWills;

    /**
     * Number of connects waiting across all clients. It goes up on each accepted enqueue, goes
     * down when drainConnectQueue polls one, and is exported as a gauge.
     */
    @NotNull
    private final AtomicLong queuedConnectCount;

    /**
     * Limit on the connects that may wait behind the one in flight for a single client. The
     * in-flight connect is not counted.
     */
    private final int maxQueueSize;

    /**
     * Creates the handler that collects the replies of one replication fan-out. It is sized to the
     * number of target nodes.
     */
    @NotNull
    private final CallbackFactory<ForwardingRequestHandler> callbackFactory;

    /**
     * Connect queue per client id. An entry stays in the map, even with an empty queue, for as
     * long as a connect for that client is in flight. It is removed only when a drain finds
     * nothing left to run.
     */
    @VisibleForTesting
    @NotNull
    final ConcurrentMap<String, Queue<PendingConnect>> pendingConnects = new ConcurrentHashMap<>();

    /**
     * Reads sizes and flags from configuration once and keeps them in final fields. deleteSet is
     * the exception: it reads its batch size again on each call.
     */
    @Inject
    public ClientSessionPersistence(@NotNull final LocalClientSessionStore sessionBuckets,
                                    @NotNull final ClusterMessenger clusterMessenger,
                                    @ClusterQualifier @NotNull final BucketRegistry bucketRegistry,
                                    @ClusterStoreQualifier @NotNull final BucketRegistry cleanupBucketRegistry,
                                    @NotNull final ClusterContext clusterContext,
                                    @NotNull final SubscriptionStore2 subscriptionPersistence,
                                    @NotNull AsyncPersistence queuePersistence,
                                    @NotNull final LocalLoadCounter sessionTimeline,
                                    @NotNull AttributeStore willPersistence,
                                    @NotNull final ConfigReader configuration,
                                    @NotNull final ClockStore vectorClockComparator,
                                    @NotNull final ExecutorProvider lockProvider,
                                    @NotNull final ClientChannelRegistry clientConnections,
                                    @NotNull final SessionExpiryScheduler expiryScheduler,
                                    @NotNull final Provider<BulkPersistenceLoader> sessionProvider,
                                    @NotNull final SharedSubscriptionManager topicTreeReader,
                                    @NotNull final PendingWillHandler clientCleanupHook,
                                    @NotNull final ClusterIdGenerator nodeIdProvider,
                                    @NotNull final MetricSet metrics,
                                    @NotNull final AsyncFlowStore sharedSubscriptions,
                                    @NotNull final ClusterStore versionChecker,
                                    @NotNull final MetricRegistry registry,
                                    @NotNull final Paginator clientPaginator,
                                    @NotNull final ClientEventService2 eventPublisher)
    {
        // the owner and its replicas
        super(bucketRegistry, clusterMessenger, clusterContext.getSerializer().getReplication() + 1);
        this.cleanupExecutor = cleanupBucketRegistry;

        this.sessionBuckets = sessionBuckets;
        this.subscriptionPersistence = subscriptionPersistence;
        this.queuePersistence = queuePersistence;
        this.sessionTimeline = sessionTimeline;
        this.willPersistence = willPersistence;
        this.configuration = configuration;
        this.vectorClockComparator = vectorClockComparator;
        // Also read again by deleteSet for the collector's bucket size.
        this.bucketCount = configuration.getInt("persistence.bucket.count");
        this.maxChunkSize = configuration.getInt("persistence.client-sessions.max_chunk_size");
        this.lockProvider = lockProvider;
        // Keyed tasks run on this executor, while the callbacks in storeWithMeta, forceReplicate
        // and applyChanges run on lockProvider.getExecutor for the same client.
        this.keyedExecutor = lockProvider.getBucketExecutor();

        // The clock store is chosen once, when the object is built, so a cluster started
        // afterwards keeps the local store.
        if (clusterContext.isStarted()) {
            vectorClocks = new ClusterVectorClockStore<>();
        } else {
            vectorClocks = new LocalVectorClockStore<>();
        }

        this.clientConnections = clientConnections;
        this.expiryScheduler = expiryScheduler;
        this.sessionProvider = sessionProvider;
        this.topicTreeReader = topicTreeReader;
        this.topicTreeDistributionLevel = configuration.getInt("topic-tree.distribution-level");
        this.clientCleanupHook = clientCleanupHook;
        this.metrics = metrics;
        this.sharedSubscriptions = sharedSubscriptions;
        this.nodeIdProvider = nodeIdProvider;
        this.versionChecker = versionChecker;
        this.clientPaginator = clientPaginator;
        this.eventPublisher = eventPublisher;

        final int threadCount = configuration.getInt("persistence.bucket.executor.size");
        final int timeout = configuration.getInt("persistence.bucket.executor.timeout");
        final ThreadFactory threadFactory =
                ThreadFactories.create("client-session-executor-%d," + nodeIdProvider.getClusterId());
        final var executor = new ThreadPoolExecutor(threadCount,
                threadCount,
                timeout,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                threadFactory);
        // Fixed pool of threadCount threads with an unbounded queue. allowCoreThreadTimeOut lets
        // even core threads exit after timeout idle seconds.
        executor.allowCoreThreadTimeOut(true);
        // The decorator makes submit return ListenableFuture, which getAllSubscriptions needs to
        // chain its blocking requests.
        executorService = MoreExecutors.listeningDecorator(executor);
        // A ForwardingRequestHandler created with the number of target nodes.
        callbackFactory = count -> new ForwardingRequestHandler(count, this);

        queuedConnectCount = new AtomicLong();
        // Each gauge is a supplier of a lambda, so the value is read each time metrics are
        // reported rather than when the gauge is registered.
        registry.gauge(MetricNames.CONNECT_QUEUE_CLIENTS.getName(),
                () -> () -> pendingConnects.size());
        registry.gauge(MetricNames.CONNECT_QUEUE_REQUESTS.getName(), () -> () -> queuedConnectCount.get());
        maxQueueSize = configuration.getInt("connect-request.queue.max-size");
        parallelNodeLeft = configuration.getBoolean("client-session-node-left-parallel");
        parallelPendingWills = configuration.getBoolean("pending-wills-parallel");
    }

    /**
     * Looks the session up on its responsible node via getRetained. The result is true only when a
     * session exists and either its expiry interval is above zero or isCleanStart is set. For
     * example, a session with interval 0 and isCleanStart false gives false.
     */
    @Override
    @NotNull
    public ListenableFuture<Boolean> containsClient(@NotNull final String clientId)
    {
        // This try/catch pattern recurs throughout the class: a synchronous throw, such as the
        // null check, becomes a failed future instead of an exception at the caller.
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            final var future = getRetained(clientId);
            final var result = SettableFuture.<Boolean>create();
            FutureUtils.addCallback(future, new FutureCallback<ClientSession>()
            {
                @Override
                public void onSuccess(@Nullable final ClientSession session)
                {
                    result.set(session != null && (session.getSessionExpiryInterval() > 0 || session.isCleanStart()));
                }

                @Override
                public void onFailure(@NotNull final Throwable throwable)
                {
                    result.setException(throwable);
                }
            });
            return result;
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Delegates to setSharedSession with this node as the responsible node. cleanStart is passed
     * as the force-disconnect flag and sessionExpiryInterval as the timestamp argument.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> setSession(
            @NotNull final String clientId, final boolean cleanStart, final long sessionExpiryInterval)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            return setSharedSession(clientId, clusterMessenger.getClusterName(), cleanStart, sessionExpiryInterval);
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Uses this node's name as the connected node for the new session.
     */
    @Override
    @NotNull
    public ListenableFuture<OperationResult> createSession(@NotNull final String clientId,
                                                           final boolean cleanStart,
                                                           final long sessionExpiryInterval,
                                                           @Nullable final ConnectionData connectionData,
                                                           @Nullable final Long expiryOverride)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            return createGroupSession(clientId,
                    cleanStart,
                    clusterMessenger.getClusterName(),
                    sessionExpiryInterval,
                    connectionData,
                    expiryOverride);
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Groups client ids by getOwnerNode. For example, {a, b, c}, with a and c owned by n1 and b by
     * n2, gives {n1: [a, c], n2: [b]}. An empty input gives an empty map.
     */
    @Override
    @NotNull
    public Map<String, Set<String>> groupBySubscription(@NotNull final Set<String> clients)
    {
        Preconditions.checkNotNull(clients, "Clients must not be null");
        final Map<String, Set<String>> results = new HashMap<>();
        for (final String client : clients) {
            final String node = getOwnerNode(client);
            results.computeIfAbsent(node, key -> new HashSet<>()).add(client);
        }
        return results;
    }

    @Override
    @NotNull
    public ListenableFuture<Void> replicateSession(@NotNull final String clientId,
                                                   @NotNull final ClientSession session,
                                                   final long creationDate,
                                                   @NotNull final ClientRef vectorClock)
    {
        Preconditions.checkNotNull(clientId, "Client id must not be null");
        Preconditions.checkNotNull(session, "Client session must not be null");
        return keyedExecutor.executeForKey(clientId, ctx -> {
            final ClientRef persistedVectorClock = vectorClocks.get(clientId);
            // If the incoming clock is older than or equal to the stored one, the copy is stale or
            // was already applied, so nothing changes.
            if (vectorClockComparator.isBefore(vectorClock, persistedVectorClock) ||
                    vectorClock.equals(persistedVectorClock)) {
                return null;
            }
            // If the stored clock is strictly older, the incoming copy wins outright and its clock
            // replaces the stored one unchanged.
            if (vectorClockComparator.isBefore(persistedVectorClock, vectorClock)) {
                sessionBuckets.put(clientId, session, creationDate, ctx);
                vectorClocks.put(clientId, vectorClock);
                return null;
            }
            // Otherwise the clocks are concurrent. The stored session stays unless there is none,
            // or the stored one has isCleanStart false while the incoming one has it true.
            final ClientSession persistedSession = sessionBuckets.get(clientId, ctx);
            if (persistedSession == null || (!persistedSession.isCleanStart() && session.isCleanStart())) {
                sessionBuckets.put(clientId, session, creationDate, ctx);
            }
            // Merging and then incrementing this node's entry gives a clock that orders after both
            // inputs, so a later copy carrying either input clock is treated as older.
            persistedVectorClock.merge(vectorClock);
            persistedVectorClock.increment(clusterMessenger.getClusterName());
            vectorClocks.put(clientId, persistedVectorClock);
            return null;
        }, TaskName.CLIENT_SESSION_MERGE.getName());
    }

    /**
     * Like replicateSession, this is a keyed write for a replicated session, but
     * SessionWithRecord does the clock comparison and the store.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> putSession(@NotNull final String clientId,
                                             @NotNull final ClientSession session,
                                             final long creationDate,
                                             @NotNull final ClientRef vectorClock)
    {
        Preconditions.checkNotNull(clientId, "Client id must not be null");
        Preconditions.checkNotNull(session, "Client session must not be null");

        final SessionWithRecord sessionWithRecord = new SessionWithRecord(clientId,
                session,
                creationDate,
                sessionBuckets,
                this,
                vectorClocks,
                vectorClock, clusterMessenger.getClusterName());
        // Runs under the client's key, like the other session writes, so it cannot interleave with
        // a connect or disconnect for the same client.
        return keyedExecutor.executeForKey(clientId, sessionWithRecord, TaskName.CLIENT_SESSION_REPLICATE.getName());
    }

    @Override
    @NotNull
    public ListenableFuture<Boolean> upsertSession(@NotNull final String clientId,
                                                   final boolean cleanStart,
                                                   @NotNull final DisconnectSource source,
                                                   @Nullable final String sessionId)
    {
        // Same as the call below, with no disconnect reason and no notes.
        return upsertSessionWithExpiry(clientId, cleanStart, source, sessionId, null, null);
    }

    @Override
    @NotNull
    public ListenableFuture<Boolean> upsertSessionWithExpiry(@NotNull final String clientId,
                                                             final boolean cleanStart,
                                                             @NotNull final DisconnectSource source,
                                                             @Nullable final String sessionId,
                                                             @Nullable final DisconnectReason providedReason,
                                                             @Nullable final String providedNotes)
    {
        // Fetches the session from its responsible node first. ForcedDisconnectCallback then takes
        // the connected node from it and, for REST_API sources, checks that node's version before
        // doForceDisconnect runs.
        Preconditions.checkNotNull(clientId, "Parameter clientId cannot be null");
        Preconditions.checkNotNull(source, "Disconnect source cannot be null");
        final var result = SettableFuture.<Boolean>create();
        FutureUtils.addCallback(getRetained(clientId),
                new ForcedDisconnectCallback(this,
                        result,
                        clientId,
                        source,
                        cleanStart,
                        sessionId,
                        providedReason, providedNotes));
        return result;
    }

    /**
     * Reached only from ForcedDisconnectCallback or VersionCheckCallback. The result is false when
     * the node is unreachable, and otherwise it follows the Boolean reply of that node.
     */
    final void doForceDisconnect(@NotNull final ClientSession session,
                                 @NotNull final String responsibleNode,
                                 final boolean cleanStart,
                                 @NotNull final String clientId,
                                 @NotNull final SettableFuture<Boolean> returnedFuture,
                                 @NotNull final DisconnectSource source,
                                 @Nullable final String sessionId,
                                 @Nullable final DisconnectReason optionalReason,
                                 @Nullable final String optionalNotes)
    {
        // The caller's force flag arrives here as cleanStart. When it is set, the client's pending
        // will is cancelled before anything is sent.
        if (cleanStart) {
            clientCleanupHook.cancelWill(clientId);
        }
        log.debug("Request forced client disconnect for client {} at node {}.",
                StructuredArguments.value("clientId", clientId),
                responsibleNode);
        // The connected node can't be reached, so no disconnect request is sent and the result is
        // false. The session is instead recorded as disconnected from that node through
        // setSharedSession, passing the inverted flag as forceDisconnect.
        if (!this.clusterMessenger.isReachable(responsibleNode)) {
            returnedFuture.set(false);
            if (log.isTraceEnabled()) {
                log.trace(
                        "Forced disconnect for client {} ignored, responsible node not connected",
                        StructuredArguments.value("clientId", clientId));
            }
            setSharedSession(clientId,
                    responsibleNode,
                    !cleanStart,
                    session.getSessionExpiryInterval());
            return;
        }
        // The request carries the expiry interval read from the session fetched earlier, together
        // with the source, session id, reason and notes.
        final var forceDisconnectMessage = new ForceClientDisconnectRequest(clientId,
                cleanStart,
                source,
                sessionId,
                session.getSessionExpiryInterval(),
                optionalReason,
                optionalNotes);
        final var sent = this.clusterMessenger.sendRequestAsync(forceDisconnectMessage,
                responsibleNode,
                Boolean.class);
        returnedFuture.setFuture(sent.withCallback(new ResponseClassCallback(Boolean.class)));
    }

    @Override
    @NotNull
    public ListenableFuture<OperationResult> createGroupSession(@NotNull final String clientId,
                                                           final boolean cleanStart,
                                                           @NotNull final String connectedNode,
                                                           final long sessionExpiryInterval,
                                                           @Nullable final ConnectionData connectionData,
                                                           @Nullable final Long expiryOverride)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(connectedNode, "Connected nod id must not be null");

            final String owner = getOwnerNode(clientId);
            final var result = SettableFuture.<OperationResult>create();

            // When the owner is this node, the connect is queued. The returned future is completed
            // later along the drain path (TakeoverCallback, then persistSession), or with FAILED
            // just below when the queue is full.
            if (owner.equals(clusterMessenger.getClusterName())) {
                final var connectRequest = new PendingConnect(clientId,
                        cleanStart,
                        connectedNode,
                        sessionExpiryInterval,
                        connectionData,
                        expiryOverride, result);
                Futures.addCallback(enqueueConnect(connectRequest),
                        new FutureCallback<Boolean>()
                        {
                            @Override
                            public void onSuccess(@Nullable final Boolean status)
                            {
                                // TRUE means the connect was queued, and the result is left to the
                                // drain path. FALSE or null means it was rejected by the queue
                                // bound.
                                if (status == null || !status.booleanValue()) {
                                    result.set(new OperationResult(OperationResult.ResultState.FAILED,
                                            "Could not persist client session with id '" +
                                                    clientId +
                                                    "' because of too many concurrent connects"));
                                }
                            }

                            @Override
                            public void onFailure(@NotNull final Throwable throwable)
                            {
                                result.setException(throwable);
                            }
                        },
                        MoreExecutors.directExecutor());
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("Send client CONNECT to {}", owner);
                }
                // When the owner is another node, the connect is forwarded there, and the result
                // follows the owner's reply.
                result.setFuture(createSession(clientId,
                        cleanStart,
                        connectedNode,
                        sessionExpiryInterval,
                        connectionData,
                        owner,
                        expiryOverride));
            }
            return result;
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Overload that uses a fresh ForwardingRequestCallback for the reply.
     */
    @NotNull
    private ListenableFuture<OperationResult> createSession(final @NotNull String clientId,
                                                            final boolean cleanStart,
                                                            final @NotNull String connectedNode,
                                                            final long sessionExpiryInterval,
                                                            final @Nullable ConnectionData connectionData,
                                                            final @NotNull String owner,
                                                            final @Nullable Long expiryOverride)
    {
        return createSession(clientId,
                cleanStart,
                connectedNode,
                sessionExpiryInterval,
                connectionData,
                owner,
                expiryOverride,
                new ForwardingRequestCallback(this));
    }


    /**
     * Picks the connect request format from the owner's version. Below 3.4, or 4.0.x with a build
     * under MIN_BUILD_NUMBER, gets ClientConnectedBasicRequest, which has no expiryOverride and a
     * Void reply. Anything else below 4.5.0 gets ClientConnectedRequest44, and newer owners get
     * ClientConnectedRequest. For example, 3.3 goes basic, 4.4.2 goes 44 and 4.5.0 goes current. A
     * version that can't be parsed skips the first branch.
     */
    @NotNull
    public ListenableFuture<OperationResult> createSession(@NotNull final String clientId,
                                                           final boolean cleanStart,
                                                           @NotNull final String connectedNode,
                                                           final long sessionExpiryInterval,
                                                           @Nullable final ConnectionData connectionData,
                                                           @NotNull final String owner,
                                                           @Nullable final Long expiryOverride,
                                                           @NotNull final ForwardingRequestCallback callback)
    {
        return Futures.transformAsync(versionChecker.getVersion(owner, MoreExecutors.directExecutor()), address -> {
            // Inside transformAsync, a null address fails the returned future with a
            // NullPointerException instead of sending a request.
            Objects.requireNonNull(address);
            final var version = ClusterStore.Version.parse(versionChecker.getFullVersion(address));
            if ((version != null) &&
                    (version.major < 3 ||
                            (version.major == 3 && version.minor < 4) ||
                            (version.major == 4 && version.minor == 0 && version.build < MIN_BUILD_NUMBER))
                    ) {
                final var request = new ClientConnectedBasicRequest(cleanStart,
                        clientId,
                        connectedNode,
                        sessionExpiryInterval,
                        connectionData);
                final var execution = clusterMessenger.sendRequestAsync(request, owner, Void.class);
                execution.addCallback(new PublishCallback(callback));
                return callback.getFuture();
            } else if (versionChecker.compare(address, "4.5.0") < 0) {
                final var request = new ClientConnectedRequest44(cleanStart,
                        clientId,
                        connectedNode,
                        sessionExpiryInterval,
                        connectionData,
                        expiryOverride);
                final var execution = clusterMessenger.sendRequestAsync(request,
                        owner,
                        OperationResult.class);
                execution.withCallback(new ResponseCallback(callback));
                return callback.getFuture();
            } else {
                final var request = new ClientConnectedRequest(cleanStart,
                        clientId,
                        connectedNode,
                        sessionExpiryInterval,
                        connectionData,
                        expiryOverride);
                return clusterMessenger.sendRequestAsync(request,
                        owner,
                        OperationResult.class).withCallback(callback);
            }
        }, MoreExecutors.directExecutor());
    }

    private ListenableFuture<Boolean> enqueueConnect(@NotNull final PendingConnect connect)
    {
        return keyedExecutor.executeForKey(connect.clientId, ctx -> {
            // An array, because the compute lambda can't assign a local variable. It reports
            // whether the bound was hit.
            final boolean[] rejected = {false};
            pendingConnects.compute(connect.clientId, (clientId, queue) -> {
                // This is the first connect for the client. Draining at once polls it again, so it
                // starts now. The empty queue left in the map marks that a connect is in flight
                // and makes later arrivals wait.
                if (queue == null) {
                    queue = new LinkedList<>();
                    queue.offer(connect);
                    queuedConnectCount.incrementAndGet();
                    drainConnectQueue(connect.clientId, queue);
                } else {
                    // Later connects wait behind it, and the bound counts only waiting entries.
                    // With maxQueueSize 2, the first is polled at once, the second and third wait,
                    // and the fourth is rejected.
                    if (queue.size() < maxQueueSize) {
                        queue.offer(connect);
                        queuedConnectCount.incrementAndGet();
                    } else {
                        rejected[0] = true;
                    }
                }
                return queue;
            });
            if (rejected[0]) {
                metrics.connectQueueRejected().inc();
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }, TaskName.CLIENT_CONNECT_ENQUEUE.getName());
    }

    /**
     * Takes the next connect from the client's queue and chains the one after it to that connect's
     * future. The chain ends by removing the map entry when the queue is empty. Calls come from
     * inside the enqueue compute or from keyed tasks for the client.
     */
    private void drainConnectQueue(
            @NotNull final String clientId,
            @NotNull final Queue<PendingConnect> queue)
    {
        final PendingConnect connect = queue.poll();
        if (connect == null) {
            pendingConnects.remove(clientId);
            return;
        }
        queuedConnectCount.decrementAndGet();
        // Any pending will of the client is cancelled before the new session is built.
        clientCleanupHook.cancelWill(connect.clientId);
        // This time is used as the stored timestamp of the new session.
        final long creationDate = System.currentTimeMillis();
        final session.ClientInfo clientInfo;
        if (connect.connectionData != null) {
            // Connection data that still says "NOT_SET" is filled with this node's encoded cluster
            // id before the client info is built from it.
            if (connect.connectionData.getClusterNodeId().equals("NOT_SET")) {
                connect.connectionData.setClusterNodeId(KeyCodec.encode(this.nodeIdProvider.getClusterId()));
            }
            clientInfo = new session.ClientInfo(connect.connectionData);
        } else {
            clientInfo = null;
        }
        // The new session: first argument true, the node the client connected to, its expiry
        // interval, client info and expiry override.
        final ClientSession session = new ClientSession(true,
                connect.nodeId,
                connect.sessionExpiryInterval,
                clientInfo, connect.expiryOverride);
        // Reads the currently stored session under the key. TakeoverCallback decides from it
        // whether the old node must give the client up first.
        final var storedSession = keyedExecutor.<ClientSession>executeForKey(connect.clientId, ctx -> {
            final var stored = sessionBuckets.get(connect.clientId, ctx);
            return stored;
        }, TaskName.CLIENT_CONNECT_GET.getName());
        FutureUtils.addCallback(storedSession, new TakeoverCallback(this, connect, session, creationDate));
        // The next queued connect starts only after this one's future completes. addListener fires
        // on success and on failure alike, so a failed connect does not stall the queue.
        connect.future.addListener(
                () -> keyedExecutor.executeForKey(clientId, ctx -> {
                    drainConnectQueue(clientId, queue);
                    return null;
                }, TaskName.CLIENT_CONNECT_NEXT.getName()),
                MoreExecutors.directExecutor());
    }

    @VisibleForTesting
    @NotNull
    ListenableFuture<OperationResult> persistSession(
            @NotNull final String clientId,
            @NotNull final ClientSession session,
            final long creationDate,
            final boolean cleanStart)
    {
        final var result = SettableFuture.<OperationResult>create();

        // In one keyed task: bump the clock, capture the previous timestamp and session, then
        // overwrite them. The callback therefore compares with the state as it was before this
        // connect.
        final var asyncPersisted = keyedExecutor.<SessionRecordHolder>executeForKey(clientId, ctx -> {
            final ClientRef vectorClock = vectorClocks.incrementAndGet(clientId, clusterMessenger.getClusterName());
            final Long storedTimestamp = sessionBuckets.getTimestamp(clientId, ctx);
            final ClientSession storedSession = sessionBuckets.lookup(clientId, ctx, false);
            sessionBuckets.put(clientId, session, creationDate, ctx);
            return new SessionRecordHolder(vectorClock, storedTimestamp, storedSession);
        }, TaskName.CLIENT_CONNECT_PERSIST.getName());

        FutureUtils.addCallback(asyncPersisted, new FutureCallback<SessionRecordHolder>()
        {
            @Override
            public void onSuccess(final SessionRecordHolder sessionRecordHolder)
            {
                final var vectorClock = sessionRecordHolder.getVectorClock();
                final Long storedTimestamp = sessionRecordHolder.getTimestamp();
                final ClientSession storedSession = sessionRecordHolder.getSession();

                final ListenableFuture<Void> immediate;

                // A clean start discards the previous state. The SESSION_REMOVED event is
                // published only if a session was stored before.
                if (cleanStart) {
                    if (storedTimestamp != null && storedSession != null) {
                        eventPublisher.publishEvent(clientId,
                                ClientEventKind.SESSION_REMOVED,
                                new ClientEventImpl.SessionRemovedDetail(storedTimestamp,
                                        (int) storedSession.getSessionExpiryInterval()));
                    }
                    immediate = removeSessionLocally(clientId);
                } else if (storedTimestamp != null &&
                        SessionExpiry.isExpired(storedSession,
                                System.currentTimeMillis() - storedTimestamp)) {
                    expiryScheduler.schedule(
                            storedTimestamp + (storedSession.getSessionExpiryInterval() * 1000L),
                            clientId);
                    eventPublisher.publishEvent(clientId,
                            ClientEventKind.SESSION_REMOVED,
                            new ClientEventImpl.SessionRemovedDetail(storedTimestamp,
                                    (int) storedSession.getSessionExpiryInterval()));
                    immediate = removeSessionLocally(clientId);
                } else {
                    immediate = Futures.immediateFuture(null);
                }
                // The result becomes SUCCESS only after both the local cleanup and the replication
                // of the new session have finished.
                final ListenableFuture<Void> writesDone =
                        FutureUtils.merge(immediate,
                                storeMessage(clientId, session, creationDate, vectorClock));
                result.setFuture(Futures.transform(
                        writesDone,
                        input -> OperationResult.SUCCESS,
                        MoreExecutors.directExecutor()));
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable)
            {
                result.setException(throwable);
            }
        });
        return result;
    }

    @NotNull
    public ListenableFuture<Void> removeSessionLocally(@NotNull final String clientId)
    {
        // Only the responsible node clears subscriptions, queue, shared-subscription membership
        // and the pending will. On any other node this completes at once.
        if (clusterQualifier.getResponsibleNode(clientId).equals(clusterMessenger.getClusterName())) {
            final var futures = ImmutableList.<ListenableFuture<Void>>builder();
            futures.add(subscriptionPersistence.removeAll(clientId));
            futures.add(queuePersistence.clear(clientId, false));
            futures.add(sharedSubscriptions.removeClient(clientId));
            futures.add(discardPendingWill(clientId));
            return FutureUtils.mergeAll(futures.build());
        }
        return Futures.immediateFuture(null);
    }

    @NotNull
    private ListenableFuture<Void> discardPendingWill(@NotNull final String clientId)
    {
        // Will entries are keyed by a primary key built from false and the client id, with a null
        // second part.
        return FutureUtils.mergeAll(willPersistence.remove(new CompoundKey(
                new PrimaryKey(false, clientId),
                null)));
    }

    @NotNull
    public ListenableFuture<Void> takeOverClient(@NotNull final String clientId,
                                                 @NotNull final String owner,
                                                 final long timestamp)
    {
        log.debug("Request client takeover for client {} at node {}.",
                StructuredArguments.value("clientId", clientId),
                owner);

        // The old node can't be reached, so the session is recorded as disconnected from it
        // without a forced disconnect. The returned future succeeds without waiting for that
        // write.
        if (!clusterMessenger.isReachable(owner)) {
            setSharedSession(clientId, owner, false, timestamp);
            return Futures.immediateFuture(null);
        }
        final var request = new ClientTakeoverRequest(clientId, timestamp);
        final var sent = clusterMessenger.sendRequestAsync(request, owner, Void.class);
        return sent.withCallback(new ResponseClassCallback(Void.class));
    }

    @Override
    @NotNull
    public ListenableFuture<Void> setSharedSession(@NotNull final String clientId,
                                                   @NotNull final String responsibleNode,
                                                   final boolean forceDisconnect,
                                                   final long timestamp)
    {
        try {
            // On the owner, the disconnect is stored directly, without a clock, so storeWithMeta
            // skips its staleness check. Elsewhere it is forwarded to the owner as a
            // ClientDisconnectedRequest.
            final String owner = getOwnerNode(clientId);
            if (owner.equals(clusterMessenger.getClusterName())) {
                return storeWithMeta(clientId, responsibleNode, forceDisconnect, timestamp, null);
            }
            if (log.isTraceEnabled()) {
                log.trace("Send client {} disconnect request to {}",
                        StructuredArguments.value("clientId", clientId),
                        owner);
            }
            final var request = new ClientDisconnectedRequest(clientId, responsibleNode, forceDisconnect, timestamp);
            final var sent = clusterMessenger.sendRequestAsync(request, owner, Void.class);
            return sent.withCallback(new AdminForwardingCallback(this));
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    @Override
    @NotNull
    public ListenableFuture<Void> publishWillMessage(@NotNull final String clientId,
                                                     @NotNull final String node,
                                                     final long willExpiry)
    {
        // A will goes out on the node the client was connected to; the handler waits out its delay.
        if (!node.equals(clusterMessenger.getClusterName())) {
            return Futures.immediateFuture(null);
        }
        // The will is sent only if a session is still stored for the client.
        return keyedExecutor.executeForKey(clientId, ctx -> {
            final ClientSession session = sessionBuckets.get(clientId, ctx);
            if (session != null) {
                clientCleanupHook.sendWill(clientId, session);
            }
            return null;
        }, TaskName.CLIENT_DISCONNECT.getName());
    }

    @Override
    @NotNull
    public ListenableFuture<Void> storeWithMeta(@NotNull final String clientId,
                                                   @NotNull final String responsibleNode,
                                                   final boolean forceDisconnect,
                                                   final long timestamp,
                                                   @Nullable final ClientRef vectorClock)
    {
        final var now = System.currentTimeMillis();
        final var result = SettableFuture.<Void>create();
        Futures.addCallback(keyedExecutor.executeForKey(clientId, ctx -> {
                    // The disconnect is applied to the store first, with now as the disconnect
                    // time. The two checks below only decide whether will handling, queue handling
                    // and replication follow.
                    final var session = sessionBuckets.disconnect(clientId,
                            responsibleNode,
                            now,
                            forceDisconnect,
                            ctx,
                            timestamp);
                    // A clock given with the request must equal the latest one. If it differs,
                    // another write happened in between and the follow-up is skipped.
                    if (vectorClock != null) {
                        final var latestVector = vectorClocks.get(clientId);
                        if (!vectorClock.equals(latestVector)) {
                            return null;
                        }
                    }
                    // The follow-up is also skipped if the session now names a different connected
                    // node, meaning the client has moved on since.
                    if (!session.getConnectedNode().equals(responsibleNode)) {
                        return null;
                    }
                    // The bumped clock travels with the session to storeMessage in the callback.
                    return new SessionWithClock(
                            vectorClocks.incrementAndGet(clientId, clusterMessenger.getClusterName()), session);
                },
                TaskName.CLIENT_DISCONNECT.getName()), new FutureCallback<SessionWithClock>()
        {
            @Override
            public void onSuccess(@Nullable final SessionWithClock sessionWithClock)
            {
                if (sessionWithClock == null) {
                    result.set(null);
                } else {
                    // Will and queue handling run alongside the replication, and the result waits
                    // for both.
                    final ListenableFuture<Void> persistedWill = processDisconnect(clientId,
                            sessionWithClock.session,
                            forceDisconnect);
                    final ListenableFuture<Void> persistedQueue =
                            storeMessage(clientId, sessionWithClock.session, now, sessionWithClock.vectorClock);
                    result.setFuture(FutureUtils.merge(persistedWill, persistedQueue));
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable)
            {
                result.setException(throwable);
            }
        }, lockProvider.getExecutor(clientId));
        return result;
    }


    @NotNull
    private ListenableFuture<Void> processDisconnect(@NotNull final String clientId,
                                                     @NotNull final ClientSession session,
                                                     final boolean forceDisconnect)
    {
        // The will is sent here only for a forced disconnect. nodeLeft passes false, so wills of
        // clients whose node left are not sent through this path.
        if (forceDisconnect) {
            clientCleanupHook.sendWill(clientId, session);
        }

        // Queue and subscription cleanup belong to the responsible node, so other nodes stop here.
        if (!clusterQualifier.getResponsibleNode(clientId).equals(clusterMessenger.getClusterName())) {
            return Futures.immediateFuture(null);
        }

        final ListenableFuture<Void> queuePersisted = queuePersistence.clientDisconnected(
                clientId,
                forceDisconnect);
        // A session with expiry interval 0 does not outlive its connection, so its subscriptions
        // go along with the queue handling.
        if (session.getSessionExpiryInterval() == 0) {
            return FutureUtils.merge(
                    queuePersisted,
                    subscriptionPersistence.removeAll(clientId));
        } else {
            return queuePersisted;
        }
    }

    @Override
    @NotNull
    public ListenableFuture<Void> nodeLeft(@NotNull final String nodeId)
    {
        final var result = SettableFuture.<Void>create();
        // One task per bucket, in parallel when parallelNodeLeft is set, removes the sessions tied
        // to the departed node.
        FutureUtils.addCallback(Futures.allAsList(keyedExecutor.executeForAllBuckets(ctx -> {
            final SessionSnapshot snapshot = sessionBuckets.removeSessionsOfNode(nodeId, ctx);
            for (String id : snapshot.getDisconnectedSessions().keySet()) {
                // Clocks are bumped only for ids this node is responsible for. The later writes
                // for them then order after any copy made before the node left.
                if (clusterQualifier.getResponsibleNode(id).equals(nodeIdProvider.getClusterId())) {
                    vectorClocks.increment(id, nodeIdProvider.getClusterId());
                }
            }
            for (String id : snapshot.getRemovedClientIds()) {
                if (clusterQualifier.getResponsibleNode(id).equals(nodeIdProvider.getClusterId())) {
                    vectorClocks.increment(id, nodeIdProvider.getClusterId());
                }
            }
            DashboardEvents.record(DashboardEvents.NODE_LEFT);
            // A copy of the snapshot is returned as this bucket's share of the list handed to the
            // callback.
            return new SessionSnapshot(snapshot.getRemovedClientIds(), snapshot.getDisconnectedSessions());
        }, parallelNodeLeft, TaskName.CLIENT_SESSION_NODE_LEFT.getName())), new FutureCallback<List<SessionSnapshot>>()
        {
            @Override
            public void onSuccess(@Nullable final List<SessionSnapshot> snapshot)
            {
                if (snapshot == null) {
                    result.set(null);
                } else {
                    final var futures = ImmutableList.<ListenableFuture<Void>>builder();
                    for (SessionSnapshot parts : snapshot) {
                        for (Map.Entry<String, ClientSession> client : parts.getDisconnectedSessions().entrySet()) {
                            // Each session that became disconnected gets the usual disconnect
                            // handling, without a will.
                            futures.add(processDisconnect(client.getKey(), client.getValue(), false));
                        }
                        for (String id : parts.getRemovedClientIds()) {
                            if (clusterQualifier.getResponsibleNode(id).equals(nodeIdProvider.getClusterId())) {
                                // For removed ids, only the responsible node cleans up the
                                // subscriptions.
                                futures.add(subscriptionPersistence.cleanUpAfterNodeLeft(id));
                            }
                        }
                    }
                    result.setFuture(FutureUtils.mergeAll(futures.build()));

                }
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable)
            {
                result.setException(throwable);
            }
        });
        return result;
    }

    /**
     * Groups the ids of clients connected to this node by owner, leaving out ids owned here. Each
     * other owner gets one MissingSessionsRequest, whose reply goes to MissingSessionsCallback.
     * deleteSet then runs over every connected id.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> deleteAll()
    {
        final Set<String> allClientIds = clientConnections.getConnectedClientIds();
        final Map<String, Set<String>> clientsByNode = new HashMap<>();
        final var sessionParts = ImmutableList.<ListenableFuture<Void>>builder();
        for (String clientId : allClientIds) {
            // nodeFor with false may return null. Such ids are sent to no owner, but deleteSet
            // below still covers them.
            final String owner = clusterQualifier.nodeFor(clientId, false);
            if (owner == null) {
                continue;
            }

            if (owner.equals(this.clusterMessenger.getClusterName())) {
                continue;
            }

            if (!clientsByNode.containsKey(owner)) {
                clientsByNode.put(owner, new HashSet<>());
            }
            final Set<String> clientsOfNode = clientsByNode.get(owner);
            clientsOfNode.add(clientId);

        }
        for (Map.Entry<String, Set<String>> entry : clientsByNode.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            final String node = entry.getKey();
            final SettableFuture<Void> sessionReconcileFuture = SettableFuture.create();

            sessionParts.add(sessionReconcileFuture);
            final var request = new MissingSessionsRequest(entry.getValue());
            final var sent = clusterMessenger.sendRequestAsync(request, node, Set.class);
            FutureUtils.addCallback(sent.withCallback(new SetCallback()),
                    new MissingSessionsCallback(node, sessionReconcileFuture, sessionProvider.get(), metrics));
        }
        // deleteSet runs over every connected id, including those owned here and those with no
        // owner.
        sessionParts.add(deleteSet(allClientIds));
        return FutureUtils.mergeAll(sessionParts.build());
    }

    @NotNull
    private ListenableFuture<Void> deleteSet(Set<String> clientIds)
    {
        // An empty set ends the chain of batches started by deleteSet and replicateSubscriptions.
        if (clientIds.isEmpty()) {
            return Futures.immediateFuture(null);
        }
        // The counter goes to the collector and is read after each client. Once it exceeds
        // batchSize, the batch collected so far is sent, and the clients not yet handled continue
        // in a new deleteSet call after that send. For example, with batchSize 100 crossed at
        // client 40 of 90, the other 50 follow in the next round.
        final var counter = new Counter();
        final var bucketCounter = new Counter();
        final var clients = new HashSet<>(clientIds);
        final var batchSize =
                configuration.getInt("persistence.connected-clients.topic-tree-replication.batch-size");
        final var bucketSize =
                configuration.getInt("persistence.bucket.count");
        final var collector =
                new SessionCollectorHelper(batchSize,
                        batchSize,
                        counter,
                        bucketCounter,
                        topicTreeDistributionLevel, bucketSize);
        for (final String clientId : clientIds) {
            final ItemSetHolder<Subscription> subscriptions = subscriptionPersistence.getLocalSubscriptions(clientId);
            for (final Subscription subscription : subscriptions.getItems()) {
                final SubscriptionTarget target = topicTreeReader.resolveTarget(subscription);
                collector.add(clientId, target);
            }
            // Removing handled clients from the copy is what lets the next round start with only
            // the unprocessed ones.
            clients.remove(clientId);
            if (counter.getCount() > batchSize) {
                return replicateSubscriptions(collector, clients);
            }
        }
        return replicateSubscriptions(collector, clients);
    }

    @NotNull
    private ListenableFuture<Void> replicateSubscriptions(
            @NotNull final SubscriptionBatch collector, @NotNull final Set<String> clientIds)
    {
        // Sends one RestoreTopicTreeRequest per node with the collected entries whose bucket
        // belongs to that node. Once every node has replied, the next deleteSet round runs, so
        // batches go out one after another.
        final var result = SettableFuture.<Void>create();
        final var topicTreePersisted = ImmutableList.<ListenableFuture<Void>>builder();
        for (final String node : clusterQualifier.getNodes()) {
            final ImmutableSet pairs =
                    collector.collect(new BucketNodeFilter(clusterQualifier, node), node);
            //Store the copied topicTree entries to another node
            final RestoreTopicTreeRequest removeRequest =
                    new RestoreTopicTreeRequest(pairs);
            final var sent =
                    clusterMessenger.sendRequestAsync(removeRequest, node, Void.class);
            topicTreePersisted.add(sent.withCallback(new PermissionCheckHandler()));
        }
        FutureUtils.addCallback(FutureUtils.mergeAll(topicTreePersisted.build()),
                new FutureCallback<Void>()
                {
                    @Override
                    public void onSuccess(final Void unused)
                    {
                        result.setFuture(deleteSet(clientIds));
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable throwable)
                    {
                        result.setException(throwable);
                    }
                });
        return result;
    }

    @Override
    @NotNull
    public ListenableFuture<Set<String>> filterExisting(@NotNull final Set<String> clientIds)
    {
        final var futures = keyedExecutor.executeForAllBuckets(ctx -> {
            // Each bucket reports which of the given ids it holds, and mergeSets joins the
            // per-bucket answers into one set.
            final Collection<String> presentClients = sessionBuckets.filterExisting(clientIds, ctx);
            return new HashSet<>(presentClients);
        }, TaskName.CLIENT_SESSION_CONTAINS.getName());

        return FutureUtils.mergeSets(Futures.allAsList(futures));
    }

    @Override
    @NotNull
    public ListenableFuture<Void> storeMessage(@NotNull final String clientId,
                                               @NotNull final ClientSession session,
                                               final long creationDate,
                                               @NotNull final ClientRef vectorClock)
    {
        // Uses the shared callbackFactory.
        return storeMessage(clientId,
                session,
                creationDate,
                vectorClock,
                callbackFactory);
    }

    @NotNull
    public ListenableFuture<Void> storeMessage(
            @NotNull final String clientId,
            @NotNull final ClientSession session,
            final long creationDate,
            @NotNull final ClientRef vectorClock,
            @NotNull final CallbackFactory<ForwardingRequestHandler> callbackFactory)
    {
        try {
            final Set<String> targetNodes = getSessionTargetNodes(clientId, session);
            // One handler collects the replies of all target nodes, so the returned future covers
            // the whole fan-out.
            final ForwardingRequestHandler callback = callbackFactory.createCallback(targetNodes.size());
            // No target nodes means there is nothing to send, and the handler's future is
            // completed at once.
            if (targetNodes.size() == 0) {
                final SettableFuture<Void> result = callback.getFuture();
                result.set(null);
                return result;
            }
            for (final String node : targetNodes) {
                // For each node, the version lookup picks the request format. If the lookup itself
                // fails, the shared future fails with that error.
                Futures.addCallback(Futures.transform(versionChecker.getVersion(node,
                        MoreExecutors.directExecutor()), version -> {
                    // Below 4.4.0 the session goes as SessionInfo in a V43 request, below 4.5.0 as
                    // ExtendedSessionState in a 44 request, and otherwise as the ClientSession
                    // itself. Each older format has a wrapper that reports into the same handler.
                    if (versionChecker.compare(version, "4.4.0") < 0) {
                        final var forwarded =
                                new ClientSessionReplicationRequestV43(creationDate,
                                        vectorClock,
                                        clientId,
                                        SessionInfo.fromSessionState(session));
                        final var callbackWrapper = new SessionStateHandler(callback);
                        final var sent = clusterMessenger.sendRequestAsync(forwarded, node, Void.class);
                        sent.withCallback(callbackWrapper);
                    } else if (versionChecker.compare(version, "4.5.0") < 0) {
                        final var forwarded = new ClientSessionReplicationRequest44(creationDate,
                                vectorClock,
                                clientId,
                                ExtendedSessionState.wrap(session));
                        final var callbackWrapper = new DisconnectStateHandler(callback);
                        final var sent = clusterMessenger.sendRequestAsync(forwarded, node, Void.class);
                        sent.withCallback(callbackWrapper);
                    } else {
                        final var forwarded = new ClientSessionReplicationRequest(creationDate,
                                vectorClock,
                                clientId,
                                session);
                        final var sent = clusterMessenger.sendRequestAsync(forwarded, node, Void.class);
                        sent.withCallback(callback);
                    }
                    return null;
                }, MoreExecutors.directExecutor()), new FutureCallback<Object>()
                {
                    @Override
                    public void onSuccess(@Nullable final Object unused)
                    {
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable throwable)
                    {
                        callback.getFuture().setException(throwable);
                    }
                }, MoreExecutors.directExecutor());

            }
            return callback.getFuture();

        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    @NotNull
    private Set<String> getSessionTargetNodes(@NotNull final String clientId,
                                              @NotNull final ClientSession session)
    {
        // queryKeys names every holder of the id for the replication count, and may include this
        // node.
        final Set<String> otherNodes = clusterMessenger.queryKeys(clientId, replication);
        // queryKeys names every holder of the id, this node included, which needs no copy.
        otherNodes.remove(clusterMessenger.getClusterName());
        // With isCleanStart set, the connected node also gets a copy, provided it is not the
        // responsible node and is a known cluster node. For example, holders {self, n2} and
        // connected node n3 give {n2, n3}.
        if (session.isCleanStart()) {
            final String connectedNode = session.getConnectedNode();
            if (!connectedNode.equals(clusterQualifier.getResponsibleNode(clientId)) &&
                    clusterQualifier.getNodes().contains(connectedNode)) {
                otherNodes.add(connectedNode);
            }
        }
        return otherNodes;
    }

    @Override
    @NotNull
    public ListenableFuture<Void> updateSubscriptionsMap(
            @NotNull final StringMatcher filter,
            @NotNull final BucketedStore<ImmutableMap<String, MessageHolder<ClientSession>>> loader)
    {
        try {
            final SettableFuture<Void> done = SettableFuture.create();
            final Set<ListenableFuture<ImmutableMap<String, MessageHolder<ClientSession>>>> clientSetMaps = new HashSet<>();
            // Each bucket returns its entries that match the filter for the loader's bucket. The
            // callback merges them and hands the combined map to the loader.
            clientSetMaps.addAll(keyedExecutor.executeForAllBuckets(ctx -> {
                        final var entries = sessionBuckets.getAllEntries(filter, ctx, loader.getBucket(ctx), false);
                        final var builder = ImmutableMap.<String, MessageHolder<ClientSession>>builder();
                        builder.putAll(entries);
                        return builder.build();
                    } ,
                    TaskName.CLIENT_SESSION_GET_ALL.getName()));
            Futures.addCallback(Futures.allAsList(clientSetMaps),
                    new FutureCallback<List<ImmutableMap<String, MessageHolder<ClientSession>>>>()
                    {
                        @Override
                        public void onSuccess(
                                @Nullable final List<ImmutableMap<String, MessageHolder<ClientSession>>> results)
                        {
                            if (results == null) {
                                // A null list fails the future rather than setting an empty map on
                                // the loader.
                                done.setException(new NullPointerException("Get all entries map is null"));
                                return;
                            }
                            final var stringPairsBuilder =
                                    ImmutableMap.<String, MessageHolder<ClientSession>>builder();
                            for (ImmutableMap<String, MessageHolder<ClientSession>> result : results) {
                                stringPairsBuilder.putAll(result);
                            }
                            loader.setValue(stringPairsBuilder.build());
                            done.set(null);
                        }

                        @Override
                        public void onFailure(@NotNull final Throwable throwable)
                        {
                            done.setException(throwable);
                        }
                    },
                    MoreExecutors.directExecutor());
            return done;
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    @Override
    @NotNull
    public ListenableFuture<ResultHolder<ImmutableSet<ClientSessionReplicationRequest>>> removeSubscriptions(
            @NotNull final StringMatcher filter,
            @NotNull final ResultHolder<ImmutableSet<ClientSessionReplicationRequest>> holder)
    {
        Preconditions.checkNotNull(filter, "Filter must not be null");
        // Works on a single bucket, the holder's id, and turns each matching entry into a
        // replication request carrying its timestamp and clock.
        return keyedExecutor.executeForBucket(holder.getId(), ctx -> {
                    final var builder = ImmutableSet.<ClientSessionReplicationRequest>builder();
                    final Map<String, MessageHolder<ClientSession>> clients =
                            sessionBuckets.getEntries(filter, ctx, holder.getQueue());
                    for (Map.Entry<String, MessageHolder<ClientSession>> entry : clients.entrySet()) {
                        final MessageHolder<ClientSession> value = entry.getValue();
                        final ClientRef ref = vectorClocks.getOrCreate(entry.getKey());
                        // A clock with no entries gets this node's entry first, so every request
                        // sent from here carries a non-empty clock.
                        if (ref.getEntries().isEmpty()) {
                            ref.increment(clusterMessenger.getClusterName());
                            vectorClocks.put(entry.getKey(), ref);
                        }
                        builder.add(new ClientSessionReplicationRequest(value.getTimestamp(),
                                ref,
                                entry.getKey(),
                                value.getValue()));
                    }
                    holder.setValue(builder.build());
                    return holder;
                },
                TaskName.CLIENT_SESSION_GET_FILTERED.getName());
    }

    @Override
    @NotNull
    public ListenableFuture<Set<String>> getClientIds()
    {
        // Each bucket reports the client ids that belong to this node, and the callback takes
        // their union. A null list gives an empty set.
        final List<ListenableFuture<Set<String>>> subscriptions = keyedExecutor.executeForAllBuckets(
                ctx -> sessionBuckets.getLocalClientIds(this.clusterQualifier, clusterMessenger.getClusterName(), ctx),
                TaskName.CLIENT_SESSION_GET_LOCAL_IDS.getName());
        final var result = SettableFuture.<Set<String>>create();
        FutureUtils.addCallback(Futures.allAsList(subscriptions), new FutureCallback<List<Set<String>>>()
        {
            @Override
            public void onSuccess(@Nullable final List<Set<String>> parts)
            {
                if (parts == null) {
                    result.set(Collections.emptySet());
                    return;
                }
                final Set<String> filtered = new HashSet<>();
                for (Set<String> part : parts) {
                    filtered.addAll(part);
                }
                result.set(filtered);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable)
            {
                result.setException(throwable);
            }
        });
        return result;
    }

    @Override
    @NotNull
    public ListenableFuture<Set<String>> getSharedGroups()
    {
        // Scans all buckets and keeps the ids whose holder has a non-null session value.
        final List<ListenableFuture<Map<String, MessageHolder<ClientSession>>>> subscriptions =
                keyedExecutor.executeForAllBuckets(
                        ctx -> sessionBuckets.getAllSessions(AllBucketsFilter.INSTANCE,
                                ctx),
                        TaskName.CLIENT_SESSION_GET_ENTRIES.getName());
        final var result = SettableFuture.<Set<String>>create();
        FutureUtils.addCallback(Futures.allAsList(subscriptions),
                new FutureCallback<List<Map<String, MessageHolder<ClientSession>>>>()
                {
                    @Override
                    public void onSuccess(@Nullable final List<Map<String, MessageHolder<ClientSession>>> parts)
                    {
                        if (parts == null) {
                            result.set(Collections.emptySet());
                            return;
                        }
                        final Set<String> filtered = new HashSet<>();
                        for (Map<String, MessageHolder<ClientSession>> part : parts) {
                            for (String key : part.keySet()) {
                                if (part.get(key).getValue() != null) {
                                    filtered.add(key);
                                }
                            }
                        }
                        result.set(filtered);
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable throwable)
                    {
                        result.setException(throwable);
                    }
                });
        return result;
    }

    @Override
    @NotNull
    public ListenableFuture<ClientSession> getRetained(@NotNull final String topic)
    {
        // Same as fetchRetained with isCleanSession true.
        return fetchRetained(topic, true);
    }

    @Override
    @NotNull
    public ListenableFuture<ClientSession> fetchRetained(@NotNull final String clientId,
                                                         final boolean isCleanSession)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            return findSessionOnNode(clientId, isCleanSession, new ContextRelayCallback(this));
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Asks the owner for the session. Owners below 4.4.0 get the V43 request, whose SessionInfo
     * reply is converted by QueryCallback; newer owners reply with ClientSession
     * directly.
     */
    @NotNull
    public ListenableFuture<ClientSession> findSessionOnNode(@NotNull final String clientId,
                                                             final boolean isCleanStart,
                                                             @NotNull final ContextRelayCallback callback)
    {
        // Always addresses the responsible node, even when that node is this one.
        final String ownerNodeId = clusterQualifier.getResponsibleNode(clientId);

        return Futures.transformAsync(versionChecker.compareVersion(ownerNodeId,
                "4.4.0",
                MoreExecutors.directExecutor()), integer -> {
            if (integer < 0) {
                final var request = new ClientSessionGetRequestV43(clientId, isCleanStart);
                final var execution = clusterMessenger.sendRequestAsync(request,
                        ownerNodeId,
                        SessionInfo.class);
                final var wrapper = new QueryCallback(callback);
                execution.addCallback(wrapper);
                return wrapper.getFuture();
            } else {
                final var request = new ClientSessionGetRequest(clientId, isCleanStart);
                final var execution = clusterMessenger.sendRequestAsync(request,
                        ownerNodeId,
                        ClientSession.class);
                return execution.withCallback(callback);
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    @Nullable
    public ClientSession peekRetained(@NotNull final String topic, final boolean isCleanSession)
    {
        Preconditions.checkNotNull(topic, "Client id must not be null");
        // Reads this node's copy directly, without a cluster round trip and outside keyedExecutor.
        return sessionBuckets.peek(topic, true, isCleanSession);
    }

    @Override
    @NotNull
    public ListenableFuture<Void> removeSubscriptions(@NotNull final StringMatcher filter)
    {
        final var futures = keyedExecutor.executeForEachBucket(ctx -> {
            // Each bucket drops the sessions matching the filter, and their clocks go with them.
            final Collection<String> clientIds = sessionBuckets.cleanUp(filter, ctx);
            for (String clientId : clientIds) {
                vectorClocks.remove(clientId);
            }
            return null;
        }, TaskName.CLIENT_SESSION_CLEANUP.getName());
        final var result = FutureUtils.mergeAll(ImmutableList.copyOf(futures));
        FutureUtils.addCallback(result, new FutureCallback<Void>()
        {
            @Override
            public void onSuccess(@Nullable final Void empty)
            {
                // Once every bucket is done, all ids still stored go through removeClients. The
                // returned future does not wait for that step.
                final var persistenceSnapshot = sessionBuckets.getAllClientIds();
                FutureUtils.fireAndForget(removeClients(persistenceSnapshot));
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable)
            {
                log.error("Not able to perform check after replication cleanup", throwable);
            }
        });
        return result;
    }

    @Override
    @NotNull
    public List<ListenableFuture<Set<PersistedClient>>> getAllSubscriptions()
    {
        // Builds two futures per bucket and node: offline clients first, then online ones. With 64
        // buckets and 3 nodes that gives 384 futures, and the caller combines them.
        final List<ListenableFuture<Set<PersistedClient>>> results = new ArrayList<>();
        for (int i = 0; i < bucketCount; i++) {
            final int x = i;
            for (String node : clusterQualifier.getNodes()) {
                final var collector = new ClientSetQueryCallback();
                results.add(Futures.transformAsync(versionChecker.compareVersion(node,
                                "4.4.0",
                                MoreExecutors.directExecutor()),
                        proto -> {
                            // Nodes at 4.4.0 or later reply with PersistedClients; older ones
                            // reply with ClientInfoCollection. Both paths block on the reply
                            // inside an executorService thread.
                            if (Objects.requireNonNull(proto) >= 0) {
                                return executorService.submit(() -> reconcileBucket(
                                        new OfflineClientInformationRequest(x),
                                        collector,
                                        node).get().getClients());
                            } else {
                                return executorService.submit(() -> {
                                    final var bucketCallback = new ClientListCallback(collector);
                                    clusterMessenger.sendRequestAsync(
                                            new OfflineClientInformationRequest(x),
                                            node,
                                            ClientInfoCollection.class
                                    ).addCallback(bucketCallback);
                                    return bucketCallback.getFuture().get().getClients();
                                });
                            }
                        },
                        MoreExecutors.directExecutor()));
            }
        }
        for (int i = 0; i < bucketCount; i++) {
            final int x = i;
            for (String node : clusterQualifier.getNodes()) {
                results.add(Futures.transform(executorService.submit(() -> {
                    final var currentSessionsCollector =
                            new EmptyClientListCallback();
                    // Online clients come back as ClientInfo and are converted to PersistedClient.
                    return fetchOnlineClients(new OnlineClientInformationRequest(x),
                            currentSessionsCollector,
                            node).get().getClientInfos();
                }), clients -> Objects.requireNonNull(clients).stream().map(PersistedClient::fromClientInfo)
                        .collect(Collectors.toSet()), MoreExecutors.directExecutor()));

            }
        }
        return results;

    }

    @NotNull
    private ListenableFuture<PersistedClients> reconcileBucket(@NotNull final ClusterMessage request,
                                                               @NotNull final FutureResponseCallback responseCallback,
                                                               @NotNull final String node)
    {
        final var offlineClientsSent =
                clusterMessenger.sendRequestAsync(request, node, PersistedClients.class);
        return offlineClientsSent.withCallback(responseCallback);
    }

    @NotNull
    private ListenableFuture<ClientInfoCollection> fetchOnlineClients(@NotNull final ClusterMessage request,
                                                                      @NotNull final FutureResponseCallback responseCallback,
                                                                      @NotNull final String node)
    {
        final var onlineClientsSent = clusterMessenger.sendRequestAsync(request,
                node,
                ClientInfoCollection.class);
        return onlineClientsSent.withCallback(responseCallback);
    }

    @Override
    @NotNull
    public Set<PersistedClient> getPublishedMessages(final int bucket)
    {
        // The queue counts are read on the bucket's single-writer lane, where the queue persistence
        // allows it; the caller waits for them.
        return Futures.getUnchecked(keyedExecutor.<Set<PersistedClient>>executeForBucket(bucket, ctx ->
                sessionBuckets.getClientInformation(bucket, true)
                .stream()
                .map(client -> {
                    Preconditions.checkNotNull(client, "ClientInformation must never be null");
                    // The value stored is publishes minus retained for the client in this bucket;
                    // for example, 10 and 4 store 6.
                    client.setSessionExpiry(Long.valueOf(
                            sessionTimeline.countPublishes(client.getClientId(), false, bucket) -
                                    sessionTimeline.countRetained(client.getClientId(), false, bucket)));
                    return client;
                })
                .collect(Collectors.toSet()), TaskName.CLIENT_SESSION_GET_ENTRIES.getName()));
    }

    @Override
    @NotNull
    public Set<ClientInfo> getOutgoingMessages(final int bucket)
    {
        // Reads the bucket directly, without going through keyedExecutor.
        return sessionBuckets.getClientInformation(bucket, false)
                .stream()
                .map(ClientInfo::fromPersistedClient)
                .collect(Collectors.toSet());
    }

    @Override
    @NotNull
    public Set<ClientInfo> getQueuedMessages(final int bucket)
    {
        final var clients = ImmutableSet.<ClientInfo>builder();
        for (final String clientId : clientConnections.getConnectedClientIds()) {
            // Only clients connected to this node whose id falls in the requested bucket are
            // reported.
            final int ownerBucket = ShardRouter.getBucket(clientId, bucketCount);
            if (ownerBucket == bucket) {
                final Channel channel = clientConnections.getChannel(clientId);
                // Missing or inactive channels are left out. The username is read from the
                // connection attribute of the channel.
                if (channel != null && channel.isActive()) {
                    final String username = ((ClientConnection) channel.attr(ConnectionAttributes.CLIENT_CONNECTION)
                            .get()).getAuthUsername();
                    final Optional<String> connectionInfo = ChannelAddresses.getAddress(channel);
                    clients.add(new ClientInfo(clientId,
                            true,
                            clusterMessenger.getClusterName(),
                            username,
                            connectionInfo.orNull()));
                }
            }
        }
        return clients.build();
    }

    @Override
    @NotNull
    public ListenableFuture<Boolean> markActive(@NotNull final String clientId, final long creationDate)
    {
        Preconditions.checkNotNull(clientId, "Client id must not be null");
        final var futures = keyedExecutor.<SessionWithClock>executeForKey(clientId, ctx -> {
            // Only a session found locally is refreshed. If there is none, null goes to
            // ConnectCallback, which reports false.
            final boolean clientExists = sessionBuckets.peek(clientId, true, false) != null;
            if (!clientExists) {
                return null;
            }
            sessionBuckets.setTtl(clientId, creationDate, ctx);
            final var session = sessionBuckets.getSession(clientId, false);
            // The refreshed session and its bumped clock are replicated by ConnectCallback.
            final var clientRef = vectorClocks.incrementAndGet(clientId, clusterMessenger.getClusterName());
            return new SessionWithClock(clientRef, Objects.requireNonNull(session));
        }, TaskName.CLIENT_SESSION_SET_TTL.getName());

        final var connected = SettableFuture.<Boolean>create();
        FutureUtils.addCallback(futures, new ConnectCallback(this, clientId, creationDate, connected));
        return connected;
    }

    @Override
    @NotNull
    public ListenableFuture<Boolean> markInactive(@NotNull final String clientId,
                                                  final long creationDate)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            // Always sent to the responsible node, which replies whether the client was marked.
            final String responsibleNode = clusterQualifier.getResponsibleNode(clientId);
            final var request = new ClientSessionSetTTLRequest(clientId, creationDate);
            final var sent = clusterMessenger.sendRequestAsync(request, responsibleNode, Boolean.class);
            return sent.withCallback(new BooleanForwardingCallback(clusterQualifier));
        } catch (final Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    @Override
    @NotNull
    public ListenableFuture<Long> getCounter(@NotNull final String clientId)
    {
        final ListenableFuture<ClientSession> asyncClient = getRetained(clientId);
        final var result = SettableFuture.<Long>create();
        FutureUtils.addCallback(asyncClient, new FutureCallback<ClientSession>()
        {
            @Override
            public void onSuccess(final ClientSession session)
            {
                // Gives the session's expiry interval, or null when there is no session.
                if (session != null) {
                    result.set(session.getSessionExpiryInterval());
                } else {
                    result.set(null);
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable t)
            {
                result.setException(t);
            }
        });

        return result;
    }

    @Override
    @NotNull
    public ListenableFuture<Void> purgeClients(final long purgeTimestampThreshold,
                                               @NotNull final List<String> expendedSubscriptionNames,
                                               final int bucket)
    {
        final SettableFuture<Void> done = SettableFuture.create();
        // The task finishes the sweep of one bucket and completes done itself. The result waits
        // for both the keyed task and done.
        final SessionSyncTask task = new SessionSyncTask(purgeTimestampThreshold,
                expendedSubscriptionNames,
                sessionBuckets,
                this,
                vectorClocks,
                bucketCount,
                clusterQualifier,
                cleanupExecutor,
                clusterMessenger.getClusterName(),
                done, bucket, keyedExecutor, eventPublisher);
        final var perBucketFuture = keyedExecutor.executeForBucket(bucket, task,
                TaskName.CLIENT_SESSION_EXPIRY_CHECK.getName());
        return FutureUtils.merge(perBucketFuture, done);
    }

    @Override
    @NotNull
    public ListenableFuture<Void> removeCounter(@NotNull final String clientId)
    {
        // If this node is a replica or the responsible node, the copy is still needed, so nothing
        // is removed. Only a stray local copy is dropped.
        final var clients = clusterMessenger.queryKeysWithFlag(clientId, replication, true);
        clients.add(clusterQualifier.getResponsibleNode(clientId));
        if (clients.contains(clusterMessenger.getClusterName())) {
            return Futures.immediateFuture(null);
        } else {
            return keyedExecutor.executeForKey(clientId, ctx -> {
                sessionBuckets.remove(clientId, ctx);
                return null;
            }, TaskName.CLIENT_SESSION_REMOVE_REPLICA.getName());
        }
    }

    @Override
    @NotNull
    public ListenableFuture<Void> clearAll()
    {
        // The executor is shut down before the store is cleared and is not restarted. After this,
        // getAllSubscriptions submits to a terminated pool, which rejects new tasks.
        executorService.shutdown();
        return clearAll(sessionBuckets, keyedExecutor);
    }

    @Override
    @NotNull
    public ListenableFuture<Map<String, Boolean>> checkSubscriptions(@NotNull final Set<String> clientIds)
    {
        // Ids are grouped by responsible node, so each id is asked of exactly one node. The answer
        // maps of all nodes are joined, and null answers are skipped.
        final Map<String, Set<String>> data = new HashMap<>();
        for (final String id : clientIds) {
            final var ownerIdForClientId = clusterQualifier.getResponsibleNode(id);
            if (!data.containsKey(ownerIdForClientId)) {
                data.put(ownerIdForClientId, new HashSet<>());
            }
            data.get(ownerIdForClientId).add(id);
        }
        final List<ListenableFuture<Map>> fired = new ArrayList<>();
        for (Map.Entry<String, Set<String>> d : data.entrySet()) {
            final var request = new SessionsExistRequest(d.getValue());
            final var sent = clusterMessenger.sendRequestAsync(request, d.getKey(), Map.class);
            fired.add(sent.withCallback(new MapResultCallback()));
        }
        final var result = SettableFuture.<Map<String, Boolean>>create();
        final ImmutableMap.Builder<String, Boolean> stringBooleanBuilder = ImmutableMap.builder();
        FutureUtils.addCallback(Futures.allAsList(fired), new FutureCallback<>()
        {
            @Override
            public void onSuccess(@Nullable final List<Map> parts)
            {
                for (Map map : parts) {
                    if (map == null) {
                        continue;
                    }
                    stringBooleanBuilder.putAll(map);
                }
                result.set(stringBooleanBuilder.build());
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable)
            {
                result.setException(throwable);
            }
        });
        return result;
    }

    @Override
    @NotNull
    public Map<String, Boolean> mapSnapshot(@NotNull final SessionsExistRequest request)
    {
        final Set<String> clientIds = request.getClientIds();
        // Answers a SessionsExistRequest from this node's store.
        return sessionBuckets.exist(clientIds);
    }

    @Override
    @NotNull
    public ListenableFuture<Boolean> updateFlags(@NotNull final String clientId,
                                                 @NotNull final DisconnectSource source,
                                                 @Nullable final String connectionInfo,
                                                 final boolean reason)
    {
        Preconditions.checkNotNull(clientId, "ClientId must not be null");
        Preconditions.checkNotNull(source, "DisconnectSource must not be null");
        // A timestamp of 0 marks the client inactive on its responsible node. Only a true reply
        // leads on to upsertSession, which gets reason as its cleanStart and connectionInfo as its
        // sessionId. A false reply gives null.
        final ListenableFuture<Boolean> asyncInactive = markInactive(clientId, 0);
        final var result = SettableFuture.<Boolean>create();
        FutureUtils.addCallback(asyncInactive, new FutureCallback<Boolean>()
        {
            @Override
            public void onSuccess(final Boolean wasDisconnected)
            {
                if (wasDisconnected) {
                    final ListenableFuture<Boolean> asyncUpsert =
                            upsertSession(clientId, reason, source, connectionInfo);
                    result.setFuture(asyncUpsert);
                } else {
                    result.set(null);
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable)
            {
                result.setException(throwable);
            }
        });
        return result;
    }

    @Override
    @NotNull
    public ListenableFuture<Map<String, PendingWillHandler.PendingWill>> getClientInfos()
    {
        final List<ListenableFuture<Map<String, PendingWillHandler.PendingWill>>> futures =
                keyedExecutor.executeForAllBuckets(ctx -> {
                    final var snapshotKey = new BucketNodeFilter(this.clusterQualifier,
                            clusterMessenger.getClusterName());
                    return sessionBuckets.getPendingWills(snapshotKey, ctx);
                }, parallelPendingWills, TaskName.CLIENT_SESSION_PENDING_WILLS.getName());
        final var result = SettableFuture.<Map<String, PendingWillHandler.PendingWill>>create();
        FutureUtils.addCallback(Futures.allAsList(futures), new FutureCallback<>()
        {
            @Override
            public void onSuccess(@Nullable final List<Map<String, PendingWillHandler.PendingWill>> results)
            {
                if (results == null) {
                    result.set(ImmutableMap.of());
                    return;
                }
                final var stringVersionBuilder =
                        ImmutableMap.<String, PendingWillHandler.PendingWill>builder();
                for (Map<String, PendingWillHandler.PendingWill> r : results) {
                    stringVersionBuilder.putAll(r);
                }
                result.set(stringVersionBuilder.build());
            }

            @Override
            public void onFailure(final Throwable throwable)
            {
                result.setException(throwable);
            }
        });
        return result;
    }

    @Override
    @NotNull
    public ListenableFuture<Void> forceReplicate(@NotNull final String topic)
    {
        Preconditions.checkNotNull(topic, "Client id must not be null");
        // Re-reads the stored session with its timestamp and bumps the clock so that receivers
        // treat the copy as newer.
        final var storedSession = keyedExecutor.<SessionRecord>executeForKey(topic, ctx -> {
            final var persistedSession = sessionBuckets.getWithTimestamp(topic, ctx);
            if (persistedSession == null) {
                return null;
            }
            final ClientRef vclock = vectorClocks.incrementAndGet(topic, clusterMessenger.getClusterName());
            return new SessionRecord(vclock,
                    Objects.requireNonNull((ClientSession) persistedSession.getValue()),
                    persistedSession.getTimestamp());
        }, TaskName.CLIENT_SESSION_FORCE_REPLICATE.getName());
        return Futures.transform(
                storedSession,
                sessionHolder -> {
                    if (sessionHolder != null) {
                        // The replication is started but not waited for. The returned future
                        // completes once it has been started.
                        storeMessage(topic,
                                sessionHolder.session,
                                sessionHolder.timestamp,
                                sessionHolder.vectorClock);
                    }
                    return null;
                },
                lockProvider.getExecutor(topic));
    }

    @Override
    @NotNull
    public ListenableFuture<Void> storeWill(@NotNull final String clientId,
                                            @NotNull final ClientSession session,
                                            final long timestamp)
    {
        final var callback = new VoidRelayCallback(this);
        return storeWill(clientId,
                session,
                timestamp,
                callback);
    }

    @NotNull
    public ListenableFuture<Void> storeWill(
            @NotNull final String clientId,
            @NotNull final ClientSession session,
            final long timestamp,
            @NotNull final VoidRelayCallback callback)
    {
        // Sends the session to its owner in the format the owner's version takes: V43 below 4.4.0,
        // V44 below 4.5.0, and ClientSessionForcePutRequest otherwise.
        final var ownerNode = getOwnerNode(clientId);
        return Futures.transformAsync(versionChecker.getVersion(ownerNode,
                MoreExecutors.directExecutor()),
                address -> {
                    if (versionChecker.compare(address, "4.4.0") < 0) {
                        final var request = new ClientSessionForcePutRequestV43(clientId,
                                SessionInfo.fromSessionState(session),
                                timestamp);
                        final var sent = clusterMessenger.sendRequestAsync(request,
                                ownerNode,
                                Void.class);
                        final var wrapper = new DisconnectCallback(callback);
                        sent.addCallback(wrapper);
                        return wrapper.getFuture();
                    } else if (versionChecker.compare(address, "4.5.0") < 0) {
                        final var request = new ClientSessionForcePutRequestV44(clientId,
                                ExtendedSessionState.wrap(session),
                                timestamp);
                        final var sent = clusterMessenger.sendRequestAsync(request,
                                ownerNode,
                                Void.class);
                        final var wrapper = new UnsubscribeCallback(callback);
                        sent.addCallback(wrapper);
                        return wrapper.getFuture();
                    }

                    final var request = new ClientSessionForcePutRequest(clientId,
                            session,
                            timestamp);
                    return clusterMessenger.sendRequestAsync(request,
                            ownerNode, Void.class).withCallback(callback);
                },
                MoreExecutors.directExecutor());
    }

    @Override
    @NotNull
    public ListenableFuture<Void> applyChanges(@NotNull final ClientSessionForcePutRequest request)
    {
        final String clientId = request.getClientId();
        final var asyncSession = keyedExecutor.<ClientRef>executeForKey(clientId, ctx -> {
            // Writes the owner's copy unconditionally, then bumps the clock with this node's
            // cluster id so the replicas accept it.
            sessionBuckets.put(clientId, request.getSession(), request.getTimestamp(), ctx);
            return vectorClocks.incrementAndGet(clientId, nodeIdProvider.getClusterId());
        }, TaskName.CLIENT_SESSION_FORCE_PUT.getName());

        final SettableFuture<Void> result = SettableFuture.create();
        Futures.addCallback(asyncSession, new FutureCallback<ClientRef>()
        {
            @Override
            public void onSuccess(@Nullable final ClientRef vectorClock)
            {
                // The clock is required, and storeMessage then copies the session to the replicas.
                Preconditions.checkNotNull(vectorClock, "vector clock cannot be null");
                final var storeMessageFuture =
                        storeMessage(clientId, request.getSession(), request.getTimestamp(), vectorClock);
                result.setFuture(storeMessageFuture);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable)
            {
                result.setException(throwable);
            }
        }, lockProvider.getExecutor(clientId));
        return result;
    }

    @Override
    @NotNull
    public ListenableFuture<ScanResult<Map<String, ClientSession>>> fetchPage(@NotNull final String topic,
                                                                              @NotNull final RequestContext context)
    {
        Preconditions.checkNotNull(topic, "Node must not be null");
        Preconditions.checkNotNull(context, "Cursor must not be null");

        final var result = SettableFuture.<ScanResult<Map<String, ClientSession>>>create();
        Futures.addCallback(versionChecker.isAnyNodeOlderThan("4.4.0"), new FutureCallback<Boolean>()
        {
            @Override
            public void onSuccess(@Nullable final Boolean supported)
            {
                // A SERIAL context fails with IncompatibleHiveMQVersionException when any node is
                // older than 4.4.0 or the answer is unknown.
                if (context.getMode() == RequestContext.Mode.SERIAL &&
                        (supported == null || supported)) {
                    result.setException(IncompatibleHiveMQVersionException.INSTANCE);
                    return;
                }

                // The cursor names the node whose sessions make the page (the first node for an
                // empty cursor) and where on that node the page starts; after a node's last page
                // comes the first page of the next node.
                final String[] position;
                try {
                    // An empty cursor starts at the first node. A cursor that fails to decode,
                    // through bad base64 or a missing node part, ends the listing with
                    // IterationFailedException.
                    position = topic.isEmpty() ? new String[]{firstNode(), null} : decodeCursor(topic);
                } catch (final IllegalArgumentException e) {
                    result.setException(new IterationFailedException("Cursor not valid anymore"));
                    return;
                }
                final String node = position[0];
                final RequestContext nodeContext = withPosition(context, position[1]);
                final var request = new AllClientSessionsChunkRequest(node, nodeContext);
                // This node's page comes from fetchAllPages. The cursor for the next page is built
                // from the position that page returns.
                if (clusterMessenger.getClusterName().equals(node)) {
                    result.setFuture(Futures.transform(fetchAllPages(nodeContext),
                            page -> new ScanResult<>(page.getResult(), nextCursor(node, page.getCursor())),
                            MoreExecutors.directExecutor()));
                } else {
                    final var sessionPageRequest = clusterMessenger.sendRequestAsync(request,
                            node,
                            ChunkedSessionsMapResponse.class)
                            .withCallback(new FetchPageCallback<>());
                    result.setFuture(Futures.transform(sessionPageRequest,
                            response -> {
                                Preconditions.checkNotNull(response, "all clients response cannot be null");
                                // Only the first chunk of the reply is used. Its client id serves
                                // as the position for the next cursor.
                                final var chunk = response.getFutures().get(0);
                                final Map<String, ClientSession> sessions = chunk.getSessions();
                                return new ScanResult<>(sessions, nextCursor(node, chunk.getClientId()));
                            },
                            MoreExecutors.directExecutor()));
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable)
            {
                result.setException(throwable);
            }
        }, MoreExecutors.directExecutor());
        return result;
    }

    /**
     * The first node in name order, or this node while the registry has none.
     */
    @NotNull
    private String firstNode()
    {
        // Sorting gives every node the same order, so a cursor issued on one node continues
        // correctly on another.
        final TreeSet<String> nodes = new TreeSet<>(clusterQualifier.getNodes());
        return nodes.isEmpty() ? clusterMessenger.getClusterName() : nodes.first();
    }

    /**
     * The node after the given one in name order, or null after the last.
     */
    @Nullable
    private String nextNode(@NotNull final String node)
    {
        return new TreeSet<>(clusterQualifier.getNodes()).higher(node);
    }

    /**
     * The cursor of the page after one of the node: the rest of the node from the given position,
     * else the next node from its start, and null after the last node.
     */
    @Nullable
    private String nextCursor(@NotNull final String node, @Nullable final String position)
    {
        if (position != null) {
            // If the node still has sessions, the next page continues on the same node. Otherwise
            // it starts at the next node, and after the last node there is no cursor.
            return encodeCursor(node, position);
        }
        final String next = nextNode(node);
        return next == null ? null : encodeCursor(next, null);
    }

    /**
     * The cursor as the REST API hands it on: node and position, URL-safe base64.
     */
    @NotNull
    private static String encodeCursor(@NotNull final String node, @Nullable final String position)
    {
        // Node "n1" at position "3\nc7" becomes "n1\n3\nc7" before encoding. The start of a node
        // encodes as "n1\n".
        final String cursor = node + '\n' + (position == null ? "" : position);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(cursor.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Node and position (null at the node's start) of a cursor made by encodeCursor.
     */
    @NotNull
    private static String[] decodeCursor(@NotNull final String cursor)
    {
        final String decoded = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
        final int split = decoded.indexOf('\n');
        // The split is at the first newline, so positions that contain newlines survive. An empty
        // node name or no newline at all throws IllegalArgumentException.
        Preconditions.checkArgument(split > 0, "Invalid cursor");
        final String position = decoded.substring(split + 1);
        return new String[]{decoded.substring(0, split), position.isEmpty() ? null : position};
    }

    /**
     * The context with the position a node's page starts at, as fetchAllPages reads it.
     */
    @NotNull
    private static RequestContext withPosition(@NotNull final RequestContext context, @Nullable final String position)
    {
        final Map<String, String> attributes = new HashMap<>(context.getAttributes());
        // Any earlier position is dropped, so a null position means the node's start.
        attributes.remove(PAGE_POSITION);
        if (position != null) {
            attributes.put(PAGE_POSITION, position);
        }
        return new RequestContext(ImmutableMap.copyOf(attributes), context.getTags(), context.getMode(),
                context.getTimeout());
    }

    /**
     * One page of at most limit sessions this node is responsible for, from the position
     * "bucket\nlast key" (the start for null). The result's cursor is the position of the next
     * page, null when no session follows.
     */
    @NotNull
    private ListenableFuture<ScanResult<Map<String, ClientSession>>> fetchLocalPage(@Nullable final String position,
                                                                                   final int limit)
    {
        if (position == null) {
            return readPage(new LinkedHashMap<>(), 0, null, limit);
        }
        // A position without a newline, or with a bucket that isn't a number, throws here and
        // becomes IterationFailedException.
        final int split = position.indexOf('\n');
        try {
            return readPage(new LinkedHashMap<>(), Integer.parseInt(position.substring(0, split)),
                    position.substring(split + 1), limit);
        } catch (final RuntimeException e) {
            // a position this node can't read
            return Futures.immediateFailedFuture(new IterationFailedException("Cursor not valid anymore"));
        }
    }

    /**
     * Adds the bucket's sessions after the key to the page, asking one more than still fits, so a
     * full page knows whether another follows; then goes on with the next bucket.
     */
    @NotNull
    private ListenableFuture<ScanResult<Map<String, ClientSession>>> readPage(@NotNull final Map<String, ClientSession> page,
                                                                             final int bucket,
                                                                             @Nullable final String after,
                                                                             final int limit)
    {
        // Past the last bucket the page is complete and no cursor follows.
        if (bucket >= bucketCount) {
            return Futures.immediateFuture(new ScanResult<>(page, null));
        }
        // Asks for one more entry than still fits. With limit 10 and 7 already collected, that is
        // 4.
        final int wanted = limit + 1 - page.size();
        final ListenableFuture<Map<String, ClientSession>> chunk = keyedExecutor.executeForBucket(bucket,
                ctx -> sessionBuckets.getPage(new BucketNodeFilter(clusterQualifier, clusterMessenger.getClusterName()),
                        ctx, after, wanted), TaskName.CLIENT_SESSION_PAGE.getName());
        return Futures.transformAsync(chunk, sessions -> {
            String last = after;
            for (final Map.Entry<String, ClientSession> session : Objects.requireNonNull(sessions).entrySet()) {
                // An entry arriving when the page is already full proves more follow, so the
                // cursor points after the last key taken. With limit 2 and a bucket yielding a, b,
                // c, the cursor is "0\nb".
                if (page.size() == limit) {
                    return Futures.immediateFuture(new ScanResult<>(page, bucket + "\n" + Objects.toString(last, "")));
                }
                page.put(session.getKey(), session.getValue());
                last = session.getKey();
            }
            // The bucket ran out before the page filled, so reading continues from the start of
            // the next bucket.
            return readPage(page, bucket + 1, null, limit);
        }, MoreExecutors.directExecutor());
    }

    @Override
    @NotNull
    public ListenableFuture<ScanResult<Map<String, ClientSession>>> fetchAllPages(@NotNull final RequestContext context)
    {
        // A context with a page limit asks for one page from its position.
        final String pageLimit = context.getAttributes().get(PAGE_LIMIT);
        // With a limit, one page is read from the position, as fetchPage asks. Without one, the
        // paginator walks the buckets in maxChunkSize chunks.
        if (pageLimit != null) {
            return fetchLocalPage(context.getAttributes().get(PAGE_POSITION), Integer.parseInt(pageLimit));
        }
        return clientPaginator.paginate(context,
                maxChunkSize,
                (bucketId, cursor, limit) -> keyedExecutor.executeForBucket(bucketId,
                        localContext -> sessionBuckets.getPage(
                                new BucketNodeFilter(clusterQualifier, clusterMessenger.getClusterName()),
                                localContext,
                                cursor,
                                limit), TaskName.CLIENT_SESSION_PAGE.getName()));
    }

    @Override
    @NotNull
    public ListenableFuture<Void> removeShared(@NotNull final String clientId)
    {
        // Same as removeClients for a single id.
        return removeClients(ImmutableSet.of(clientId));
    }

    @Override
    @NotNull
    public ListenableFuture<Void> removeClients(@NotNull final Set<String> clientIds)
    {
        // Starts from the node map, so each node listed there is visited even if no given id maps
        // to it. Ids without an owner are skipped.
        final var nodeToClientMap = new HashMap<String, Set<String>>(clusterQualifier.getNodeMap());
        for (final String clientId : clientIds) {
            final var ownerNode = clusterQualifier.nodeFor(clientId, false);
            if (ownerNode == null) {
                continue;
            }
            nodeToClientMap.computeIfAbsent(ownerNode, key -> new HashSet<>()).add(clientId);
        }
        final var futures = ImmutableList.<ListenableFuture<Void>>builder();
        for (var entry : nodeToClientMap.entrySet()) {
            final String node = entry.getKey();
            // The share owned by this node is removed directly by removeLocalClients.
            if (node.equals(nodeIdProvider.getClusterId())) {
                futures.add(removeLocalClients(entry.getValue()));
                continue;
            }
            final var nodeDone = SettableFuture.<Void>create();
            futures.add(nodeDone);
            Futures.addCallback(
                    versionChecker.compareNodeVersion(node, "4.2.1"),
                    new FutureCallback<Integer>()
                    {
                        @Override
                        public void onSuccess(@Nullable final Integer version)
                        {
                            // Nodes below 4.2.1, or with an unknown version, are skipped, and
                            // their part counts as done. Other nodes get a
                            // CheckConnectedClientsRequest.
                            if (version == null || version < 0) {
                                nodeDone.set(null);
                                return;
                            }
                            final var request =
                                    new CheckConnectedClientsRequest(ImmutableSet.copyOf(entry.getValue()));
                            final var result =
                                    clusterMessenger.sendRequestAsync(request,
                                            node,
                                            Void.class);
                            nodeDone.setFuture(result.withCallback(new VoidAckCallback()));
                        }

                        @Override
                        public void onFailure(@NotNull final Throwable throwable)
                        {
                            nodeDone.setException(throwable);
                        }
                    },
                    MoreExecutors.directExecutor());
        }
        return FutureUtils.mergeAll(futures.build());
    }

    @Override
    @NotNull
    public ListenableFuture<Void> removeLocalClients(@NotNull final Set<String> clientIds)
    {
        final var assignment =
                new HashMap<Integer, Set<String>>();
        for (final var clientId : clientIds) {
            // Ids are grouped by bucket so that each bucket is read in one keyed task.
            assignment.computeIfAbsent(ShardRouter.getBucket(clientId, bucketCount), key -> new HashSet<>())
                    .add(clientId);
        }
        final var futures = ImmutableList.<ListenableFuture<Void>>builder();
        for (var entry : assignment.entrySet()) {
            final var now = ImmutableList.<ListenableFuture<ImmutableMap<String, SessionHolder>>>builder();
            final var bucketId = entry.getKey();
            now.add(keyedExecutor.executeForBucket(bucketId, ctx -> {
                final var builder = ImmutableMap.<String, SessionHolder>builder();
                for (String clientId : entry.getValue()) {
                    final var sessionWithMetaData = sessionBuckets.get(clientId, ctx);
                    // Each id is paired with its stored session and clock. SessionCollector
                    // finishes the removal and completes the bucket's future.
                    builder.put(clientId,
                            new SessionHolder(sessionWithMetaData, vectorClocks.getOrCreate(clientId), clientId));
                }
                return builder.build();
            }, TaskName.CLIENT_SESSION_REMOVE.getName()));
            final var future = SettableFuture.<Void>create();
            futures.add(future);
            Futures.addCallback(
                    Futures.allAsList(now.build()),
                    new SessionCollector(future,
                            this,
                            bucketId,
                            keyedExecutor,
                            clusterQualifier, nodeIdProvider),
                    MoreExecutors.directExecutor());
        }
        return FutureUtils.mergeAll(futures.build());
    }

    @Override
    @NotNull
    public ListenableFuture<Set<String>> diffSet(@NotNull final String topic,
                                                 @NotNull final Set<String> clientIds)
    {
        final var result = SettableFuture.<Set<String>>create();

        // An unreachable node is assumed to hold none of the clients, so every id is returned.
        if (!clusterMessenger.isReachable(topic)) {
            return Futures.immediateFuture(clientIds);
        }

        Futures.addCallback(versionChecker.compareNodeVersion(topic, "4.2.1"),
                new FutureCallback<Integer>()
                {
                    @Override
                    public void onSuccess(@Nullable final Integer version)
                    {
                        // A node at 4.2.1 or later is asked which ids it holds, with a null answer
                        // read as none. An older or unknown node gives an empty set.
                        if (version != null && version >= 0) {
                            final var request =
                                    new CheckConnectedClientsAtNodeRequest(ImmutableSet.copyOf(clientIds));
                            final var sent =
                                    clusterMessenger.sendRequestAsync(request, topic, ClientIdSet.class);
                            final var future = sent.withCallback(new SuspectedExceptionCallback());
                            result.setFuture(Futures.transform(future,
                                    input -> input == null ? Set.of() : input.getClientIds(),
                                    MoreExecutors.directExecutor()));
                            return;
                        }
                        result.set(Collections.emptySet());
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable throwable)
                    {
                        result.setException(throwable);
                    }
                },
                MoreExecutors.directExecutor());
        return result;
    }

    @Override
    @NotNull
    public Set<String> intersect(@NotNull final Set<String> clientIds)
    {
        final var builder = ImmutableSet.<String>builder();
        for (final var clientId : clientIds) {
            // Keeps the ids that are not connected to this node.
            if (!clientConnections.isConnected(clientId)) {
                builder.add(clientId);
            }
        }
        return builder.build();
    }

    public enum DisconnectSource
    {
        /**
         * Numbers used to identify the source as an int; fromNumber maps them back.
         */
        EXTENSION(0),
        CONTROL_CENTER(1),
        REST_API(2);

        final int number;

        DisconnectSource(final int number)
        {
            this.number = number;
        }

        public int getNumber()
        {
            return number;
        }
        @NotNull
        public static DisconnectSource fromNumber(final int number)
        {
            for (DisconnectSource source : DisconnectSource.values()) {
                if (source.number == number) {
                    return source;
                }
            }
            // Numbers outside 0 to 2, such as 3, throw IllegalArgumentException.
            throw new IllegalArgumentException("No disconnect source found for number: " + number);
        }
    }

    @NotNull
    @Override
    protected String getPersistenceName()
    {
        return "client session";
    }

    /**
     * A connect waiting in pendingConnects, holding the arguments createGroupSession received.
     */
    static class PendingConnect
    {
        @NotNull
        final String clientId;
        final boolean cleanStart;
        @NotNull
        final String nodeId;
        private final long sessionExpiryInterval;
        @Nullable
        private final ConnectionData connectionData;
        @Nullable
        private final Long expiryOverride;
        /**
         * Completed by persistSession, by a failure along the drain path, or with FAILED when the
         * queue is full. Its completion starts the next queued connect.
         */
        @NotNull
        final SettableFuture<OperationResult> future;

        private PendingConnect(@NotNull final String clientId,
                               final boolean cleanStart,
                               @NotNull final String nodeId,
                               final long sessionExpiryInterval,
                               @Nullable final ConnectionData connectionData,
                               @Nullable final Long expiryOverride,
                               @NotNull final SettableFuture<OperationResult> future)
        {
            this.clientId = clientId;
            this.cleanStart = cleanStart;
            this.nodeId = nodeId;
            this.sessionExpiryInterval = sessionExpiryInterval;
            this.connectionData = connectionData;
            this.expiryOverride = expiryOverride;
            this.future = future;
        }
    }

    /**
     * A session together with the clock bumped for it. storeWithMeta and markActive use it to
     * carry both out of a keyed task.
     */
    static class SessionWithClock
    {
        @NotNull
        final ClientRef vectorClock;
        @NotNull
        final ClientSession session;

        private SessionWithClock(@NotNull final ClientRef vectorClock,
                                 @NotNull final ClientSession session)
        {
            this.vectorClock = vectorClock;
            this.session = session;
        }


    }

    /**
     * Used by forceReplicate to carry the session, its stored timestamp and the bumped clock out
     * of the keyed task.
     */
    private static class SessionRecord
    {
        @NotNull
        private final ClientRef vectorClock;
        @NotNull
        private final ClientSession session;
        private final long timestamp;

        private SessionRecord(@NotNull final ClientRef vectorClock,
                              @NotNull final ClientSession session,
                              final long timestamp)
        {
            this.vectorClock = vectorClock;
            this.session = session;
            this.timestamp = timestamp;
        }
    }
}
