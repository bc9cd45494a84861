/*
 * Flushes the metrics reporter at shutdown: once injection finishes, start registers this object
 * with the shutdown hook registry, and when that registry later calls run, the reporter's flush is
 * invoked.
 */
package app.metrics2;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import reporting.MetricsReporter;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A shutdown hook that flushes the {@link MetricsReporter} on shutdown.
 */
@Singleton
public class MetricsShutdownHook implements ShutdownHook {

    private final ShutdownHookRegistry shutdownHookRegistry;
    private final MetricsReporter metricsReporter;

    @Inject
    public MetricsShutdownHook(final ShutdownHookRegistry shutdownHookRegistry, final MetricsReporter metricsReporter) {
        this.shutdownHookRegistry = shutdownHookRegistry;
        this.metricsReporter = metricsReporter;
    }

    @PostConstruct
    public void start() {
        // Registration waits until construction and injection are done, so run never sees unset
        // fields.
        shutdownHookRegistry.register(this);
    }

    @Override
    @NotNull
    public String name() {
        return "Metrics Shutdown";
    }

    @Override
    public void run() {
        metricsReporter.flush();
    }
}
