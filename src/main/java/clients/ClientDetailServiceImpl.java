package clients;

import app.cluster.ClientDetailConnectionCallback;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import cluster5.ClusterMessenger;

import controlcenter.ControlCenterExecutor;

import session.request.ClientConnectionGetRequest;

import javax.inject.Inject;

/**
 * The node's client detail service: it answers the cluster's client detail requests from this
 * node's data (the client's stored session, the client's live connection) and looks up the
 * connection details of a client on the node the client is connected to.
 */
public class ClientDetailServiceImpl implements ClientDetailService {

    private final @NotNull ClusterMessenger clusterMessenger;
    private final @NotNull LocalClientDetails localClientDetails;
    private final @NotNull ListeningExecutorService executor;

    @Inject
    ClientDetailServiceImpl(final @NotNull ClusterMessenger clusterMessenger,
                            final @NotNull LocalClientDetails localClientDetails,
                            final @ControlCenterExecutor @NotNull ListeningExecutorService executor) {
        this.clusterMessenger = clusterMessenger;
        this.localClientDetails = localClientDetails;
        this.executor = executor;
    }

    /**
     * @return the connection details of the client from the node with the given id.
     */
    @Override
    public @NotNull ListenableFuture<ClientDetailResult> lookup(final @NotNull String clientId, final @NotNull String nodeId) {
        return clusterMessenger
                .sendRequestAsyncWithExecutor(new ClientConnectionGetRequest(clientId), nodeId, ClientDetailResult.class, executor)
                .submit(new ClientDetailConnectionCallback());
    }

    /**
     * @return the client's session as this node stores it.
     */
    @Override
    public @NotNull ConnectionResult getClientDetails(final @NotNull String clientId) {
        return localClientDetails.getSession(clientId);
    }

    /**
     * @return the details of the client's connection to this node.
     */
    @Override
    public @NotNull ClientDetailResult getConnectionDetails(final @NotNull String clientId) {
        return localClientDetails.getConnection(clientId);
    }
}
