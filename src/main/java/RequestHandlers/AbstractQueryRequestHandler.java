/*
 * Answers cluster messages from other nodes: handle sends a keyed request through the
 * bucket-ownership check and then processKeyedRequest, and any other message straight to
 * processMessage. The resulting future becomes the reply through sendResponse, which answers OK,
 * with the value when there is one, or FAILED.
 */
package RequestHandlers;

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
 * Base of the handlers that answer queries of other nodes: a keyed request is answered by the
 * owner of its key's bucket; any other message is answered as it is.
 */
public abstract class AbstractQueryRequestHandler extends AbstractRequestHandler2 implements RequestHandler<ClusterMessage> {

    protected final @NotNull Logger logger;

    protected AbstractQueryRequestHandler(
            final @NotNull BucketRegistry clusterBuckets,
            final @NotNull BucketRegistry storeBuckets,
            final @NotNull ClusterIdGenerator idGenerator,
            final @NotNull Object serializer,
            final @NotNull Logger logger) {
        super(clusterBuckets, storeBuckets, idGenerator, serializer);
        this.logger = logger;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(final @NotNull ClusterMessage request, final @NotNull ResponseCallback callback, final @NotNull String sender) {
        // The guard skips building the trace arguments when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Received {} request from {}.", request.getRequestType(), sender);
        }
        if (request instanceof KeyedRequest) {
            final KeyedRequest keyedRequest = (KeyedRequest) request;
            // The request name serves as the bucket key. When this node does not own that bucket,
            // the check has already replied NOT_RESPONSIBLE, so returning here keeps a second
            // reply from being sent.
            if (!checkBucketForQuery(keyedRequest.getRequestName(), callback, getResultClass())) {
                return;
            }
            sendResponse(processKeyedRequest(keyedRequest, sender), callback, request.getRequestType());
        } else {
            // Messages without a key get no ownership check at all.
            sendResponse(processMessage(request, sender), callback, request.getRequestType());
        }
    }

    /**
     * The ownership check accepts this class but does not use it in its reply.
     */
    protected abstract @NotNull Class getResultClass();

    public abstract @NotNull ListenableFuture processKeyedRequest(@NotNull KeyedRequest request, @NotNull String sender);

    public abstract @NotNull ListenableFuture processMessage(@NotNull ClusterMessage message, @NotNull String sender);
}
