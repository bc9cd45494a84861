package sessionstore;

import app.clientsession.PendingWillHandler;
import bucket.BucketRegistry;
import clients.PersistedClient;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import filestore.ChangeQueue;
import matcher.AbstractClusterStore;
import matcher.MessageHolder;
import matcher.StringMatcher;
import persistence.ClientSessionPersistence;
import session.ClientSession;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * This node's client sessions, split into buckets, under the names the cluster-wide client session
 * persistence uses; most of them are the local store's own operations. A session's clean start flag
 * tells whether the client is connected. The methods that take a bucket index run on that bucket's
 * lane of the bucket executor; the others read across all buckets.
 */
public interface LocalClientSessionStore extends AbstractClusterStore.BucketClearable, ClientSessionPersistence {

    default @Nullable ClientSession get(final @NotNull String clientId, final int bucket) {
        return getClientSession(clientId, bucket);
    }

    /** The stored session with the time it was written, or null. */
    default @Nullable MessageHolder<ClientSession> getWithTimestamp(final @NotNull String clientId, final int bucket) {
        return getClientSessionHolder(clientId, bucket);
    }

    /** The time the stored session was written, or null without one. */
    default @Nullable Long getTimestamp(final @NotNull String clientId, final int bucket) {
        final MessageHolder<ClientSession> holder = getClientSessionHolder(clientId, bucket);
        return holder != null ? holder.getTimestamp() : null;
    }

    /** The stored session; one that ended by timeout only with includeExpired. */
    @Nullable ClientSession lookup(@NotNull String clientId, int bucket, boolean includeExpired);

    /** Reads without the bucket's lane; the connect data only with includeDetails. */
    default @Nullable ClientSession peek(final @NotNull String clientId, final boolean includeExpired,
                                         final boolean includeDetails) {
        return getSession(clientId, includeExpired, includeDetails);
    }

    default @Nullable ClientSession getSession(final @NotNull String clientId, final boolean includeExpired) {
        return getSession(clientId, includeExpired, true);
    }

    /** Stores the session as written at the given time (ms), from which its expiry runs. */
    void put(@NotNull String clientId, @NotNull ClientSession session, long timestamp, int bucket);

    default void remove(final @NotNull String clientId, final int bucket) {
        deleteClientSession(clientId, bucket);
    }

    /** Sets the session's expiry interval (TTL, seconds), its expiry counting from now. */
    default void setTtl(final @NotNull String clientId, final long ttl, final int bucket) {
        setClientSessionExpiry(clientId, ttl, bucket);
    }

    /**
     * The client disconnected from the node at disconnectTime: a session connected to that node is
     * set disconnected with the given session expiry (seconds; Long.MAX_VALUE keeps the stored one),
     * its expiry running from then. A session connected to another node stays as it is. Returns the
     * stored session, or null without one.
     */
    @Nullable ClientSession disconnect(@NotNull String clientId, @NotNull String node, long disconnectTime,
                                       boolean forceDisconnect, int bucket, long sessionExpiryInterval);

    /**
     * The node left: the sessions connected to it that end with the connection (session expiry 0)
     * are removed, the others are set disconnected.
     */
    @NotNull SessionSnapshot removeSessionsOfNode(@NotNull String nodeId, int bucket);

    default @NotNull Collection<String> filterExisting(final @NotNull Set<String> clientIds, final int bucket) {
        return filterClientIds(clientIds, bucket);
    }

    default @NotNull Map<String, Boolean> exist(final @NotNull Set<String> clientIds) {
        return getConnectionStates(clientIds);
    }

    /**
     * The matching sessions of the bucket after the cursor's last key, one page of the cursor's
     * size; the cursor's last key and state are moved on. Sessions that ended by timeout only with
     * includeExpired.
     */
    @NotNull Map<String, MessageHolder<ClientSession>> getAllEntries(@NotNull StringMatcher filter, int bucket,
                                                                   @NotNull ChangeQueue cursor, boolean includeExpired);

    /** As getAllEntries, with the sessions that ended by timeout. */
    default @NotNull Map<String, MessageHolder<ClientSession>> getEntries(final @NotNull StringMatcher filter,
                                                                        final int bucket,
                                                                        final @NotNull ChangeQueue cursor) {
        return getAllEntries(filter, bucket, cursor, true);
    }

    default @NotNull Map<String, MessageHolder<ClientSession>> getAllSessions(final @NotNull StringMatcher filter,
                                                                            final int bucket) {
        return getMatchingClientSessions(filter, bucket);
    }

    /**
     * The ids in the bucket that the node is responsible for in the registry, without the sessions
     * that have ended (disconnected and expired).
     */
    @NotNull Set<String> getLocalClientIds(@NotNull BucketRegistry registry, @NotNull String node, int bucket);

    default @NotNull Set<String> getAllClientIds() {
        return getClientIds();
    }

    /** Removes the matching sessions of the bucket, returning their ids. */
    default @NotNull Collection<String> cleanUp(final @NotNull StringMatcher filter, final int bucket) {
        final Set<String> clientIds = getMatchingClientIds(filter, bucket);
        for (final String clientId : clientIds) {
            deleteClientSession(clientId, bucket);
        }
        return clientIds;
    }

    default @NotNull Set<PersistedClient> getClientInformation(final int bucket, final boolean persistentOnly) {
        return getPersistedClients(bucket, persistentOnly);
    }

    /**
     * The wills waiting on this node of the matching clients that have a session in the bucket, as
     * the pending will handler set by setPendingWillHandler lists them (none before it is set).
     */
    @NotNull Map<String, PendingWillHandler.PendingWill> getPendingWills(@NotNull StringMatcher filter, int bucket);

    /** The handler that keeps this node's waiting wills; it registers itself when it is created. */
    void setPendingWillHandler(@NotNull PendingWillHandler pendingWillHandler);

    /**
     * Up to limit sessions of the bucket that match the filter, after the cursor key, without the
     * sessions that have ended (disconnected and expired).
     */
    @NotNull Map<String, ClientSession> getPage(@NotNull StringMatcher filter, int bucket, @Nullable String cursor, int limit);
}
