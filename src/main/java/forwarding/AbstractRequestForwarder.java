/*
 * Dispatches a cluster message from a sender node to one of two abstract hooks: keyed requests go
 * to forwardRequest and all others to forwardMessage. The future the hook returns is passed to
 * respond together with the callback and the request type. A subclass makes keyed requests
 * owner-only by overriding ownerOnly, and checkResponsible is then consulted first with the class
 * from responseClass. By default no check is made.
 */
package forwarding;

import app.cluster4.ClusterIdGenerator;

import bucket.BucketRegistry;

import codec.ByteSerializer;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import handler.RequestHandler;

import org.slf4j.Logger;

import request.ClusterMessage;
import request.KeyedRequest;

import responses.ResponseCallback;

import java.util.concurrent.Executor;

/**
 * Base of the handlers that apply a change a node forwarded to this one (the sender chose this
 * node, so no ownership check is made) and acknowledge it.
 */
public abstract class AbstractRequestForwarder extends app.handler.AbstractRequestHandler implements RequestHandler<ClusterMessage> {

    protected AbstractRequestForwarder(final @NotNull BucketRegistry clusterBuckets,
                                       final @NotNull BucketRegistry storeBuckets,
                                       final @NotNull ClusterIdGenerator idGenerator,
                                       final @NotNull ByteSerializer serializer,
                                       final @NotNull Logger logger,
                                       final @NotNull Executor executor) {
        super(clusterBuckets, storeBuckets, idGenerator, serializer, logger, executor);
    }

    public abstract @NotNull ListenableFuture forwardRequest(@NotNull KeyedRequest request, @NotNull String sender);

    public abstract @NotNull ListenableFuture forwardMessage(@NotNull ClusterMessage request, @NotNull String sender);

    /**
     * Whether a keyed request is only applied on the key's owner.
     */
    protected boolean ownerOnly() {
        // The default is false, so keyed requests are applied on whichever node receives them;
        // AbstractResultRequestForwarder returns true.
        return false;
    }

    protected @NotNull Class<?> responseClass() {
        // Only used when ownerOnly is true, as the type handed to checkResponsible; Void fits an
        // acknowledgement that carries no value.
        return Void.class;
    }

    @Override
    public void handle(final @NotNull ClusterMessage request, final @NotNull ResponseCallback response, final @NotNull String sender) {
        if (request instanceof KeyedRequest) {
            final KeyedRequest keyedRequest = (KeyedRequest) request;
            // ownerOnly is tested first, so checkResponsible runs only for owner-only handlers;
            // when the check fails, handle returns without calling forwardRequest or respond.
            if (ownerOnly() && !checkResponsible(keyedRequest.getRequestName(), response, responseClass())) {
                return;
            }
            respond(forwardRequest(keyedRequest, sender), response, request.getRequestType());
        } else {
            respond(forwardMessage(request, sender), response, request.getRequestType());
        }
    }
}
