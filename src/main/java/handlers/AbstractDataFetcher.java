package handlers;

import RequestHandlers.AbstractQueryRequestHandler;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import org.slf4j.Logger;
import request.ClusterMessage;
import request.KeyedRequest;

/**
 * Base of the handlers that read data for another node: a keyed request is answered by the owner
 * of its key's bucket with the fetched data; any other message is answered as it is. The request
 * is handled as by {@link AbstractQueryRequestHandler}, under this class's names for its hooks.
 *
 * @param <T> the type of the fetched data
 */
public abstract class AbstractDataFetcher<T> extends AbstractQueryRequestHandler {

    protected AbstractDataFetcher(
            final @NotNull BucketRegistry clusterBuckets,
            final @NotNull BucketRegistry storeBuckets,
            final @NotNull ClusterIdGenerator idGenerator,
            final @NotNull Object serializer,
            final @NotNull Logger logger) {
        super(clusterBuckets, storeBuckets, idGenerator, serializer, logger);
    }

    @Override
    protected @NotNull Class getResultClass() {
        return getResultType();
    }

    @Override
    public @NotNull ListenableFuture processKeyedRequest(final @NotNull KeyedRequest request, final @NotNull String sender) {
        return fetchSubscriptionsByRequest(request, sender);
    }

    @Override
    public @NotNull ListenableFuture processMessage(final @NotNull ClusterMessage message, final @NotNull String sender) {
        return fetchSubscriptionsByMessage(message, sender);
    }

    protected abstract @NotNull Class<T> getResultType();

    public abstract @NotNull ListenableFuture fetchSubscriptionsByRequest(@NotNull KeyedRequest request, @NotNull String sender);

    public abstract @NotNull ListenableFuture fetchSubscriptionsByMessage(@NotNull ClusterMessage message, @NotNull String sender);
}
