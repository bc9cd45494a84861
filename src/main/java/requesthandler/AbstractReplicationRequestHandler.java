package requesthandler;

import app.cluster4.ClusterIdGenerator;

import bucket.BucketRegistry;

import codec.ByteSerializer;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;

import java.util.concurrent.Executor;

/**
 * Base of the handlers that apply a replicated change on a node the sender chose as a replica,
 * so no ownership check is made; the change is acknowledged without a value.
 */
public abstract class AbstractReplicationRequestHandler extends AbstractRequestHandler {

    protected AbstractReplicationRequestHandler(final @NotNull BucketRegistry clusterBuckets,
                                                final @NotNull BucketRegistry storeBuckets,
                                                final @NotNull ClusterIdGenerator idGenerator,
                                                final @NotNull ByteSerializer serializer,
                                                final @NotNull Logger logger,
                                                final @NotNull Executor executor) {
        super(clusterBuckets, storeBuckets, idGenerator, serializer, logger, executor);
    }

    @Override
    protected @NotNull Class<?> getResultType() {
        return Void.class;
    }

    @Override
    protected boolean checksResponsibility() {
        return false;
    }
}
