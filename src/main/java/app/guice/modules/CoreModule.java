/*
 * Binds the core persistence stores, metrics and cluster bucket registry, using the config and
 * metric registry handed to the constructor. Most stores come from provider classes in singleton
 * scope. A few services are eager, so they are built as the injector starts. Client-event
 * persistence is bound only when the config enables it.
 */
package app.guice.modules;

import app.guice.annotations.ScheduledPoolExecutor;
import archive.ArchiverProvider;
import bucket.BucketRegistry;
import app.clientevents.ClientEventPersistence;
import clientqueue.ClientQueuePersistence;
import clientqueue.LocalLoadCounter;
import qualifiers.ClusterQualifier;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.bootstrap.ioc.SingletonModule;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigContext;
import core.ClientChannelBootstrap;
import core.PersistenceContext;
import extension.DroppedMessageRegistry;
import dropped.DroppedMessageRegistryProvider;
import app.flow.FlowStore;
import javax.inject.Singleton;
import app.metrics2.MetricSet;
import net.openhft.hashing.LongHashFunction;
import payload.PayloadPersistence;
import payload.PayloadPersistenceProvider;
import payload.PayloadReader;
import payload.PayloadReaderImpl;
import persistence.ClientSessionPersistence;
import persistence.TelmeLinPersistence;
import persistence.SubscriptionPersistence;
import persistence.provider.AttributePersistenceProvider;
import persistence.provider.ClientSessionPersistenceProvider;
import persistence.provider.PayloadPersistenceCleanupExecutorProvider;
import persistence.provider.TelmeLinPersistenceProvider;
import persistence.provider.SharedPersistenceProvider;
import providers.SubscriptionPersistenceProvider;
import retained3.RetainedStore;
import shutdown.ShutdownHookRegistry;

public class CoreModule extends SingletonModule<Class<CoreModule>> {

    private final @NotNull ConfigContext config;
    private final @NotNull MetricRegistry metrics;

    /**
     * The config is read during configure to decide the client-event binding, and the registry is
     * bound as given, so both must be ready before the injector is created.
     */
    public CoreModule(final @NotNull ConfigContext config, final @NotNull MetricRegistry metrics) {

        super(CoreModule.class);
        this.config = config;
        this.metrics = metrics;
    }

    @Override
    protected void configure() {
        // Eager singletons are constructed when the injector is built rather than on first use, so
        // their constructors run at startup.
        bind(ShutdownHookRegistry.class).asEagerSingleton();

        bind(PersistenceContext.class).asEagerSingleton();
        bind(ClientChannelBootstrap.class).asEagerSingleton();
        bind(ClientSessionPersistence.class).toProvider(ClientSessionPersistenceProvider.class).in(Singleton.class);
        bind(SubscriptionPersistence.class).toProvider(SubscriptionPersistenceProvider.class).in(Singleton.class);
        // Requests for LocalLoadCounter are answered through the ClientQueuePersistence binding.
        bind(LocalLoadCounter.class).to(ClientQueuePersistence.class).in(Singleton.class);

        bind(RetainedStore.class).toProvider(TelmeLinPersistenceProvider.class).in(Singleton.class);
        bind(PayloadPersistence.class).toProvider(PayloadPersistenceProvider.class).in(Singleton.class);
        bind(TelmeLinPersistence.class).toProvider(AttributePersistenceProvider.class).in(Singleton.class);
        bind(PayloadReader.class).to(PayloadReaderImpl.class).in(Singleton.class);
        bind(FlowStore.class).toProvider(SharedPersistenceProvider.class).in(Singleton.class);

        // When the config disables client events, nothing here forces ClientEventPersistence to be
        // built.
        if (config.getClientEventsConfig().isEnabled()) {
            bind(ClientEventPersistence.class).asEagerSingleton();
        }
        // The caller's registry object itself is shared, the same one handed to BucketRegistry
        // below.
        bind(MetricRegistry.class).toInstance(metrics);
        bind(MetricSet.class).toProvider(ArchiverProvider.class).asEagerSingleton();
        // ExecutorModule looks up this qualified key in the injector it is given and reuses the
        // executor it finds there.
        bind(ListeningScheduledExecutorService.class).annotatedWith(ScheduledPoolExecutor.class)
                .toProvider(PayloadPersistenceCleanupExecutorProvider.class).in(LazySingleton.class);
        bind(DroppedMessageRegistry.class).toProvider(DroppedMessageRegistryProvider.class).in(Singleton.class);
        // Built once while configure runs, hashing with 64-bit xxHash and reporting to the shared
        // registry; consumers must request it with the ClusterQualifier.
        bind(BucketRegistry.class).annotatedWith(ClusterQualifier.class).toInstance(new BucketRegistry("consistent hashing without joining nodes", LongHashFunction.xx(), metrics));
    }
}
