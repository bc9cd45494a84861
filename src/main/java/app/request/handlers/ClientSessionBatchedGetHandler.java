/*
 * Splits a batch of client ids by whether the cluster bucket registry locates each id on this
 * node's cluster id. It answers with the sessions found locally plus the ids that belong
 * elsewhere. Local ids are read with peekRetained without details, and ids with no stored session
 * are left out of the map. The reply is a ClientSessionMapBatch built from an immutable map and an
 * immutable list, and any exception turns into FAILED.
 */
package app.request.handlers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import handler.RequestHandler;
import bucket.BucketRegistry;
import app.clientsession.PersistenceService;
import qualifiers.ClusterQualifier;
import session.ClientSession;
import session.request.ClientSessionBatchedRequest;
import session.request.ClientSessionMapBatch;
import responses.ResponseCallback;
import responses.ResponseStatus;
import app.cluster4.ClusterIdGenerator;

public class ClientSessionBatchedGetHandler implements RequestHandler<ClientSessionBatchedRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClientSessionBatchedGetHandler.class);

    @NotNull
    private final PersistenceService clientService;

    @NotNull
    private final BucketRegistry clientSessionLocator;

    @NotNull
    private final ClusterIdGenerator nodeIdentity;

    @Inject
    public ClientSessionBatchedGetHandler(@NotNull final PersistenceService clientService,
                                          @ClusterQualifier @NotNull final BucketRegistry clientSessionLocator,
                                          @NotNull final ClusterIdGenerator nodeIdentity) {
        this.clientService = clientService;
        this.clientSessionLocator = clientSessionLocator;
        this.nodeIdentity = nodeIdentity;
    }

    @Override
    public void handle(@NotNull final ClientSessionBatchedRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String senderId) {
        try {
            // partitioningBy always produces both the true and the false key, so the two get calls
            // below never return null, even when every id falls on one side. Example: for ids [a,
            // b], with a located here and b elsewhere, the result is {true=[a], false=[b]}.
            final Map<Boolean, List<String>> partitioned = request.getClientIds().stream()
                    .collect(Collectors.partitioningBy(
                            clientId -> clientSessionLocator.locate(clientId).equals(nodeIdentity.getClusterId())));
            // build() throws if the same client id appears twice with a stored session; the catch
            // below turns that into FAILED.
            final ImmutableMap.Builder<String, ClientSession> sessions = new ImmutableMap.Builder<>();
            for (final String knownClientId : partitioned.get(true)) {
                // false requests the session without extra details.
                final ClientSession session = clientService.peekRetained(knownClientId, false);
                if(null != session) {
                    sessions.put(knownClientId, session);
                }
            }
            // Ids located elsewhere are returned whether or not they have a session; only local
            // ids are looked up.
            callback.reply(new ClientSessionMapBatch(sessions.build(),
                    ImmutableList.copyOf(partitioned.get(false))));
        } catch (Exception e) {
            logger.error("Exception in client session batched request.", e);
            callback.reply(ResponseStatus.FAILED);
        }
    }
}
