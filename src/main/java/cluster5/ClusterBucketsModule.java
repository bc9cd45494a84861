package cluster5;

import bucket.BucketRegistry;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import net.openhft.hashing.LongHashFunction;

import qualifiers.ClusterQualifier;

/**
 * Binds the registry of the nodes that own buckets, as app.guice.modules.CoreModule does; for a
 * program built without CoreModule.
 */
public class ClusterBucketsModule extends AbstractModule {

    @Provides
    @Singleton
    @ClusterQualifier
    BucketRegistry clusterBuckets(final @NotNull MetricRegistry metrics) {
        return new BucketRegistry("consistent hashing without joining nodes", LongHashFunction.xx(), metrics);
    }
}
