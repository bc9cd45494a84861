/*
 * Binds the executors that components request by qualifier, plus the persistence bindings
 * installed from PersistenceModule, on top of a parent injector passed in. For each qualifier, the
 * plain ExecutorService form and the Guava listening form go through the same provider class, and
 * the scheduled forms go through a scheduled provider. Objects shared with the parent are fetched
 * from it while configure runs: the shutdown hook registry and possibly the cleanup scheduler. The
 * parent must therefore be fully built first.
 */
package app.guice.modules;

import app.guice.annotations.BlockingExecutor;
import app.guice.annotations.CustomExecutor;
import app.guice.annotations.PoolExecutor;
import app.guice.annotations.SharedExecutor;
import app.guice.annotations.ScheduledPoolExecutor;
import app.guice.annotations.SingleThreadExecutor;
import app.guice.annotations.WorkerExecutor;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.hivemq.bootstrap.ioc.SingletonModule;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigContext;
import core.ExecutorStartup;
import app.executors2.PersistenceExecutorProvider;
import executors.PoolExecutorProvider;
import app.executors2.ScheduledPersistenceExecutorProvider;
import executors.ScheduledPoolExecutorProvider;
import app.executors2.ViewChangeExecutorProvider;
import app.futures.DirectFutureUtils;
import app.futures.FutureUtils;
import app.futures.FutureUtilsBase;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import matcher.MatchingIndex;
import persistence.provider.PayloadPersistenceCleanupExecutorProvider;
import persistence.provider.RetainedBucketExecutorProvider;
import persistence.provider.SharedSubscriptionBucketExecutorProvider;
import shutdown.ShutdownHookRegistry;
import topics.TopicTreeMetricsRegistrar;

public class ExecutorModule extends SingletonModule<Class<ExecutorModule>> {
    /**
     * Parent injector; it is queried during configure, not only stored.
     */
    private final @NotNull Injector injector;
    private final @NotNull ConfigContext config;


    public ExecutorModule(final @NotNull Injector injector, final @NotNull ConfigContext config) {
        super(ExecutorModule.class);
        this.injector = injector;
        this.config = config;
    }


    @Override
    protected void configure() {
       // PersistenceModule receives the same parent injector and config, so it reuses parent
       // instances in the same way.
       install(new PersistenceModule(injector ,config));
        // Resolved from the parent now, so hooks registered by objects built here land in the
        // parent's registry.
        bind(ShutdownHookRegistry.class).toInstance(injector.getInstance(ShutdownHookRegistry.class));
        bind(ExecutorStartup.class).asEagerSingleton();
        bind(ExecutorService.class).annotatedWith(WorkerExecutor.class).toProvider(PersistenceExecutorProvider.class).in(LazySingleton.class);
        bind(ListeningExecutorService.class).annotatedWith(WorkerExecutor.class).toProvider(PersistenceExecutorProvider.class).in(LazySingleton.class);
        bind(ScheduledExecutorService.class).annotatedWith(WorkerExecutor.class).toProvider(ScheduledPersistenceExecutorProvider.class).in(LazySingleton.class);
        bind(ListeningScheduledExecutorService.class).annotatedWith(WorkerExecutor.class).toProvider(ScheduledPersistenceExecutorProvider.class)
                .in(LazySingleton.class);
        bind(ExecutorService.class).annotatedWith(PoolExecutor.class).toProvider(PoolExecutorProvider.class).in(LazySingleton.class);
        bind(ListeningExecutorService.class).annotatedWith(PoolExecutor.class).toProvider(PoolExecutorProvider.class).in(LazySingleton.class);
        bind(ScheduledExecutorService.class).annotatedWith(PoolExecutor.class).toProvider(ScheduledPoolExecutorProvider.class).in(LazySingleton.class);
        bind(ListeningScheduledExecutorService.class).annotatedWith(PoolExecutor.class).toProvider(ScheduledPoolExecutorProvider.class)
                .in(LazySingleton.class);
        // SharedExecutor has only the listening form, served by the same provider class as
        // PoolExecutor.
        bind(ListeningExecutorService.class).annotatedWith(SharedExecutor.class).toProvider(PoolExecutorProvider.class).in(LazySingleton.class);
        bind(ExecutorService.class).annotatedWith(CustomExecutor.class).toProvider(ViewChangeExecutorProvider.class).in(LazySingleton.class);
        bind(ListeningExecutorService.class).annotatedWith(CustomExecutor.class).toProvider(ViewChangeExecutorProvider.class).in(LazySingleton.class);
        bind(ExecutorService.class).annotatedWith(BlockingExecutor.class).toProvider(RetainedBucketExecutorProvider.class).in(LazySingleton.class);
        bind(ListeningExecutorService.class).annotatedWith(BlockingExecutor.class).toProvider(RetainedBucketExecutorProvider.class).in(LazySingleton.class);
        bind(ExecutorService.class).annotatedWith(SingleThreadExecutor.class).toProvider(SharedSubscriptionBucketExecutorProvider.class).in(LazySingleton.class);
        bind(ListeningExecutorService.class).annotatedWith(SingleThreadExecutor.class).toProvider(SharedSubscriptionBucketExecutorProvider.class)
                .in(LazySingleton.class);
        // The cleanup scheduler may already be bound in the parent, as CoreModule does, so it goes
        // through the reuse-or-provide helper.
        bindAnnotatedOrInstance(ListeningScheduledExecutorService.class, PayloadPersistenceCleanupExecutorProvider.class, ScheduledPoolExecutor.class);
        bind(TopicTreeMetricsRegistrar.class).asEagerSingleton();
        bind(MatchingIndex.class).asEagerSingleton();
        // FutureUtilsBase resolves to DirectFutureUtils, created eagerly at startup.
        bind(FutureUtilsBase.class).to(DirectFutureUtils.class).asEagerSingleton();
        // Guice fills FutureUtils' static @Inject members when this injector is created, so static
        // callers use objects from this injector, not the parent.
        requestStaticInjection(FutureUtils.class);
    }


    // Reuses the annotated instance from the parent injector if there is one, otherwise binds the provider.
    private <T> void bindAnnotatedOrInstance(final Class type, final Class provider, final Class annotation) {
        // Asking the parent for the qualified key builds the object under the parent's scope if it
        // was not yet created.
        final var instance = injector.getInstance(Key.get(type, annotation));

        if (instance != null) {
            // toInstance shares the parent's object itself; Guice also injects its members when
            // this injector is created.
            bind(type).annotatedWith(annotation).toInstance(instance);
        } else {
            // Without a parent instance the provider is bound here, giving this injector its own
            // scheduler under LazySingleton.
            bind(type).annotatedWith(annotation).toProvider(provider).in(LazySingleton.class);
        }

    }

}
