package cluster4;

import bucket.BucketRegistry;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import matcher.TopicTree;

/**
 * Picks the entries whose key (client id or topic) the given node owns or backs up on the ring, for
 * the hand-over of a node's data (BulkPersistenceLoader); they all go to that node.
 */
public class NodeKeyFilter implements TopicTree {

    private final @NotNull String nodeId;
    private final @NotNull BucketRegistry ring;
    private final int replicaCount;

    public NodeKeyFilter(final @NotNull String nodeId, final @NotNull BucketRegistry ring, final int replicaCount) {
        this.nodeId = nodeId;
        this.ring = ring;
        this.replicaCount = replicaCount;
    }

    @Override
    public @NotNull Iterable<String> matchClientIds(final @NotNull String clientId) {
        return ring.nodesFor(clientId, replicaCount, false).contains(nodeId) ? ImmutableList.of(nodeId) : ImmutableList.of();
    }

    @Override
    public @NotNull String @NotNull [] split(final @NotNull String topic) {
        return ring.nodesFor(topic, replicaCount, false).contains(nodeId) ? new String[]{nodeId} : new String[0];
    }
}
