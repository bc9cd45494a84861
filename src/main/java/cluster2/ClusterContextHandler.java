/*
 * Answers a peer's cluster context request in two steps. First it records the node versions and
 * last-seen times the request carries into ClusterStore, then it replies with four settings of
 * this node. The answer goes back only through the response callback.
 */
package cluster2;

import app.cluster4.ClusterContext;

import cluster3.ClusterContextRequest;

import cluster4.ClusterStore;

import com.google.common.collect.ImmutableMap;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import config2.ConfigReader;

import handler.RequestHandler;

import javax.inject.Inject;

import responses.ResponseCallback;

import storage.DataDirectory;

/**
 * Handles {@link ClusterContextRequest}s: takes over the node versions and last-seen times the
 * sender knows, and answers with this node's context, which the sender checks against its own
 * settings (see NodeStateTransitionHandler.passesSanityCheck) and reads this node's version from.
 */
@LazySingleton
public class ClusterContextHandler implements RequestHandler<ClusterContextRequest> {

    private final @NotNull ClusterContext clusterContext;
    private final @NotNull ClusterStore clusterStore;
    private final @NotNull ConfigReader configReader;
    private final @NotNull DataDirectory dataDirectory;

    @Inject
    ClusterContextHandler(final @NotNull ClusterContext clusterContext,
                          final @NotNull ClusterStore clusterStore,
                          final @NotNull ConfigReader configReader,
                          final @NotNull DataDirectory dataDirectory) {
        this.clusterContext = clusterContext;
        this.clusterStore = clusterStore;
        this.configReader = configReader;
        this.dataDirectory = dataDirectory;
    }

    @Override
    public void handle(final @NotNull ClusterContextRequest request, final @NotNull ResponseCallback response, final @NotNull String sender) {
        // Both maps are optional; when one is present, each of its key and value pairs is passed
        // straight to the store.
        if (request.getProperties() != null) {
            request.getProperties().forEach(clusterStore::setVersion);
        }
        if (request.getTimestamps() != null) {
            request.getTimestamps().forEach(clusterStore::setLastSeen);
        }
        // ImmutableMap.of rejects null keys and values, so all four entries must be non-null for a
        // reply to go out; the distribution level is sent as an int.
        response.reply(ImmutableMap.of(
                "transport.type", clusterContext.getTransportConfig().getType(),
                "discovery.type", clusterContext.getDiscoveryConfig().getType(),
                "topic-tree.topic-level-distribution", configReader.getInt("topic-tree.distribution-level"),
                "hivemq.version", dataDirectory.getHiveMqVersion()));
    }
}
