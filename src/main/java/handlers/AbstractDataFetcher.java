package handlers;

import RequestHandlers.AbstractRequestHandler2;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import handler.RequestHandler;
import org.slf4j.Logger;
import request.ClusterMessage;
import request.KeyedRequest;
import responses.ResponseCallback;

/**
 * Base of the handlers that read data for another node: a keyed request is answered by the owner
 * of its key's bucket with the fetched data; any other message is answered as it is.
 *
 * @param <T> the type of the fetched data
 */
public abstract class AbstractDataFetcher<T> extends AbstractRequestHandler2 implements RequestHandler<ClusterMessage> {

    protected final @NotNull Logger logger;

    protected AbstractDataFetcher(
            final @NotNull BucketRegistry clusterBuckets,
            final @NotNull BucketRegistry storeBuckets,
            final @NotNull ClusterIdGenerator idGenerator,
            final @NotNull Object serializer,
            final @NotNull Logger logger) {
        super(clusterBuckets, storeBuckets, idGenerator, serializer);
        this.logger = logger;
    }

    @Override
    public void handle(final @NotNull ClusterMessage request, final @NotNull ResponseCallback callback, final @NotNull String sender) {
        if (logger.isTraceEnabled()) {
            logger.trace("Received {} request from {}.", request.getRequestType(), sender);
        }
        if (request instanceof KeyedRequest) {
            final KeyedRequest keyedRequest = (KeyedRequest) request;
            if (!checkBucketForQuery(keyedRequest.getRequestName(), callback, getResultType())) {
                return;
            }
            sendResponse(fetchSubscriptionsByRequest(keyedRequest, sender), callback, request.getRequestType());
        } else {
            sendResponse(fetchSubscriptionsByMessage(request, sender), callback, request.getRequestType());
        }
    }

    protected abstract @NotNull Class<T> getResultType();

    public abstract @NotNull ListenableFuture fetchSubscriptionsByRequest(@NotNull KeyedRequest request, @NotNull String sender);

    public abstract @NotNull ListenableFuture fetchSubscriptionsByMessage(@NotNull ClusterMessage message, @NotNull String sender);
}
