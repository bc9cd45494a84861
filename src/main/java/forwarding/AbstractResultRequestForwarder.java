package forwarding;

import app.cluster4.ClusterIdGenerator;

import bucket.BucketRegistry;

import codec.ByteSerializer;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;

import java.util.concurrent.Executor;

/**
 * Base of the handlers that compute a result for a keyed request on the key's owner.
 */
public abstract class AbstractResultRequestForwarder extends AbstractRequestForwarder {

    protected AbstractResultRequestForwarder(final @NotNull BucketRegistry clusterBuckets,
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
    protected abstract @NotNull Class<?> getResultClass();

    @Override
    protected boolean ownerOnly() {
        return true;
    }

    @Override
    protected @NotNull Class<?> responseClass() {
        return getResultClass();
    }
}
