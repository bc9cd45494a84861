package app.system.metrics;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.ioc.SingletonModule;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.metrics2.MetricsShutdownHook;
import config2.ConfigReader;
import shutdown.ShutdownHookRegistry;

import javax.inject.Singleton;

/**
 * Joins the metrics part to the program: the operating system gauges are registered in the
 * shared MetricRegistry while the injector is built (each group switched by system.metrics.*),
 * and the metrics are reported once more when the program stops.
 */
public class SystemMetricsModule extends SingletonModule<Class<SystemMetricsModule>> {

    public SystemMetricsModule() {
        super(SystemMetricsModule.class);
    }

    @Override
    protected void configure() {
        bind(SystemMetricsRegistrar.class).toProvider(SystemMetricsRegistrarProvider.class).asEagerSingleton();
        bind(MetricsShutdownHook.class).asEagerSingleton();
    }

    @Singleton
    static class SystemMetricsRegistrarProvider implements javax.inject.Provider<SystemMetricsRegistrar> {

        private final @NotNull ConfigReader configReader;
        private final @NotNull ShutdownHookRegistry shutdownHookRegistry;
        private final @NotNull MetricRegistry metricRegistry;

        @javax.inject.Inject
        SystemMetricsRegistrarProvider(final @NotNull ConfigReader configReader,
                                       final @NotNull ShutdownHookRegistry shutdownHookRegistry,
                                       final @NotNull MetricRegistry metricRegistry) {
            this.configReader = configReader;
            this.shutdownHookRegistry = shutdownHookRegistry;
            this.metricRegistry = metricRegistry;
        }

        @Override
        public @NotNull SystemMetricsRegistrar get() {
            final SystemMetricsRegistrar registrar = new SystemMetricsRegistrar(configReader, shutdownHookRegistry);
            registrar.registerMetrics(metricRegistry);
            return registrar;
        }
    }
}
