/*
 * Declares the asynchronous persistence contract for client sessions, their subscriptions,
 * retained and queued messages, wills, counters and node membership. Most operations return a
 * Guava ListenableFuture, so callers chain work on completion instead of blocking. A few methods
 * (peekRetained, buildKey, groupBySubscription, the three chunked message getters, mapSnapshot and
 * intersect) answer synchronously with plain values. Parameters marked @Nullable may be passed as
 * null; all others must not be.
 */
package app.clientsession;

import session.request.OperationResult;
import session.request.ClientSessionForcePutRequest;
import session.request.ClientSessionReplicationRequest;
import session.request.SessionsExistRequest;

import cluster4.ResultHolder;
import cluster4.BucketedStore;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import clients.PersistedClient;
import clients.ClientInfo;

import connection.ConnectionData;

import disconnect.DisconnectReason;

import client.ClientRef;

import chunk.RequestContext;
import scan.ScanResult;

import session.ClientSession;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matcher.MessageHolder;
import matcher.StringMatcher;

public interface PersistenceService {

    /**
     * Resolves to a Boolean answer for the given client id rather than failing when the client is
     * absent.
     */
    @NotNull ListenableFuture<Boolean> containsClient(@NotNull String clientId);

    @NotNull ListenableFuture<Void> setSession(final @NotNull String clientId,
                                               final boolean cleanSession,
                                               final long ttlCurrent);

    /**
     * Unlike setSession, this resolves to an OperationResult that callers can inspect. Both
     * connectionData and lastPacketId may be null.
     */
    @NotNull ListenableFuture<OperationResult> createSession(final @NotNull String clientId,
                                                             final boolean cleanSession,
                                                             final long ttlPublish,
                                                             final @Nullable ConnectionData connectionData,
                                                             final @Nullable Long lastPacketId);

    @NotNull ListenableFuture<Void> clearAll();

    /**
     * Returns several independent futures instead of one, so a caller must await or combine every
     * element of the list to see the full set of PersistedClient values.
     */
    @NotNull List<ListenableFuture<Set<PersistedClient>>> getAllSubscriptions();

    @NotNull ListenableFuture<ClientSession> getRetained(@NotNull String topic);

    /**
     * Takes an extra boolean on top of getRetained's topic and still completes asynchronously.
     */
    @NotNull ListenableFuture<ClientSession> fetchRetained(@NotNull String topic, boolean firstNode);

    /**
     * Synchronous lookup that may return null, so every caller must handle an absent session.
     */
    @Nullable ClientSession peekRetained(@NotNull String topic, boolean all);

    /**
     * Takes the same arguments as createSession plus a non-null group name, and also resolves to
     * an OperationResult.
     */
    @NotNull ListenableFuture<OperationResult> createGroupSession(final @NotNull String clientId,
                                                                  final boolean cleanSession,
                                                                  final @NotNull String group,
                                                                  final long ttlPublish,
                                                                  final @Nullable ConnectionData connectionData,
                                                                  final @Nullable Long lastPacketId);

    @NotNull ListenableFuture<Void> setSharedSession(final @NotNull String clientId,
                                                     final @NotNull String group,
                                                     final boolean cleanSession,
                                                     final long expiry);

    @NotNull ListenableFuture<Void> storeMessage(final @NotNull String id,
                                              final @NotNull ClientSession subscription,
                                              final long expiry,
                                              final @NotNull ClientRef session);

    /**
     * The caller supplies the result holder, and the returned future resolves to a holder of the
     * same type.
     */
    @NotNull ListenableFuture<ResultHolder<ImmutableSet<ClientSessionReplicationRequest>>> removeSubscriptions(final @NotNull StringMatcher filter,
                                                                                                               final @NotNull ResultHolder<ImmutableSet<ClientSessionReplicationRequest>> listResultHolder);

    /**
     * The matcher passed here is named clientId even though it is a StringMatcher, not a single
     * id.
     */
    @NotNull ListenableFuture<Void> updateSubscriptionsMap(final @NotNull StringMatcher clientId,
                                                           final @NotNull BucketedStore<ImmutableMap<String,
                                                                   MessageHolder<ClientSession>>> requestBody);

    @NotNull ListenableFuture<Void> nodeLeft(final @NotNull String id);

    @NotNull ListenableFuture<Void> deleteAll();

    /**
     * Overload that takes only a matcher and resolves to Void, with no result holder to read
     * afterwards.
     */
    @NotNull ListenableFuture<Void> removeSubscriptions(final @NotNull StringMatcher matcher);

    @NotNull ListenableFuture<Void> purgeClients(final long timestamp,
                                                 final @NotNull List<String> filterPatterns,
                                                 final int maxRemove);

    /**
     * Has exactly the same parameter list as putSession below, so the compiler cannot catch a call
     * made to the wrong one of the two.
     */
    @NotNull ListenableFuture<Void> replicateSession(final @NotNull String clientId,
                                                     final @NotNull ClientSession session,
                                                     final long creationDate,
                                                     final @NotNull ClientRef vectorClock);

    @NotNull ListenableFuture<Void> putSession(final @NotNull String clientId,
                                               final @NotNull ClientSession session,
                                               final long creationDate,
                                               final @NotNull ClientRef vectorClock);

    /**
     * Builds the key synchronously from a topic string, with no future involved.
     */
    @NotNull String buildKey(@NotNull String topic);

    @NotNull ListenableFuture<Set<String>> getClientIds();

    @NotNull ListenableFuture<Set<String>> getSharedGroups();

    /**
     * Synchronous; groups the given filters into a map whose values are sets of strings.
     */
    @NotNull Map<String, Set<String>> groupBySubscription(@NotNull Set<String> filters);

    /**
     * DisconnectSource is a type nested in ClientSessionPersistence. The connection id may be
     * null.
     */
    @NotNull ListenableFuture<Boolean> upsertSession(final @NotNull String clientId,
                                                     final boolean cleanSession,
                                                     final @NotNull ClientSessionPersistence.DisconnectSource disconnectSource,
                                                     final @Nullable String connectionId);

    /**
     * Extends upsertSession's arguments with a nullable DisconnectReason and nullable details
     * text.
     */
    @NotNull ListenableFuture<Boolean> upsertSessionWithExpiry(final @NotNull String clientId,
                                                               final boolean cleanSession,
                                                               final @NotNull ClientSessionPersistence.DisconnectSource disconnectSource,
                                                               final @Nullable String connectionId,
                                                               final @Nullable DisconnectReason disconnectReason,
                                                               final @Nullable String details);

    /**
     * Synchronous, like the two getters below; each receives an int named maxChunkSize.
     */
    @NotNull Set<PersistedClient> getPublishedMessages(int maxChunkSize);

    @NotNull Set<ClientInfo> getOutgoingMessages(int maxChunkSize);

    @NotNull Set<ClientInfo> getQueuedMessages(int maxChunkSize);

    /**
     * Takes a node id and a long version and resolves to a Boolean, like markInactive below.
     */
    @NotNull
    ListenableFuture<Boolean> markActive(
            @NotNull String sourceNodeId,
            long version
    );

    @NotNull
    ListenableFuture<Boolean> markInactive(
            @NotNull String removedNodeId,
            long version
    );

    /**
     * getCounter and removeCounter below both address a counter by a prefix string.
     */
    @NotNull ListenableFuture<Long> getCounter(@NotNull String prefix);

    /**
     * Removes the client's session state on this node (on the responsible node also its subscriptions,
     * queue, shared subscriptions and pending will).
     */
    @NotNull ListenableFuture<Void> removeSessionLocally(@NotNull String clientId);

    @NotNull ListenableFuture<Void> removeCounter(
            @NotNull String prefix
    );

    /**
     * Resolves to a set of strings computed from the given client ids.
     */
    @NotNull ListenableFuture<Set<String>> filterExisting(@NotNull Set<String> clientIds);

    /**
     * Resolves to a map from string to Boolean, where mapSnapshot below answers synchronously from
     * a SessionsExistRequest instead of a set.
     */
    @NotNull ListenableFuture<Map<String, Boolean>> checkSubscriptions(@NotNull Set<String> clientIds);

    @NotNull Map<String, Boolean> mapSnapshot(@NotNull SessionsExistRequest request);

    /**
     * The parameter named nodeId is a DisconnectSource and connectionAttributes is a nullable
     * String. Use them by type, not by name.
     */
    @NotNull ListenableFuture<Boolean> updateFlags(
            @NotNull String selector,
            @NotNull ClientSessionPersistence.DisconnectSource nodeId,
            @Nullable String connectionAttributes,
            boolean connectedNode
    );

    /**
     * Resolves to a map whose values are PendingWillHandler.PendingWill entries.
     */
    @NotNull ListenableFuture<Map<String, PendingWillHandler.PendingWill>> getClientInfos();

    @NotNull ListenableFuture<Void> forceReplicate(
            @NotNull String clientId
    );

    @NotNull ListenableFuture<Void> storeWill(
            @NotNull String key,
            @NotNull ClientSession session,
            long version
    );

    /**
     * Sends the will of the client's stored session when the given node is this node, after the
     * will delay (willExpiry, as the session's {@link ClientSession#willExpiry()} gives it).
     */
    @NotNull ListenableFuture<Void> publishWillMessage(
            @NotNull String clientId,
            @NotNull String node,
            long willExpiry
    );

    /**
     * Applies a single ClientSessionForcePutRequest and resolves to Void.
     */
    @NotNull ListenableFuture<Void> applyChanges(
            @NotNull
            ClientSessionForcePutRequest clientSessionForcePutRequest
    );

    /**
     * Scans one page under the key prefix from the given cursor. The ScanResult wraps a map of
     * keys to sessions.
     */
    @NotNull
    ListenableFuture<ScanResult<Map<String, ClientSession>>> fetchPage(
            @NotNull String keyPrefix,
            @NotNull RequestContext outerCursor
    );

    /**
     * Takes only a starting cursor and no key prefix, and resolves to the same ScanResult shape as
     * fetchPage.
     */
    @NotNull
    ListenableFuture<ScanResult<Map<String, ClientSession>>> fetchAllPages(
            @NotNull RequestContext initialCursor
    );

    @NotNull ListenableFuture<Set<String>> diffSet(
            @NotNull String clientId,
            @NotNull Set<String> topics
    );

    @NotNull ListenableFuture<Void> removeShared(
            @NotNull String clientId
    );

    @NotNull ListenableFuture<Void> removeClients(
            @NotNull Set<String> topics
    );

    /** Removes the sessions of the given clients that this node is responsible for. */
    @NotNull ListenableFuture<Void> removeLocalClients(@NotNull Set<String> clientIds);

    /**
     * Synchronous; answers with a set computed from the given topics, without a future.
     */
    @NotNull Set<String> intersect(
            @NotNull Set<String> topics
    );

    /**
     * The existing ClientRef may be null. The boolean chooses whether a prefix applies and the
     * long is passed as stored.
     */
    @NotNull ListenableFuture<Void> storeWithMeta(
            @NotNull String clientId,
            @NotNull String suffix,
            boolean withPrefix,
            long stored,
            @Nullable ClientRef existing
    );
}
