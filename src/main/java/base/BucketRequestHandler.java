/*
 * Thin base that fixes the logger for its subclasses and passes the two bucket registries, the id
 * generator and the serializer up to AbstractRequestHandler.
 */
package base;

import app.cluster4.ClusterIdGenerator;
import app.handler.AbstractRequestHandler;

import bucket.BucketRegistry;

import codec.ByteSerializer;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.LoggerFactory;

/**
 * Base of the handlers that answer for the keys whose bucket this node owns.
 */
public abstract class BucketRequestHandler extends AbstractRequestHandler {

    protected BucketRequestHandler(final @NotNull BucketRegistry clusterBuckets,
                                   final @NotNull BucketRegistry storeBuckets,
                                   final @NotNull ClusterIdGenerator idGenerator,
                                   final @NotNull ByteSerializer serializer) {
        // Every subclass logs under BucketRequestHandler's name rather than its own.
        super(clusterBuckets, storeBuckets, idGenerator, serializer, LoggerFactory.getLogger(BucketRequestHandler.class));
    }
}
