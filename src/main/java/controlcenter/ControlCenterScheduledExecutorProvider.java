/*
 * Builds the Control Center's scheduled executor: a scheduled thread pool sized by the same
 * configuration key as the other Control Center pools, wrapped by the metrics library's
 * InstrumentedScheduledExecutorService, then decorated by Guava so scheduled tasks return
 * listenable futures. Unlike the other providers, it sets no keep-alive or core timeout, so
 * threads stay alive once started. get creates a fresh pool on every call.
 */
package controlcenter;

import com.codahale.metrics.InstrumentedScheduledExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.runtime.ThreadFactories;

import app.cluster4.ClusterIdGenerator;

import config2.ConfigReader;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.inject.Provider;

/**
 * Creates scheduled executors for the HiveMQ Control Center
 */
@LazySingleton
public class ControlCenterScheduledExecutorProvider implements Provider<ListeningScheduledExecutorService> {

    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull ConfigReader configuration;
    private final @NotNull ClusterIdGenerator nodeId;

    @Inject
    public ControlCenterScheduledExecutorProvider(@NotNull final MetricRegistry metricRegistry,
                                                  @NotNull final ConfigReader configuration,
                                                  @NotNull final ClusterIdGenerator nodeId) {
        this.metricRegistry = metricRegistry;
        this.configuration = configuration;
        this.nodeId = nodeId;
    }

    @ControlCenterExecutor
    public @NotNull ListeningScheduledExecutorService createExecutor(){
        // The cluster id follows the %d placeholder and a comma in the name pattern.
        final ThreadFactory threadFactory = ThreadFactories.newThreadFactory(
                "hivemq-control-center-scheduled-executor-%d,"
                        + nodeId.getClusterId());

        // A negative size makes this call throw IllegalArgumentException. The pool keeps the
        // configured number of core threads and queues any further tasks.
        final ScheduledExecutorService scheduledExecutorService =
                Executors.newScheduledThreadPool(configuration.getInt("control-center.thread-pool.size.maximum"),
                        threadFactory);

        // Instrumentation wraps the raw pool first and Guava decorates the result, so tasks
        // submitted through the returned service are measured.
        return MoreExecutors.listeningDecorator(
                new InstrumentedScheduledExecutorService(scheduledExecutorService,
                        metricRegistry,
                        "com.hivemq.control-center.scheduled-executor"));
    }

    @Override
    @ControlCenterExecutor
    public @NotNull ListeningScheduledExecutorService get() {
        return createExecutor();
    }

}
