/*
 * Sends a session detail request to the cluster node that the bucket registry names as responsible
 * for the client id. It converts the reply through ClientDetailSessionCallback and passes it,
 * together with the caller's future, to ClientDetailLookupCallback. The method returns at once
 * with a future that this class never completes itself.
 */
package clients;

import app.clientdetail2.ClientDetailLookupCallback;
import app.cluster.ClientDetailSessionCallback;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import bucket.BucketRegistry;
import cluster5.ClusterMessenger;
import qualifiers.ClusterQualifier;

import controlcenter.ControlCenterExecutor;

import session.request.ClientSessionGetDetailRequest;

import javax.inject.Inject;

/**
 * Gathers the details of one client for its detail view: first the client's session from the node
 * responsible for the client id, then, when the client has a session there, the connection details
 * from the node it is connected to (ClientDetailLookupCallback, ClientDetailServiceImpl.lookup).
 */
public class ClientDataService {

    private final @NotNull ClusterMessenger clusterMessenger;
    private final @NotNull ClientDetailServiceImpl detailService;
    /**
     * Runs both the conversion of the cluster reply and the lookup callback.
     */
    private final @NotNull ListeningExecutorService executor;
    private final @NotNull BucketRegistry bucketRegistry;

    @Inject
    ClientDataService(final @NotNull ClusterMessenger clusterMessenger,
                      final @NotNull ClientDetailServiceImpl detailService,
                      final @ControlCenterExecutor @NotNull ListeningExecutorService executor,
                      final @ClusterQualifier @NotNull BucketRegistry bucketRegistry) {
        this.clusterMessenger = clusterMessenger;
        this.detailService = detailService;
        this.executor = executor;
        this.bucketRegistry = bucketRegistry;
    }

    public @NotNull ListenableFuture<ClientDetails> getClientDetails(final @NotNull String clientId) {
        final SettableFuture<ClientDetails> future = SettableFuture.create();
        // The address is resolved on each call from the current responsible node, so a change of
        // bucket ownership between calls sends the request to the new owner.
        final ListenableFuture<ConnectionResult> session = clusterMessenger
                .sendRequestToAddress(new ClientSessionGetDetailRequest(clientId), clusterMessenger.lookupAddress(bucketRegistry.getResponsibleNode(clientId)),
                        ConnectionResult.class, executor)
                .submit(new ClientDetailSessionCallback());
        // The returned future is only handed to ClientDetailLookupCallback here, and nothing else
        // in this method sets it. Both its value and any failure come from that callback.
        Futures.addCallback(session, new ClientDetailLookupCallback(future, clientId, detailService), executor);
        return future;
    }
}
