/*
 * Builds two Guice injectors. The first holds CoreModule's objects. The program injector is built
 * from the module list, and its forward bindings ask the first injector for those objects. start
 * then runs a fixed sequence: it starts the cluster node, schedules the latency probe, creates the
 * dropped-message handler, registers a hook that stops the node, and finally starts the control
 * center and the REST API. main waits forever after start, and stop runs the registered shutdown
 * hooks through the same injector.
 */
package app.runtime;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Stage;
import cluster.latency.ClusterLatencyProbe;
import cluster5.ClusterModule;
import cluster5.ClusterNode;
import cluster5.ClusterStateHandlersModule;
import app.core.ControlCenterServer;
import app.core.ServletConfigModule;
import app.dropped2.BrabeVexHandler;
import app.guice.modules.ExecutorModule;
import app.injection.ServicesModule;
import app.license3.LicenseModule;
import app.metrics2.MetricSet;
import backup2.BackupModule;
import bindings2.TracingModule;
import bucket.BucketRegistry;
import cluster5.ClusterHandlersModule;
import cluster5.ClusterKryoModule;
import controlcenter.ControlCenterModule;
import di.BindingModule;
import extension.DroppedMessageRegistry;
import qualifiers.ClusterQualifier;
import rest.api.RestApiService;
import uiscope.UiScopeModule;
import app.guice.modules.CoreModule;
import app.system.metrics.SystemMetricsModule;
import app.wiring.OverloadModule;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingletonModule;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import app.cluster4.ClusterIdGenerator;
import config2.ConfigContext;
import persistence.MetricsRegistry;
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
        // Nothing counts this latch down, so the main thread stays parked here until the process
        // itself ends.
        new CountDownLatch(1).await();
    }

    /**
     * Starts the program in the given home folder and returns its injector.
     */
    public static @NotNull Injector start(final @NotNull DataDirectory dataDirectory) throws Exception {
        // The file's existence is checked only for the log line below; reading it is left to
        // ConfigReader.fromFile.
        final File settings = new File(dataDirectory.getHomeFolder(), "conf/settings.properties");
        final ConfigContext config = new ConfigContext(ConfigReader.fromFile(settings));
        log.info("Home folder {}, data folder {}, settings {}", dataDirectory.getHomeFolder(),
                dataDirectory.getDataFolder(), settings.isFile() ? settings : "none (defaults)");
        // The same registry goes to CoreModule and, through toInstance, to the program injector,
        // so metrics from both injectors end up in one registry.
        final MetricRegistry metrics = new MetricRegistry();

        // CoreModule's stores live in an injector of their own; ExecutorModule (through
        // PersistenceModule) hands the same instances on to the program's injector.
        final Injector root = Guice.createInjector(Stage.PRODUCTION, new LazySingletonModule(),
                basics(dataDirectory, config), new CoreModule(config, metrics));
        // Separately built injectors share no bindings, so basics is applied again to bind the
        // same DataDirectory and ConfigContext objects in the program injector.
        final List<Module> modules = modules(root, dataDirectory, config, metrics);
        // In Stage.PRODUCTION, Guice creates non-lazy singletons while building, so
        // construction-time work in the modules, such as registering gauges, happens on this line.
        final Injector injector = Guice.createInjector(Stage.PRODUCTION, modules);
        // This is logged only after createInjector returned, so "Started" means each module's
        // bindings were built, not that anything is running yet.
        modules.forEach(module -> log.info("Started {}", module.getClass().getName()));

        final ClusterNode clusterNode = injector.getInstance(ClusterNode.class);
        // The node is started before its stop hook is registered; if start throws, the exception
        // leaves this method and no hook for the node exists.
        clusterNode.start();
        injector.getInstance(ClusterLatencyProbe.class).schedule();
        // counts the drops for clients and forwards drops to the $dropped topic (mqtt-addons.dropped-messages-topic.*)
        injector.getInstance(BrabeVexHandler.class);
        // The hook is registered only after the node started, so running the hooks never stops a
        // node that was never started.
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
        // These start last, after the node; if either one fails, the node stays started and its
        // hook stays registered.
        injector.getInstance(ControlCenterServer.class).start();
        injector.getInstance(RestApiService.class).start();
        // stop needs this injector to reach the same ShutdownHookRegistry that holds the node's
        // hook.
        return injector;
    }

    /**
     * Each call makes a new module over the same three objects, so both injectors bind identical
     * instances.
     */
    private static @NotNull Module basics(final @NotNull DataDirectory dataDirectory,
                                          final @NotNull ConfigContext config) {
        return new AbstractModule() {
            @Override
            protected void configure() {
                bind(DataDirectory.class).toInstance(dataDirectory);
                bind(ConfigContext.class).toInstance(config);
                bind(ConfigReader.class).toInstance(config.getConfigReader());
            }
        };
    }

    /**
     * root is passed in because ExecutorModule and the forward bindings take CoreModule's objects
     * from it.
     */
    private static @NotNull List<Module> modules(final @NotNull Injector root,
                                                 final @NotNull DataDirectory dataDirectory,
                                                 final @NotNull ConfigContext config,
                                                 final @NotNull MetricRegistry metrics) {
        // Scope bindings belong to one injector, so LazySingletonModule is installed again for
        // this one.
        return List.of(new LazySingletonModule(), basics(dataDirectory, config), new AbstractModule() {
            @Override
            protected void configure() {
                // the root bindings of CoreModule that PersistenceModule does not hand on
                bind(MetricRegistry.class).toInstance(metrics);
                // Each forward binds the key to root's provider, so the object comes from root
                // under root's scoping rather than being built again here.
                forward(Key.get(BucketRegistry.class, ClusterQualifier.class));
                forward(Key.get(MetricSet.class));
                forward(Key.get(DroppedMessageRegistry.class));
                forward(Key.get(ClusterIdGenerator.class));
                forward(Key.get(MetricsRegistry.class));
            }

            private <T> void forward(final @NotNull Key<T> key) {
                bind(key).toProvider(root.getProvider(key));
            }
        }, new ExecutorModule(root, config), new OverloadModule(), new LicenseModule(), new SystemMetricsModule(),
                new ClusterModule(), new ClusterStateHandlersModule(), new ClusterKryoModule(), new ClusterHandlersModule(),
                new ServicesModule(metrics), new ControlCenterModule(), new UiScopeModule(), new ServletConfigModule(),
                new BindingModule(), new TracingModule(), new BackupModule());
    }

    /**
     * Stops what {@link #start} started, as the process's shutdown would.
     */
    public static void stop(final @NotNull Injector injector) {
        // Only hooks registered through the registry run; the cluster node's hook is among them
        // once start has got past its registration.
        injector.getInstance(ShutdownHookRegistry.class).runHooks();
    }
}
