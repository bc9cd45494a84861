/*
 * Handles the V44 counterpart of the V43 force-put handler. Both overridden entry points cast
 * their input and call remove, and getResponseType declares Void, so callers learn only whether
 * the change completed.
 */
package app.session.replication;

import bucket.BucketRegistry;
import app.clientsession.PersistenceService;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import handler.AbstractDataPresenter;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.KeyedRequest;
import request.ClusterMessage;
import replication.clientsession.ClientSessionForcePutRequestV44;

/**
 * Stores the client session of a ClientSessionForcePutRequestV44 as sent (a force-put), which can
 * arrive through either the message path or the keyed-request path.
 */
@LazySingleton
public class SessionRemoveHandler extends AbstractDataPresenter  {

    /**
     * LOG is also handed to the base class in the constructor.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SessionRemoveHandler.class);

    private final @NotNull PersistenceService clientRegistry;

    @Inject
    public SessionRemoveHandler(final @ClusterQualifier @NotNull BucketRegistry bucketRegistry,
                                final @ClusterStoreQualifier @NotNull BucketRegistry storeBucketRegistry,
                                final @NotNull ClusterIdGenerator idGenerator,
                                final ClusterContext context,
                                final @NotNull PersistenceService clientRegistry) {
        // Only the message serializer is taken from the cluster context, and the rest goes
        // unchanged to AbstractDataPresenter.
        super(bucketRegistry, storeBucketRegistry, idGenerator, context.getSerializer().getMessageSerializer(), LOG);
        this.clientRegistry = clientRegistry;
    }

    @NotNull
    @Override
    public ListenableFuture<Void> handleMessage(final @NotNull ClusterMessage message, final @NotNull String sender) {
        // The cast assumes only ClientSessionForcePutRequestV44 arrives here. Any other message
        // type throws ClassCastException.
        return remove((ClientSessionForcePutRequestV44) message, sender);
    }

    @Override
    protected @NotNull Class<Void> getResponseType() {
        // Void means there is no payload in the answer.
        return Void.class;
    }

    @NotNull
    @Override
    public ListenableFuture<Void> handleKeyedRequest(@NotNull final KeyedRequest request, @NotNull final String sender) {
        // The keyed-request path uses the same cast and ends in the same call as the message path.
        return remove((ClientSessionForcePutRequestV44) request, sender);
    }

    public @NotNull ListenableFuture<Void> remove(final @NotNull ClientSessionForcePutRequestV44 request,
                                                  final @NotNull String sender) {
        // The converted request goes to applyChanges, and that future is returned as is, so it
        // completes or fails with the force-put.
        return clientRegistry.applyChanges(ClientSessionForcePutRequestV44.toRequest(request));
    }
}
