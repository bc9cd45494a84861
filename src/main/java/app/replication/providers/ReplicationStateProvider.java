/*
 * Supplies a ClusterService2 by calling an injected QueueService provider on every request; get
 * and getInstance return the same thing. Whether repeated calls yield the same object depends on
 * that provider's binding.
 */
package app.replication.providers;

import services.ClusterService2;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class ReplicationStateProvider implements Provider<ClusterService2> {

    private final Provider<QueueService> instance;

    @Inject
    public ReplicationStateProvider(final Provider<QueueService> provider) {
        this.instance = provider;
    }

    public ClusterService2 getInstance() {
        return instance.get();
    }

    @Override
    public ClusterService2 get() {
        return getInstance();
    }

}
