/*
 * Dispatches a cluster message by its runtime type to one of two subclass hooks and hands the
 * resulting future to respond along with the request type. Keyed requests first go through an
 * ownership check that uses the subclass's response class. Plain cluster requests skip that check,
 * and any other message type gets a FAILED reply at once.
 */
package base;

import app.cluster4.ClusterIdGenerator;
import app.handler.AbstractRequestHandler;

import bucket.BucketRegistry;

import cluster3.ClusterRequest;

import codec.ByteSerializer;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import handler.RequestHandler;

import org.slf4j.Logger;

import request.ClusterMessage;
import request.KeyedRequest;

import responses.ResponseCallback;
import responses.ResponseStatus;

/**
 * Base of the handlers that process a request into a result future on the key's owner.
 */
public abstract class AsyncRequestHandler extends AbstractRequestHandler implements RequestHandler<ClusterMessage> {

    protected AsyncRequestHandler(final @NotNull BucketRegistry clusterBuckets,
                                  final @NotNull BucketRegistry storeBuckets,
                                  final @NotNull ClusterIdGenerator idGenerator,
                                  final @NotNull ByteSerializer serializer,
                                  final @NotNull Logger logger) {
        // No executor is passed here, so this base uses the five-argument shared constructor.
        super(clusterBuckets, storeBuckets, idGenerator, serializer, logger);
    }

    /**
     * The only use of this class here is as the response type in the ownership check for keyed
     * requests.
     */
    protected abstract @NotNull Class<?> getResponseClass();

    /**
     * The returned future is untyped, so its value's type must match what respond and
     * getResponseClass expect.
     */
    public abstract @NotNull ListenableFuture processKeyedRequest(@NotNull KeyedRequest request, @NotNull String senderId);

    public abstract @NotNull ListenableFuture processRequest(@NotNull ClusterRequest request, @NotNull String senderId);

    @Override
    public void handle(final @NotNull ClusterMessage request, final @NotNull ResponseCallback response, final @NotNull String sender) {
        // KeyedRequest is tested first, so a message that is both keyed and a ClusterRequest
        // always takes the keyed path with its ownership check.
        if (request instanceof KeyedRequest) {
            final KeyedRequest keyedRequest = (KeyedRequest) request;
            if (!checkResponsible(keyedRequest.getRequestName(), response, getResponseClass())) {
                return;
            }
            respond(processKeyedRequest(keyedRequest, sender), response, request.getRequestType());
        } else if (request instanceof ClusterRequest) {
            // No ownership check is made in this branch: any node processes a non-keyed
            // ClusterRequest.
            respond(processRequest((ClusterRequest) request, sender), response, request.getRequestType());
        } else {
            // Neither hook is called for this message; the sender only learns of the failure
            // through the FAILED status.
            logger.error("Cannot handle a {} request", request.getRequestType());
            response.reply(ResponseStatus.FAILED);
        }
    }
}
