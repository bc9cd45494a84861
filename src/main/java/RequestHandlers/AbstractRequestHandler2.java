package RequestHandlers;

import app.cluster4.ClusterIdGenerator;
import app.runtime.ThrowableHelper;
import bucket.BucketRegistry;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import responses.ResponseCallback;
import responses.ResponseStatus;

import java.util.concurrent.Executor;

/**
 * Base of the request handlers that work on bucketed data: checks that this node owns (or
 * replicates) the bucket of a request's key before the work is done, and answers with the result
 * of the work's future.
 */
public abstract class AbstractRequestHandler2 {

    protected final @NotNull BucketRegistry clusterBuckets;
    protected final @NotNull BucketRegistry storeBuckets;
    protected final @NotNull ClusterIdGenerator idGenerator;
    protected final @NotNull Object serializer;

    protected AbstractRequestHandler2(
            final @NotNull BucketRegistry clusterBuckets,
            final @NotNull BucketRegistry storeBuckets,
            final @NotNull ClusterIdGenerator idGenerator,
            final @NotNull Object serializer) {
        this.clusterBuckets = clusterBuckets;
        this.storeBuckets = storeBuckets;
        this.idGenerator = idGenerator;
        this.serializer = serializer;
    }

    /**
     * True when this node owns the bucket of the key. Otherwise the request is answered with
     * NOT_RESPONSIBLE, so the sender asks the owner.
     */
    protected <T> boolean checkBucketOwnership(final @NotNull String key, final @NotNull ResponseCallback callback, final @NotNull Class<T> resultType) {
        if (isLocal(clusterBuckets.getResponsibleNode(key))) {
            return true;
        }
        callback.reply(ResponseStatus.NOT_RESPONSIBLE);
        return false;
    }

    /**
     * True when this node keeps the data of the key's bucket (as owner or as replica). Otherwise
     * the request is answered with NOT_RESPONSIBLE.
     */
    protected <T> boolean checkResponsibility(final @NotNull String key, final @NotNull ResponseCallback callback, final @NotNull Class<T> resultType) {
        if (isLocal(clusterBuckets.getResponsibleNode(key))
                || storeBuckets.nodesFor(key, storeBuckets.size(), false).contains(idGenerator.getClusterId())) {
            return true;
        }
        callback.reply(ResponseStatus.NOT_RESPONSIBLE);
        return false;
    }

    /**
     * Like {@link #checkBucketOwnership}, for requests that only read.
     */
    protected <T> boolean checkBucketForQuery(final @NotNull String key, final @NotNull ResponseCallback callback, final @NotNull Class<T> resultType) {
        return checkBucketOwnership(key, callback, resultType);
    }

    protected <T> boolean isResponsible(final @NotNull String key, final @NotNull ResponseCallback callback, final @NotNull Class<T> resultType) {
        return checkBucketOwnership(key, callback, resultType);
    }

    /**
     * Like {@link #checkBucketOwnership}.
     */
    protected <T> boolean checkRequest(final @NotNull String key, final @NotNull ResponseCallback callback, final @NotNull Class<T> resultType) {
        return checkBucketOwnership(key, callback, resultType);
    }

    /**
     * Like {@link #checkResponsibility}, for requests that replicate data.
     */
    protected <T> boolean checkReplicaRequest(final @NotNull String key, final @NotNull ResponseCallback callback, final @NotNull Class<T> resultType) {
        return checkResponsibility(key, callback, resultType);
    }

    protected <T> boolean isReplicaResponsible(final @NotNull String key, final @NotNull ResponseCallback callback, final @NotNull Class<T> resultType) {
        return checkResponsibility(key, callback, resultType);
    }

    private boolean isLocal(final @Nullable String nodeId) {
        return nodeId != null && nodeId.equals(idGenerator.getClusterId());
    }

    protected <T> void sendResponse(final @NotNull ListenableFuture<T> future, final @NotNull ResponseCallback callback, final @NotNull String requestType) {
        sendResponse(future, callback, requestType, MoreExecutors.directExecutor());
    }

    /**
     * Answers with the future's value, or with FAILED when the future fails.
     */
    protected <T> void sendResponse(final @NotNull ListenableFuture<T> future, final @NotNull ResponseCallback callback, final @NotNull String requestType, final @NotNull Executor executor) {
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(final @Nullable T result) {
                if (result == null) {
                    callback.reply(ResponseStatus.OK);
                } else {
                    callback.reply(ResponseStatus.OK, result);
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                ThrowableHelper.logError("Exception while handling request " + requestType + ".", t);
                callback.reply(ResponseStatus.FAILED);
            }
        }, executor);
    }

    /**
     * Answers with the future's value when it is done; the request id names the request in the
     * log when the future fails.
     */
    protected <T> void replyWhenDone(final @NotNull ListenableFuture<T> future, final @NotNull ResponseCallback callback, final @NotNull String requestId) {
        sendResponse(future, callback, requestId, MoreExecutors.directExecutor());
    }

    protected <T> void sendResult(final @NotNull ListenableFuture<T> future, final @NotNull ResponseCallback callback, final @NotNull String requestId) {
        sendResponse(future, callback, requestId, MoreExecutors.directExecutor());
    }

    protected <T> void sendResult(final @NotNull ListenableFuture<T> future, final @NotNull ResponseCallback callback, final @NotNull String requestId, final @NotNull Executor executor) {
        sendResponse(future, callback, requestId, executor);
    }

    protected <T> void respondWith(final @NotNull ListenableFuture<T> future, final @NotNull ResponseCallback callback, final @NotNull String requestType, final @NotNull Executor executor) {
        sendResponse(future, callback, requestType, executor);
    }

    protected <T> void sendResponseUsing(final @NotNull ListenableFuture<T> future, final @NotNull ResponseCallback callback, final @NotNull String requestType, final @NotNull Executor executor) {
        sendResponse(future, callback, requestType, executor);
    }
}
