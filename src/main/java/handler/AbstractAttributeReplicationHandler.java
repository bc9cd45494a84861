package handler;

import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import codec.ByteSerializer;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Base of the handlers that apply a replicated attribute change: their result carries no value.
 */
public abstract class AbstractAttributeReplicationHandler extends AbstractDataPresenter {

    protected AbstractAttributeReplicationHandler(final @NotNull BucketRegistry clusterBuckets,
                                                  final @NotNull BucketRegistry storeBuckets,
                                                  final @NotNull ClusterIdGenerator idGenerator,
                                                  final @NotNull ByteSerializer serializer,
                                                  final @NotNull Logger logger) {
        super(clusterBuckets, storeBuckets, idGenerator, serializer, logger);
    }

    /**
     * A replicated change goes to every node that holds the key, so a replica applies it as well
     * as the owner.
     */
    @Override
    protected boolean mayAnswer(final @NotNull String key) {
        return isStoreResponsible(key, storeBuckets == null ? 1 : storeBuckets.size());
    }

    @Override
    protected final @NotNull Class<Void> valueClass() {
        return Void.class;
    }
}
