/*
 * Routes a cluster message to one of two abstract handle methods and passes the returned future to
 * respond, together with the request type. Keyed requests are first checked against the key's
 * owner unless a subclass turns checksResponsibility off. The result type from getResultType is
 * handed to that check. Non-keyed messages skip the check entirely.
 */
package requesthandler;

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
 * Base of the handlers that compute a result future for a request: a keyed request is handled
 * only by the node that owns its key, any other answers NOT_RESPONSIBLE.
 */
public abstract class AbstractRequestHandler extends app.handler.AbstractRequestHandler implements RequestHandler<ClusterMessage> {

    protected AbstractRequestHandler(final @NotNull BucketRegistry clusterBuckets,
                                     final @NotNull BucketRegistry storeBuckets,
                                     final @NotNull ClusterIdGenerator idGenerator,
                                     final @NotNull ByteSerializer serializer,
                                     final @NotNull Logger logger) {
        super(clusterBuckets, storeBuckets, idGenerator, serializer, logger);
    }

    protected AbstractRequestHandler(final @NotNull BucketRegistry clusterBuckets,
                                     final @NotNull BucketRegistry storeBuckets,
                                     final @NotNull ClusterIdGenerator idGenerator,
                                     final @NotNull ByteSerializer serializer,
                                     final @NotNull Logger logger,
                                     final @NotNull Executor executor) {
        super(clusterBuckets, storeBuckets, idGenerator, serializer, logger, executor);
    }

    /**
     * The type of the value the result future completes with.
     */
    protected abstract @NotNull Class<?> getResultType();

    /**
     * Subclasses compute the result for a keyed request here; it runs only after any
     * responsibility check has passed.
     */
    public abstract @NotNull ListenableFuture handle(@NotNull KeyedRequest request, @NotNull String sender);

    /**
     * Subclasses compute the result here for messages that are not keyed; no responsibility check
     * comes before this call.
     */
    public abstract @NotNull ListenableFuture handle(@NotNull ClusterMessage request, @NotNull String sender);

    /**
     * Whether a keyed request is checked against the key's owner before it is handled.
     */
    protected boolean checksResponsibility() {
        return true;
    }

    @Override
    public void handle(final @NotNull ClusterMessage request, final @NotNull ResponseCallback response, final @NotNull String sender) {
        // KeyedRequest is tested first because a keyed request is also a ClusterMessage and would
        // otherwise reach the general handle method.
        if (request instanceof KeyedRequest) {
            final KeyedRequest keyedRequest = (KeyedRequest) request;
            // checksResponsibility is evaluated first, so a subclass returning false never calls
            // checkResponsible. When the check fails, checkResponsible has been given the response
            // callback and the result type, and this method returns without calling any handle
            // method.
            if (checksResponsibility() && !checkResponsible(keyedRequest.getRequestName(), response, getResultType())) {
                return;
            }
            respond(handle(keyedRequest, sender), response, request.getRequestType());
        } else {
            respond(handle(request, sender), response, request.getRequestType());
        }
    }
}
