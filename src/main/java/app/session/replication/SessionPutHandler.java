/*
 * Applies a V43 force-put of a client session received from another node. The request is converted
 * with toRequest and passed to the persistence service's applyChanges. Both the message path and
 * the keyed-request path lead to put, and the future applyChanges returns is what the caller
 * receives.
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
import replication.clientsession.ClientSessionForcePutRequestV43;

@LazySingleton
public class SessionPutHandler extends AbstractDataPresenter {

    private static final Logger LOG = LoggerFactory.getLogger(SessionPutHandler.class);

    private final @NotNull PersistenceService clientRegistry;

    @Inject
    public SessionPutHandler(final @ClusterQualifier @NotNull BucketRegistry bucketRegistry,
                             final @ClusterStoreQualifier @NotNull BucketRegistry storeBucketRegistry,
                             final @NotNull ClusterIdGenerator idGenerator,
                             final @NotNull ClusterContext context,
                             final @NotNull PersistenceService clientRegistry) {
        // Only the message serializer comes from the cluster context, and LOG is handed to the
        // base class as well.
        super(bucketRegistry, storeBucketRegistry, idGenerator, context.getSerializer().getMessageSerializer(), LOG);
        this.clientRegistry = clientRegistry;
    }

    @NotNull
    @Override
    public ListenableFuture<Void> handleMessage(final @NotNull ClusterMessage message, final @NotNull String sender) {
        // The cast assumes only ClientSessionForcePutRequestV43 is routed here. Any other message
        // type throws ClassCastException.
        return put((ClientSessionForcePutRequestV43) message, sender);
    }

    @Override
    protected @NotNull Class<Void> getResponseType() {
        // Void means callers learn only whether the change completed, with no payload.
        return Void.class;
    }

    @NotNull
    @Override
    public ListenableFuture<Void> handleKeyedRequest(@NotNull final KeyedRequest request, @NotNull final String sender) {
        // Same cast and target as the message path, so both routes behave identically.
        return put((ClientSessionForcePutRequestV43) request, sender);
    }

    public @NotNull ListenableFuture<Void> put(final @NotNull ClientSessionForcePutRequestV43 request,
                                               final @NotNull String sender) {
        return clientRegistry.applyChanges(ClientSessionForcePutRequestV43.toRequest(request));
    }
}
