package cluster.sessions;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import matcher.TopicTree;

import java.util.Set;

/**
 * Sends the state of the given clients, and nothing else, to one node: a client id in the set
 * maps to that node, any other id to none, and every topic goes to that node.
 */
public class NodeClientFilter implements TopicTree {

    private final @NotNull String nodeId;
    private final @NotNull Set<String> clientIds;

    public NodeClientFilter(final @NotNull String nodeId, final @NotNull Set<String> clientIds) {
        this.nodeId = nodeId;
        this.clientIds = clientIds;
    }

    @Override
    public @NotNull Iterable<String> matchClientIds(final @NotNull String clientId) {
        return clientIds.contains(clientId) ? ImmutableList.of(nodeId) : ImmutableList.of();
    }

    @Override
    public @NotNull String @NotNull [] split(final @NotNull String topic) {
        return new String[]{nodeId};
    }
}
