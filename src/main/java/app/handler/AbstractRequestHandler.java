/*
 * Gives cluster request handlers two ownership checks and one way to answer. checkResponsible
 * replies NOT_RESPONSIBLE and tells the handler to stop when the cluster buckets name another
 * node. respond waits on a future and replies with its value or with a status. The checks compare
 * this node's id from the id generator with the owner from one registry or the node list from a
 * second registry. The no-argument constructor leaves the registries, the generator and the
 * serializer null, which makes both checks pass for every key.
 */
package app.handler;

import app.cluster4.ClusterIdGenerator;

import bucket.BucketRegistry;

import codec.ByteSerializer;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;
import responses.ResponseStatus;

import java.util.concurrent.Executor;

/**
 * Base of the cluster request handlers: checks whether this node is responsible for a key and
 * answers a request with the outcome of a future.
 */
public abstract class AbstractRequestHandler {

    /**
     * Null only when the no-argument constructor built the handler; isResponsible then answers
     * true for every key.
     */
    protected final @Nullable BucketRegistry clusterBuckets;
    /**
     * Null under the same constructor; isStoreResponsible then answers true for every key.
     */
    protected final @Nullable BucketRegistry storeBuckets;
    protected final @Nullable ClusterIdGenerator idGenerator;
    protected final @Nullable ByteSerializer serializer;
    protected final @NotNull Logger logger;
    /**
     * Runs the reply callbacks of the three-argument respond; it is directExecutor unless a
     * subclass passes one in.
     */
    protected final @NotNull Executor executor;

    protected AbstractRequestHandler() {
        this.clusterBuckets = null;
        this.storeBuckets = null;
        this.idGenerator = null;
        this.serializer = null;
        this.logger = LoggerFactory.getLogger(getClass());
        // With directExecutor, replies run on the thread that completes the future, with no
        // hand-off.
        this.executor = MoreExecutors.directExecutor();
    }

    protected AbstractRequestHandler(final @NotNull BucketRegistry clusterBuckets,
                                     final @NotNull BucketRegistry storeBuckets,
                                     final @NotNull ClusterIdGenerator idGenerator,
                                     final @NotNull ByteSerializer serializer,
                                     final @NotNull Logger logger) {
        // Delegates with directExecutor, so both full constructors set every field in one place.
        this(clusterBuckets, storeBuckets, idGenerator, serializer, logger, MoreExecutors.directExecutor());
    }

    protected AbstractRequestHandler(final @NotNull BucketRegistry clusterBuckets,
                                     final @NotNull BucketRegistry storeBuckets,
                                     final @NotNull ClusterIdGenerator idGenerator,
                                     final @NotNull ByteSerializer serializer,
                                     final @NotNull Logger logger,
                                     final @NotNull Executor executor) {
        this.clusterBuckets = clusterBuckets;
        this.storeBuckets = storeBuckets;
        this.idGenerator = idGenerator;
        this.serializer = serializer;
        this.logger = logger;
        this.executor = executor;
    }

    /**
     * Whether this node owns the key in the cluster's buckets. A handler built without buckets
     * answers for every key.
     */
    protected boolean isResponsible(final @NotNull String key) {
        if (clusterBuckets == null || idGenerator == null) {
            return true;
        }
        // A key with no owner gives null from the registry, and equals on null is false, so this
        // node is then not responsible.
        return idGenerator.getClusterId().equals(clusterBuckets.getResponsibleNode(key));
    }

    /**
     * Whether this node holds the key's data: its owner or one of its replicas.
     */
    protected boolean isStoreResponsible(final @NotNull String key, final int replicas) {
        if (storeBuckets == null || idGenerator == null) {
            return true;
        }
        // True only when this node's id is in the list that nodesFor returns for the key and the
        // replica count.
        return storeBuckets.nodesFor(key, replicas, false).contains(idGenerator.getClusterId());
    }

    /**
     * Answers NOT_RESPONSIBLE and returns false when this node does not own the key.
     */
    protected boolean checkResponsible(final @NotNull String key, final @NotNull ResponseCallback callback, final @NotNull Class<?> responseType) {
        if (isResponsible(key)) {
            return true;
        }
        // Logs the key and the expected response type. Because the callback has already been
        // answered here, the caller must stop handling the request when this returns false.
        logger.trace("Not responsible for key {}, expected a {}", key, responseType.getSimpleName());
        callback.reply(ResponseStatus.NOT_RESPONSIBLE);
        return false;
    }

    protected boolean checkResponsibility(final @NotNull String key, final @NotNull ResponseCallback callback, final @NotNull Class<?> responseType) {
        // Same check under another name; it replies through the same callback.
        return checkResponsible(key, callback, responseType);
    }

    protected void respond(final @NotNull ListenableFuture<?> future, final @NotNull ResponseCallback callback, final @NotNull Object requestType) {
        // Uses the handler's own executor for the reply callback.
        respond(future, callback, requestType, executor);
    }

    /**
     * Answers with the future's value, or with the status its failure stands for (FAILED if none).
     */
    protected void respond(final @NotNull ListenableFuture<?> future, final @NotNull ResponseCallback callback,
                           final @NotNull Object requestType, final @NotNull Executor executor) {
        // Guava runs exactly one of onSuccess or onFailure, so each request gets a single reply.
        Futures.addCallback(future, new FutureCallback<Object>() {
            @Override
            public void onSuccess(final @Nullable Object result) {
                // The value is passed on unchanged, so a Void future replies with null.
                callback.reply(result);
            }

            @Override
            public void onFailure(final @NotNull Throwable throwable) {
                // fromException maps a known failure to its status, which is replied without
                // logging. An unknown failure is logged with its cause and becomes FAILED.
                final ResponseStatus status = ResponseStatus.fromException(throwable);
                if (status != null) {
                    callback.reply(status);
                } else {
                    logger.error("Could not handle {} request", requestType, throwable);
                    callback.reply(ResponseStatus.FAILED);
                }
            }
        }, executor);
    }

    /**
     * This method and each alias below forwards unchanged to the four-argument respond, so a
     * change there applies to all of them.
     */
    protected void respondAsync(final @NotNull ListenableFuture<?> future, final @NotNull ResponseCallback callback, final @NotNull Object requestType, final @NotNull Executor executor) {
        respond(future, callback, requestType, executor);
    }

    protected void respondOnExecutor(final @NotNull ListenableFuture<?> future, final @NotNull ResponseCallback callback, final @NotNull Object requestType, final @NotNull Executor executor) {
        respond(future, callback, requestType, executor);
    }

    protected void sendResponse(final @NotNull ListenableFuture<?> future, final @NotNull ResponseCallback callback, final @NotNull Object requestType, final @NotNull Executor executor) {
        respond(future, callback, requestType, executor);
    }

    protected void sendResponseUsing(final @NotNull ListenableFuture<?> future, final @NotNull ResponseCallback callback, final @NotNull Object requestType, final @NotNull Executor executor) {
        respond(future, callback, requestType, executor);
    }

    protected void handleFuture(final @NotNull ListenableFuture<?> future, final @NotNull ResponseCallback callback, final @NotNull Object requestType, final @NotNull Executor executor) {
        respond(future, callback, requestType, executor);
    }

    /**
     * Passes a request id where the others pass a type; respond uses that value only in its error
     * log.
     */
    protected void sendResult(final @NotNull ListenableFuture<?> future, final @NotNull ResponseCallback callback, final @NotNull Object requestId, final @NotNull Executor executor) {
        respond(future, callback, requestId, executor);
    }

    protected void replyOnCompletion(final @NotNull ListenableFuture<?> future, final @NotNull ResponseCallback callback, final @NotNull Object requestId, final @NotNull Executor executor) {
        respond(future, callback, requestId, executor);
    }
}
