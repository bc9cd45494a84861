package app.runtime;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.google.common.util.concurrent.ListeningExecutorService;
import cluster5.ClusterModule;
import cluster5.ClusterNode;
import cluster5.ClusterStateHandlersModule;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import executors.PoolExecutorProvider;
import app.executors2.PersistenceExecutorProvider;
import app.guice.annotations.PoolExecutor;
import app.guice.annotations.WorkerExecutor;
import app.license3.LicenseModule;
import app.guice.modules.CoreModule;
import app.system.metrics.SystemMetricsModule;
import app.wiring.OverloadModule;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingletonModule;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigContext;
import config2.ConfigReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;
import storage.DataDirectory;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The program's start: resolves the home folder (system property "home.folder", else the current
 * folder), lays the settings file {@code <home>/conf/settings.properties} over the defaults, creates
 * the metric registry, builds the injector from the program's modules and starts what they bind.
 * It runs until the process is stopped; the shutdown hooks then stop what was started.
 */
public final class Main {

    private static final @NotNull Logger log = LoggerFactory.getLogger(Main.class);

    private Main() {
    }

    public static void main(final String[] args) throws Exception {
        start(DataDirectory.resolve());
        new CountDownLatch(1).await();
    }

    /**
     * Starts the program in the given home folder and returns its injector.
     */
    public static @NotNull Injector start(final @NotNull DataDirectory dataDirectory) throws Exception {
        final File settings = new File(dataDirectory.getHomeFolder(), "conf/settings.properties");
        final ConfigContext config = new ConfigContext(ConfigReader.fromFile(settings));
        log.info("Home folder {}, data folder {}, settings {}", dataDirectory.getHomeFolder(),
                dataDirectory.getDataFolder(), settings.isFile() ? settings : "none (defaults)");
        final MetricRegistry metrics = new MetricRegistry();

        final List<Module> modules = modules(dataDirectory, config, metrics);
        final Injector injector = Guice.createInjector(Stage.PRODUCTION, modules);
        modules.forEach(module -> log.info("Started {}", module.getClass().getName()));

        final ClusterNode clusterNode = injector.getInstance(ClusterNode.class);
        clusterNode.start();
        injector.getInstance(ShutdownHookRegistry.class).register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "cluster node";
            }

            @Override
            public void run() {
                log.info("Stopping the cluster node");
                clusterNode.stop();
            }
        });
        log.info("Started the cluster node: {}", clusterNode.getState());
        return injector;
    }

    private static @NotNull List<Module> modules(final @NotNull DataDirectory dataDirectory,
                                                 final @NotNull ConfigContext config,
                                                 final @NotNull MetricRegistry metrics) {
        return List.of(new LazySingletonModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(DataDirectory.class).toInstance(dataDirectory);
                bind(ConfigContext.class).toInstance(config);
                bind(ConfigReader.class).toInstance(config.getConfigReader());
                // what ExecutorModule binds, while it is still out of the build
                bind(ListeningExecutorService.class).annotatedWith(PoolExecutor.class).toProvider(PoolExecutorProvider.class).in(LazySingleton.class);
                bind(ListeningExecutorService.class).annotatedWith(WorkerExecutor.class).toProvider(PersistenceExecutorProvider.class).in(LazySingleton.class);
            }
        }, new CoreModule(config, metrics), new OverloadModule(), new LicenseModule(),
                new SystemMetricsModule(), new ClusterModule(), new ClusterStateHandlersModule());
    }

    /**
     * Stops what {@link #start} started, as the process's shutdown would.
     */
    public static void stop(final @NotNull Injector injector) {
        injector.getInstance(ShutdownHookRegistry.class).runHooks();
    }
}
