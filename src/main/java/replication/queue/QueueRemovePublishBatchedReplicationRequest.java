/*
 * Replicates a batched removal for one client's queue. It lists topics and shared topics as two
 * separate optional HashSets, alongside a shared flag and a ClientRef for the queue.
 */
package replication.queue;

import client.ClientRef;
import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.HashSet;

public class QueueRemovePublishBatchedReplicationRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    private final boolean shared;
    /**
     * Either set may be null, so readers must check for null before iterating, and a null set is a
     * different case from an empty one.
     */
    @Nullable
    private final HashSet<String> topics;
    @Nullable
    private final HashSet<String> sharedTopics;
    @NotNull
    private final ClientRef queue;

    public QueueRemovePublishBatchedReplicationRequest(
            @NotNull final String clientId,
            final boolean shared,
            @Nullable final HashSet<@NotNull String> topics,
            @Nullable final HashSet<@NotNull String> sharedTopics,
            @NotNull final ClientRef queue) {
        this.clientId = clientId;
        this.shared = shared;
        this.topics = topics;
        this.sharedTopics = sharedTopics;
        this.queue = queue;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    public boolean isShared() {
        return shared;
    }

    @Nullable
    public HashSet<@NotNull String> getTopics() {
        return topics;
    }

    @Nullable
    public HashSet<@NotNull String> getSharedTopics() {
        return sharedTopics;
    }

    @NotNull
    public ClientRef getQueue() {
        return queue;
    }

    @NotNull
    @Override
    public String getRequestName() {
        return clientId;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueRemovePublishBatchedReplicationRequest";
    }
}
