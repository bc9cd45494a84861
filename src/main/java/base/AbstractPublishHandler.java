/*
 * Routes an incoming cluster message to one of two subclass hooks and passes the returned future
 * to respond together with the request type. Keyed requests must first pass an ownership check on
 * their request name, while unkeyed messages go straight to handleMessage. Both hooks produce
 * Void, and Void is also the response type given to the check.
 */
package base;

import app.cluster4.ClusterIdGenerator;
import app.handler.AbstractRequestHandler;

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
 * Base of the handlers that deliver a publish: a keyed one on the key's owner only.
 */
public abstract class AbstractPublishHandler extends AbstractRequestHandler implements RequestHandler<ClusterMessage> {

    protected AbstractPublishHandler(final @NotNull BucketRegistry clusterBuckets,
                                     final @NotNull BucketRegistry storeBuckets,
                                     final @NotNull ClusterIdGenerator idGenerator,
                                     final @NotNull ByteSerializer serializer,
                                     final @NotNull Logger logger,
                                     final @NotNull Executor executor) {
        // Unlike the other request handler bases, this one passes an executor up to the shared
        // constructor.
        super(clusterBuckets, storeBuckets, idGenerator, serializer, logger, executor);
    }

    public abstract @NotNull ListenableFuture<Void> handleKeyed(@NotNull KeyedRequest request, @NotNull String sender);

    public abstract @NotNull ListenableFuture<Void> handleMessage(@NotNull ClusterMessage request, @NotNull String sender);

    @Override
    public void handle(final @NotNull ClusterMessage request, final @NotNull ResponseCallback response, final @NotNull String sender) {
        if (request instanceof KeyedRequest) {
            final KeyedRequest keyedRequest = (KeyedRequest) request;
            // The request name serves as the routing key, and the check receives Void.class
            // because a publish carries no result payload.
            if (!checkResponsible(keyedRequest.getRequestName(), response, Void.class)) {
                // On a failed check, handle sends nothing and never calls handleKeyed.
                return;
            }
            // The check is always made before the hook runs, so handleKeyed only ever runs when
            // this node passes the check for that name.
            respond(handleKeyed(keyedRequest, sender), response, request.getRequestType());
        } else {
            respond(handleMessage(request, sender), response, request.getRequestType());
        }
    }
}
