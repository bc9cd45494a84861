/*
 * Lazily creates one single-thread scheduled executor for delayed or periodic persistence tasks
 * and returns that same instance on every call. get delegates to getScheduledPersistenceExecutor,
 * which builds it on first use. The executor is instrumented with Dropwizard metrics under a fixed
 * name, with no sampling rate, and adapted to a ListeningScheduledExecutorService so scheduled
 * work yields futures. The thread name includes the cluster id read at creation.
 */
package app.executors2;

import app.guice.annotations.WorkerExecutor;
import app.runtime.ThreadFactories;
import app.cluster4.ClusterIdGenerator;

import com.codahale.metrics.InstrumentedScheduledExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class ScheduledPersistenceExecutorProvider implements Provider<ListeningScheduledExecutorService> {

    private final MetricRegistry metricRegistry;
    /**
     * Stays null until first requested. After that it is the cached executor that every caller
     * shares.
     */
    private ListeningScheduledExecutorService scheduledPersistenceExecutor;
    private final ClusterIdGenerator clusterConfig;

    @Inject
    public ScheduledPersistenceExecutorProvider(
            final MetricRegistry metricRegistry,
            final ClusterIdGenerator clusterConfig) {
        this.metricRegistry = metricRegistry;
        this.clusterConfig = clusterConfig;
    }

    @Override
    @LazySingleton
    @WorkerExecutor
    public ListeningScheduledExecutorService get() {
        return getScheduledPersistenceExecutor();
    }

    @LazySingleton
    @WorkerExecutor
    public ListeningScheduledExecutorService getScheduledPersistenceExecutor() {
        if (scheduledPersistenceExecutor == null) {
            // Every delayed and periodic task shares this one thread, so a long-running task
            // delays the tasks scheduled after it.
            final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(
                    ThreadFactories.create("scheduled-persistence-executor," + clusterConfig.getClusterId()));
            // InstrumentedScheduledExecutorService records submission and timing metrics in the
            // registry under the given name. The listening decorator sits outside it so returned
            // futures accept listeners.
            scheduledPersistenceExecutor = MoreExecutors.listeningDecorator(new InstrumentedScheduledExecutorService(
                    executorService,
                    metricRegistry,
                    "com.hivemq.persistence-scheduled-executor"));
        }
        return scheduledPersistenceExecutor;
    }
}
