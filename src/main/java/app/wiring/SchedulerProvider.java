/*
 * Builds the supervision scheduler: a single-thread scheduled executor whose tasks are recorded in
 * the metric registry, wrapped so it returns Guava listenable futures. Creating it also registers
 * a MEDIUM-priority shutdown hook that stops it with shutdownNow. get delegates to
 * createScheduledExecutor, so each call yields a new executor and a new hook.
 */
package app.wiring;

import com.codahale.metrics.InstrumentedScheduledExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.cluster4.ClusterIdGenerator;
import app.runtime.ThreadFactories;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * A Provider for the scheduler executor service.
 */
@LazySingleton
public class SchedulerProvider implements Provider<ListeningScheduledExecutorService> {

    @NotNull
    private final MetricRegistry metricRegistry;
    /**
     * Used only for the cluster id appended to the thread-name pattern.
     */
    @NotNull
    private final ClusterIdGenerator configuration;
    @NotNull
    private final ShutdownHookRegistry shutdownRegistry;

    @Inject
    SchedulerProvider(@NotNull final MetricRegistry metricRegistry,
                      @NotNull final ClusterIdGenerator configuration,
                      @NotNull final ShutdownHookRegistry shutdownRegistry) {
        this.metricRegistry = metricRegistry;
        this.configuration = configuration;
        this.shutdownRegistry = shutdownRegistry;
    }

    @SchedulerBinding
    public ListeningScheduledExecutorService createScheduledExecutor() {
        final ThreadFactory supervisionThreadFactory = ThreadFactories.create("hivemq-supervision-scheduled-executor-%d," + configuration.getClusterId());
        // Instrumentation records the executor's task metrics in the registry under the given
        // name.
        final InstrumentedScheduledExecutorService scheduledExecutorService = new InstrumentedScheduledExecutorService(
                Executors.newSingleThreadScheduledExecutor(supervisionThreadFactory),
                metricRegistry,
                "com.hivemq.supervision.scheduled-executor");

        // The hook holds the instrumented executor, so shutdownNow stops the same thread that the
        // returned decorator schedules on.
        shutdownRegistry.register(new ShutdownHook() {
            @NotNull
            @Override
            public String name() {
                return "Supervision Shutdown";
            }

            @NotNull
            @Override
            public ShutdownHook.ShutdownPriority priority() {
                return ShutdownHook.ShutdownPriority.MEDIUM;
            }

            @Override
            public void run() {
                scheduledExecutorService.shutdownNow();
            }
        });

        // The decorator makes scheduled tasks return ListenableFutures; tasks such as the overload
        // level polling all run on this single thread.
        return MoreExecutors.listeningDecorator(scheduledExecutorService);
    }

    @SchedulerBinding
    @Override
    public ListeningScheduledExecutorService get() {
        return createScheduledExecutor();
    }

}
