/*
 * A JAX-RS request filter that rejects each request with a service-unavailable response while any
 * cluster node is joining or merging. Otherwise it lets the request through untouched.
 */
package app.rest.filters;

import cluster4.ClusterManager;
import cluster4.ClusterNodeState;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import responses.ResponseFactory;

import java.util.Collection;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

public class ClusterStateRequestFilter implements ContainerRequestFilter {

    private final @NotNull ClusterManager clusterManager;

    public ClusterStateRequestFilter(final @NotNull ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    @Override
    public void filter(final @NotNull ContainerRequestContext requestContext) {
        // An empty state map lets every request pass. The filter returns right after the first
        // joining or merging node so that abortWith is called only once per request.
        final Map<?, ClusterNodeState> nodeStates = clusterManager.getNodeStates();
        final Collection<ClusterNodeState> values = nodeStates.values();
        for (final ClusterNodeState state : values) {
            if (state == ClusterNodeState.JOINING || state == ClusterNodeState.MERGING) {
                requestContext.abortWith(ResponseFactory.serviceUnavailable());
                return;
            }
        }
    }
}
