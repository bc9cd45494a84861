/*
 * Supplies a TopicTreeService by calling an injected QueueService provider on every request; get
 * and getInstance return the same thing. Whether repeated calls yield the same object depends on
 * that provider's binding.
 */
package app.replication.providers;

import services.TopicTreeService;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class SingletonProvider implements Provider<TopicTreeService> {

    private final Provider<QueueService> instance;

    @Inject
    public SingletonProvider(final Provider<QueueService> instance) {
        this.instance = instance;
    }

    public TopicTreeService getInstance() {
        return this.instance.get();
    }

    @Override
    public TopicTreeService get() {
        return getInstance();
    }

}
