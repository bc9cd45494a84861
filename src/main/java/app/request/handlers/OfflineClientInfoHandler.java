/*
 * Answers another node's request for information about offline clients, keeping only the clients
 * whose bucket belongs to this node. It first asks the cluster store to compare the sender's
 * version with 4.4.0 asynchronously, and builds the whole answer in that future's callback.
 * Senders at or above that version get a PersistedClients set built from getPublishedMessages.
 * Older senders get a ClientInfoCollection built from getOutgoingMessages. A failed comparison and
 * any exception while building both end in a FAILED reply.
 */
package app.request.handlers;

import bucket.BucketRegistry;
import app.clientsession.PersistenceService;
import app.cluster4.ClusterIdGenerator;
import cluster4.ClusterStore;
import qualifiers.ClusterQualifier;
import handler.RequestHandler;
import app.runtime.ThrowableHelper;

import clients.ClientInfo;
import clients.ClientInfoCollection;
import clients.PersistedClient;
import clients.PersistedClients;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;
import responses.ResponseStatus;
import session.request.OfflineClientInformationRequest;

public class OfflineClientInfoHandler implements RequestHandler<OfflineClientInformationRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(OfflineClientInfoHandler.class);

    private final @NotNull PersistenceService clientConnectionRegistry;
    private final @NotNull ClusterStore clientIdSupplier;
    /**
     * Maps a client id to a bucket. The result is compared with nodeIdProvider's cluster id to
     * decide whether a client belongs to this node.
     */
    private final @NotNull BucketRegistry idMapper;
    private final @NotNull ClusterIdGenerator nodeIdProvider;

    @Inject
    public OfflineClientInfoHandler(final @NotNull PersistenceService clientConnectionRegistry,
                                    final @NotNull ClusterStore clientIdSupplier,
                                    final @ClusterQualifier @NotNull BucketRegistry idMapper,
                                    final @NotNull ClusterIdGenerator nodeIdProvider) {
        this.clientConnectionRegistry = clientConnectionRegistry;
        this.clientIdSupplier = clientIdSupplier;
        this.idMapper = idMapper;
        this.nodeIdProvider = nodeIdProvider;
    }

    @Override
    public void handle(final @NotNull OfflineClientInformationRequest request,
                       final @NotNull ResponseCallback callback,
                       final @NotNull String sender) {
        // With directExecutor, the callback runs on the thread that completes the comparison
        // future, or immediately on this thread if that future is already done.
        Futures.addCallback(clientIdSupplier.compareVersionsAsync(sender, "4.4.0"), new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable Integer result) {
                try {
                    // A null comparison result becomes an exception here, which the catch below
                    // answers with FAILED.
                    Preconditions.checkNotNull(result, "Compare result must never be null");
                    // sender runs version 4.4.0 or newer
                    if (result >= 0) {
                        // ImmutableSet drops duplicates, so an entry returned twice appears once
                        // in the reply.
                        final ImmutableSet.Builder<PersistedClient> persistedClients = ImmutableSet.builder();
                        for (final PersistedClient persistedClient : clientConnectionRegistry.getPublishedMessages(request.getInfoType())) {
                            // A client is kept only when idMapper puts its id in a bucket equal to
                            // this node's cluster id. A client mapped to any other id is left out,
                            // so each node reports only its own share.
                            if (idMapper.getBucket(persistedClient.getClientId()).equals(nodeIdProvider.getClusterId())) {
                                persistedClients.add(persistedClient);
                            }
                        }
                        callback.reply(new PersistedClients(persistedClients.build()));
                    } else {
                        final ImmutableSet.Builder<ClientInfo> clientInfos = ImmutableSet.builder();
                        // Same bucket filter as above, applied to the older ClientInfo shape.
                        for (final ClientInfo clientInfo : clientConnectionRegistry.getOutgoingMessages(request.getInfoType())) {
                            if (idMapper.getBucket(clientInfo.getClientId()).equals(nodeIdProvider.getClusterId())) {
                                clientInfos.add(clientInfo);
                            }
                        }
                        callback.reply(new ClientInfoCollection(clientInfos.build()));
                    }
                } catch (Exception e) {
                    LOG.error("Exception in offline client information request.", e);
                    callback.reply(ResponseStatus.FAILED);
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                // A failed version comparison still gets a reply, FAILED, before the error is
                // logged.
                callback.reply(ResponseStatus.FAILED);
                ThrowableHelper.logError("Exception in offline client information request.", t);
            }
        }, MoreExecutors.directExecutor());


    }
}
