/*
 * Lazily builds the single-thread executor used for view-change work and returns the same instance
 * on every call. get delegates to getViewChangeExecutor, which creates the executor on first use.
 * It wraps the executor with InstrumentedExecutorService2, using the metric registry and a fixed
 * metric name, then adapts it to a ListeningExecutorService. The thread name is built from the
 * cluster id.
 */
package app.executors2;

import app.guice.annotations.CustomExecutor;
import instrumentation.InstrumentedExecutorService2;
import app.runtime.ThreadFactories;
import app.cluster4.ClusterIdGenerator;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class ViewChangeExecutorProvider implements Provider<ListeningExecutorService> {

    private final MetricRegistry metricRegistry;
    /**
     * Null until the first call creates it, then reused for all later calls.
     */
    private ListeningExecutorService viewChangeExecutor;
    private final ClusterIdGenerator clusterConfig;

    @Inject
    public ViewChangeExecutorProvider(final MetricRegistry metricRegistry,
                                      final ClusterIdGenerator clusterConfig) {
        this.metricRegistry = metricRegistry;
        this.clusterConfig = clusterConfig;
    }

    @Override
    @CustomExecutor
    public ListeningExecutorService get() {
        return getViewChangeExecutor();
    }

    @CustomExecutor
    public ListeningExecutorService getViewChangeExecutor() {
        if (viewChangeExecutor == null) {
            // With one thread, view-change tasks run strictly one after another in submission
            // order.
            final ExecutorService executorService = Executors.newSingleThreadExecutor(
                    ThreadFactories.create("view-change-executor," + clusterConfig.getClusterId()));
            // Instrumentation sits inside the listening decorator, so the futures handed to
            // callers come from the decorator.
            viewChangeExecutor = MoreExecutors.listeningDecorator(new InstrumentedExecutorService2(
                    executorService,
                    metricRegistry,
                    "com.hivemq.view-change-executor"));
        }
        return viewChangeExecutor;
    }
}
