package sessionstore;

import app.clientsession.PendingWillHandler;
import bucket.BucketRegistry;
import clients.PersistedClient;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import matcher.AbstractClusterStore;
import matcher.MessageHolder;
import matcher.StringMatcher;
import session.ClientSession;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * This node's client sessions, split into buckets. The methods that take a bucket index run on that
 * bucket's lane of the bucket executor; the others read across all buckets.
 */
public interface LocalClientSessionStore extends AbstractClusterStore.BucketClearable {

    @Nullable ClientSession get(@NotNull String clientId, int bucket);

    /** The stored session with the time it was written, or null. */
    @Nullable MessageHolder<ClientSession> getWithTimestamp(@NotNull String clientId, int bucket);

    /** The time the stored session was written, or null without one. */
    @Nullable Long getTimestamp(@NotNull String clientId, int bucket);

    /** The stored session; an expired one only with includeExpired. */
    @Nullable ClientSession lookup(@NotNull String clientId, int bucket, boolean includeExpired);

    /** Reads without the bucket's lane. */
    @Nullable ClientSession peek(@NotNull String clientId, boolean includeExpired, boolean cleanStartOnly);

    @Nullable ClientSession getSession(@NotNull String clientId, boolean includeExpired);

    void put(@NotNull String clientId, @NotNull ClientSession session, long timestamp, int bucket);

    void remove(@NotNull String clientId, int bucket);

    /** Sets the session's timestamp, from which its expiry runs. */
    void setTtl(@NotNull String clientId, long timestamp, int bucket);

    /**
     * Marks the session disconnected (from the given node, at the given time) and returns it, or null
     * without a stored session.
     */
    @Nullable ClientSession disconnect(@NotNull String clientId, @NotNull String node, long disconnectTime,
                                       boolean forceDisconnect, int bucket, long timestamp);

    /** Removes the sessions that end with the node and disconnects those connected to it. */
    @NotNull SessionSnapshot removeSessionsOfNode(@NotNull String nodeId, int bucket);

    @NotNull Collection<String> filterExisting(@NotNull Set<String> clientIds, int bucket);

    @NotNull Map<String, Boolean> exist(@NotNull Set<String> clientIds);

    @NotNull Map<String, MessageHolder<ClientSession>> getAllEntries(@NotNull StringMatcher filter, int bucket,
                                                                   @NotNull Collection<String> exclude, boolean includeExpired);

    @NotNull Map<String, MessageHolder<ClientSession>> getEntries(@NotNull StringMatcher filter, int bucket,
                                                                @Nullable String fromKey);

    @NotNull Map<String, MessageHolder<ClientSession>> getAllSessions(@NotNull StringMatcher filter, int bucket);

    /** The ids in the bucket that the node is responsible for in the registry. */
    @NotNull Set<String> getLocalClientIds(@NotNull BucketRegistry registry, @NotNull String node, int bucket);

    @NotNull Set<String> getAllClientIds();

    /** Removes the matching sessions of the bucket, returning their ids. */
    @NotNull Collection<String> cleanUp(@NotNull StringMatcher filter, int bucket);

    @NotNull Set<PersistedClient> getClientInformation(int bucket, boolean persistentOnly);

    @NotNull Map<String, PendingWillHandler.PendingWill> getPendingWills(@NotNull StringMatcher filter, int bucket);

    /** Up to limit sessions of the bucket that match the filter, after the cursor key. */
    @NotNull Map<String, ClientSession> getPage(@NotNull StringMatcher filter, int bucket, @Nullable String cursor, int limit);
}
