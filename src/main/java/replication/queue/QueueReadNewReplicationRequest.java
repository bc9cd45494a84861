/*
 * Replicates a read of new messages from a client's queue. It carries the packet ids read, their
 * topics, the topic filters, a ClientRef for the queue, a shared flag and an optional shared
 * group. The packet-id array and both lists are Guava immutable types, so their contents cannot
 * change once the request is built.
 */
package replication.queue;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import client.ClientRef;
import request.KeyedRequest;

public class QueueReadNewReplicationRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    private final boolean shared;
    /**
     * The constructor does not tie the length of packetIds to topics or topicFilters. Any pairing
     * by index is left to the code that builds and reads the request.
     */
    @NotNull
    private final ImmutableIntArray packetIds;
    @NotNull
    private final ImmutableList<String> topics;
    @NotNull
    private final ImmutableList<String> topicFilters;
    @NotNull
    private final ClientRef queue;
    /**
     * This field is nullable and stored independently of the shared flag. The constructor does not
     * require it to be set when shared is true.
     */
    @Nullable
    private final String sharedGroup;

    /**
     * topics and topicFilters are both ImmutableList<String> in adjacent positions, so swapping
     * them compiles without error.
     */
    public QueueReadNewReplicationRequest(
            @NotNull final String clientId,
            final boolean shared,
            @NotNull final ImmutableIntArray packetIds,
            @NotNull final ImmutableList<String> topics,
            @NotNull final ImmutableList<String> topicFilters,
            @NotNull final ClientRef queue,
            @Nullable final String sharedGroup) {
        this.clientId = clientId;
        this.shared = shared;
        this.packetIds = packetIds;
        this.topics = topics;
        this.topicFilters = topicFilters;
        this.queue = queue;
        this.sharedGroup = sharedGroup;
    }

    public boolean isShared() {
        return shared;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    @NotNull
    public ImmutableIntArray getPacketIds() {
        return packetIds;
    }

    @NotNull
    public ImmutableList<String> getTopics() {
        return topics;
    }

    @NotNull
    public ImmutableList<String> getTopicFilters() {
        return topicFilters;
    }

    @NotNull
    public ClientRef getQueue() {
        return queue;
    }

    @Nullable
    public String getSharedGroup() {
        return sharedGroup;
    }

    @NotNull
    @Override
    public String getRequestName() {
        return clientId;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueReadNewReplicationRequest";
    }
}
