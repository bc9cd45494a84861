/*
 * Declares the storage contract for client sessions, with calls keyed by client id and, in many
 * overloads, by a bucket index that partitions the store. Single-session reads are overloads that
 * add a bucket index and the boolean flags createIfMissing and copyClientSession. Writes pass a
 * sequence number, and one store form also passes a sessionEndedTimeOut flag. Bulk reads pick
 * sessions by StringMatcher within one bucket, wrap each in a MessageHolder, and can be read page
 * by page through getClientSessionsPage. The snapshot calls return the PersistenceSnapshot and
 * ClientSnapshot value classes declared beside this interface.
 */
package persistence;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.clientsession.ClientSessionSubscriptions;
import app.clientevents.ClientEventService2;
import clients.PersistedClient;
import chunk.ClientState2;
import filestore.ChangeQueue;

import java.util.Map;
import java.util.Set;

import matcher.MessageHolder;
import matcher.MessageStore;
import matcher.StringMatcher;
import bucket.BucketRegistry;
import session.ClientSession;

public interface ClientSessionPersistence extends MessageStore {

    int getSize();

    @Nullable ClientSession getClientSession(@NotNull String clientId);

    @Nullable ClientSession getClientSession(@NotNull String clientId, int bucketIndex);

    @Nullable ClientSession getClientSession(@NotNull String clientId, boolean createIfMissing);

    @Nullable ClientSession getClientSession(@NotNull String clientId, boolean createIfMissing, boolean copyClientSession);

    @Nullable ClientSession getClientSession(@NotNull String clientId, int bucketIndex, boolean createIfMissing);

    /**
     * The stored session; one that ended by timeout only with includeExpired, and its connect data
     * only with includeDetails.
     */
    @Nullable ClientSession getSession(@NotNull String clientId, boolean includeExpired, boolean includeDetails);

    /** The same lookup under the name the subscription store calls it by. */
    default @Nullable ClientSession findClientSession(final @NotNull String clientId, final boolean includeExpired,
                                                      final boolean includeDetails) {
        // Both flags pass through unchanged, so an override of getSession changes this method too
        // unless this one is overridden as well.
        return getSession(clientId, includeExpired, includeDetails);
    }

    @Nullable Long getClientSessionExpiry(@NotNull String clientId);

    @Nullable Long getClientSessionExpiry(@NotNull String clientId, int bucketIndex);

    void storeClientSession(@NotNull String clientId, @NotNull ClientSession clientSession, long sequence, int bucketIndex);

    /**
     * Overload adding the sessionEndedTimeOut flag to the four-argument store call.
     */
    void storeClientSession(@NotNull String clientId, @NotNull ClientSession clientSession, long sequence, int bucketIndex, boolean sessionEndedTimeOut);

    @NotNull ClientSession createClientSession(
            final @NotNull String clientId,
            final @NotNull String connectedNode,
            final long sessionExpiryInterval,
            boolean clean,
            final int bucketIndex,
            long sequence);

    @NotNull Map<String, MessageHolder<ClientSession>> getMatchingClientSessions(@NotNull StringMatcher filter, int bucketIndex);

    @NotNull Map<String, MessageHolder<ClientSession>> getMatchingClientSessions(@NotNull StringMatcher filter, int bucketIndex, @NotNull ChangeQueue changeQueue);

    /**
     * Widest of the three matching overloads; the shorter ones leave out the ChangeQueue and the
     * queueInProgress flag.
     */
    @NotNull Map<String, MessageHolder<ClientSession>> getMatchingClientSessions(@NotNull StringMatcher filter, int bucketIndex, @NotNull ChangeQueue changeQueue, boolean queueInProgress);

    @NotNull ImmutableSet<String> getMatchingClientIds(@NotNull StringMatcher filter, int bucketIndex);

    void deleteClientSession(@NotNull String clientId, int bucketIndex);

    @NotNull PersistenceSnapshot getSnapshot(@NotNull String topic, int bucketIndex);

    @NotNull ClientSnapshot getClientSnapshot(long beginTimestamp, @NotNull BucketRegistry fromRegistry, @NotNull BucketRegistry toRegistry, @NotNull String segment, int bucketIndex, @NotNull ClientEventService2 preparationQueue);

    @NotNull Set<String> getSubscribedClientIds(@NotNull BucketRegistry fromRegistry, @NotNull String segment, int bucketIndex);

    @NotNull Set<PersistedClient> getPersistedClients(int bucketIndex, boolean segmentsNotifying);

    @NotNull Long getSessionExpiry(@NotNull String clientId);

    void setClientSessionExpiry(@NotNull String clientId, long expiry, int bucketIndex);

    @NotNull Map<String, Boolean> getConnectionStates(@NotNull Set<String> clientIds);

    @NotNull Set<String> filterClientIds(@NotNull Set<String> clientIds, int bucketIndex);

    @NotNull Map<String, ClientSessionSubscriptions.SubscriptionInfo> getMatchingSubscriptions(@NotNull StringMatcher filter, int bucketIndex);

    @Nullable MessageHolder<ClientSession> getClientSessionHolder(@NotNull String clientId, int bucketIndex);

    @NotNull Set<String> getClientIds();

    /**
     * fromKey may be null by its annotation and batchSize is passed as the wanted size; the page
     * comes back in a ClientState2 around a map from client id to session.
     */
    @NotNull ClientState2<Map<String, ClientSession>> getClientSessionsPage(@NotNull StringMatcher filter, int bucketIndex, @Nullable String fromKey, int batchSize);
}
