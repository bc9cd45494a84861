package handler;

import app.cluster4.ClusterIdGenerator;

import bucket.BucketRegistry;

import codec.ByteSerializer;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;

import request.ClusterMessage;
import request.KeyedRequest;

import responses.ResponseCallback;

import java.util.concurrent.Executor;

/**
 * Base of the handlers that answer a request with data read on the node that owns its key. A
 * subclass overrides one of the result hooks (handleKeyed, executeKeyedRequest,
 * handleKeyedRequest, handleRequest, execute for keyed requests; handleMessage, executeRequest,
 * process for others) and one of the type hooks (valueClass, getResponseType, getResultType,
 * resultType); each hook falls back to the next.
 */
public abstract class AbstractDataPresenter extends app.handler.AbstractRequestHandler implements RequestHandler<ClusterMessage> {

    protected final int replicaCount;

    protected AbstractDataPresenter(final @NotNull BucketRegistry clusterBuckets,
                                    final @NotNull BucketRegistry storeBuckets,
                                    final @NotNull ClusterIdGenerator idGenerator,
                                    final @NotNull ByteSerializer serializer,
                                    final @NotNull Logger logger) {
        this(clusterBuckets, storeBuckets, idGenerator, serializer, logger, MoreExecutors.directExecutor());
    }

    protected AbstractDataPresenter(final @NotNull BucketRegistry clusterBuckets,
                                    final @NotNull BucketRegistry storeBuckets,
                                    final @NotNull ClusterIdGenerator idGenerator,
                                    final @NotNull ByteSerializer serializer,
                                    final @NotNull Logger logger,
                                    final @NotNull Executor executor) {
        super(clusterBuckets, storeBuckets, idGenerator, serializer, logger, executor);
        this.replicaCount = 1;
    }

    /**
     * For handlers that read from any of the key's replicas rather than from its owner only.
     */
    protected AbstractDataPresenter(final @NotNull BucketRegistry clusterBuckets,
                                    final @NotNull BucketRegistry storeBuckets,
                                    final @NotNull ClusterIdGenerator idGenerator,
                                    final int replicaCount,
                                    final @NotNull Logger logger) {
        super(clusterBuckets, storeBuckets, idGenerator, null, logger, MoreExecutors.directExecutor());
        this.replicaCount = replicaCount;
    }

    // result type hooks
    protected @NotNull Class<?> valueClass() {
        return getResponseType();
    }

    protected @NotNull Class<?> getResponseType() {
        return getResultType();
    }

    protected @NotNull Class<?> getResultType() {
        return resultType();
    }

    protected @NotNull Class<?> resultType() {
        return Object.class;
    }

    // keyed request hooks
    public @NotNull ListenableFuture handleKeyed(final @NotNull KeyedRequest request, final @NotNull String sender) {
        return executeKeyedRequest(request, sender);
    }

    public @NotNull ListenableFuture executeKeyedRequest(final @NotNull KeyedRequest request, final @NotNull String sender) {
        return handleKeyedRequest(request, sender);
    }

    public @NotNull ListenableFuture handleKeyedRequest(final @NotNull KeyedRequest request, final @NotNull String sender) {
        return handleRequest(request, sender);
    }

    public @NotNull ListenableFuture handleRequest(final @NotNull KeyedRequest request, final @NotNull String sender) {
        return execute(request, sender);
    }

    public @NotNull ListenableFuture execute(final @NotNull KeyedRequest request, final @NotNull String sender) {
        return handleMessage(request, sender);
    }

    // other request hooks
    public @NotNull ListenableFuture handleMessage(final @NotNull ClusterMessage request, final @NotNull String sender) {
        return executeRequest(request, sender);
    }

    public @NotNull ListenableFuture executeRequest(final @NotNull ClusterMessage request, final @NotNull String sender) {
        return process(request, sender);
    }

    public @NotNull ListenableFuture process(final @NotNull ClusterMessage request, final @NotNull String sender) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " handles no " + request.getRequestType() + " request");
    }

    /**
     * Called for each keyed request this node answers; subclasses may log it.
     */
    protected void logRequest(final @NotNull KeyedRequest request, final @NotNull String sender) {
    }

    /**
     * Whether this node may answer for the key: its owner, or with a replica count one of the nodes
     * that hold it.
     */
    protected boolean mayAnswer(final @NotNull String key) {
        return replicaCount > 1 ? isStoreResponsible(key, replicaCount) : isResponsible(key);
    }

    @Override
    public void handle(final @NotNull ClusterMessage request, final @NotNull ResponseCallback response, final @NotNull String sender) {
        if (request instanceof KeyedRequest) {
            final KeyedRequest keyedRequest = (KeyedRequest) request;
            if (!mayAnswer(keyedRequest.getRequestName())) {
                checkResponsible(keyedRequest.getRequestName(), response, valueClass());
                return;
            }
            logRequest(keyedRequest, sender);
            respond(handleKeyed(keyedRequest, sender), response, request.getRequestType());
        } else {
            respond(handleMessage(request, sender), response, request.getRequestType());
        }
    }
}
