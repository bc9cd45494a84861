package cluster5;

import app.cluster4.ClusterContext;

import bucket.BucketRegistry;

import cluster4.ClusterManager2;
import cluster4.ClusterStateService;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import config2.ConfigReader;

import net.openhft.hashing.LongHashFunction;

import qualifiers.ClusterStoreQualifier;

/**
 * Binds the cluster: the context of the cluster settings, the messenger over JGroups, the node state service and the registry of the
 * nodes that hold data. The messages are encoded with the Kryo catalogue that
 * {@link ClusterKryoModule} hands in. Start the node with {@code injector.getInstance(ClusterNode.class).start()}.
 */
public class ClusterModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ClusterMessenger.class).to(JGroupsClusterMessenger.class);
        bind(ClusterManager2.class).to(ClusterStateService.class);
    }

    @Provides
    @Singleton
    ClusterContext clusterContext(final @NotNull ConfigReader configReader) {
        return ClusterContext.of(configReader);
    }

    @Provides
    @Singleton
    @ClusterStoreQualifier
    BucketRegistry storeBuckets(final @NotNull MetricRegistry metrics) {
        return new BucketRegistry("consistent hashing with joining nodes", LongHashFunction.xx(), metrics);
    }
}
