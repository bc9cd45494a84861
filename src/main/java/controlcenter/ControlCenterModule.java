/*
 * Wires the Control Center into Guice by binding each service interface to an implementation or a
 * provider and choosing when it is created. Executors are told apart by binding annotations, so
 * the same ListeningExecutorService type resolves to a different provider for each annotation.
 * Bindings marked asEagerSingleton are built when the injector is created, those in LazySingleton
 * follow that scope, and unscoped ones fall back to Guice defaults. Generic repositories are bound
 * through TypeLiteral so each type argument gets its own implementation.
 */
package controlcenter;

import app.core.ViewRegistry;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import startup.Bootstrap;

import controlcenter.config.ControlCenterConfig;
import controlcenter.config.ControlCenterConfigImpl;

import clients.ClientDetailService;
import clients.HandlerProvider;
import clients.PersistedClient;

import repository.ClientRepository;

import cluster.sharedsubscription.ClusterSharedSubscriptionSource;
import cluster.sharedsubscription.SharedSubscriptionKey;
import cluster.sharedsubscription.SharedSubscriptionLoader;
import cluster.sharedsubscription.SharedSubscriptionProvider;
import cluster.sharedsubscription.SharedSubscriptionService;
import cluster.sharedsubscription.SharedSubscriptionSource;

import app.core.DefaultViewRegistry;

import app.dashboard2.AttentionLogView;
import app.dashboard2.DashboardView;

import audit.AuditSink;
import audit.LogbackAuditSink;

import metrics.dropped.BrabeVexMetricsServiceProvider;
import metrics.dropped.BrabeVexMetricsView;

import minetra.BrabeVexMetrics;
import minetra.BrabeVexMetricsProvider;

import dashboard2.DashboardDataService;
import dashboard2.DashboardDataProvider;
import dashboard2.DashboardSnapshot;

import dashboard.collector.MetricsCollector;
import dashboard.collector.MetricsCollectorProvider;

import executors.ClientInformationExecutor;
import executors.ClientInformationExecutorProvider;
import executors.RetainedInformationExecutor;
import executors.RetainedInformationExecutorProvider;
import executors.SharedSubscriptionInformationExecutor;
import executors.SharedSubscriptionInformationExecutorProvider;

import app.attention.AttentionLog;
import app.attention.AttentionLogProvider;

import app.attention2.AttentionCollector;
import app.attention2.AttentionSource;

import retained2.EntryRecord;
import retained2.TelmeLinPersistenceProvider;
import retained2.TelmeLinStore2;
import retained2.TelmeLinStoreImpl;

public class ControlCenterModule extends AbstractModule{
    @Override
    protected void configure() {
        // Eager, so Bootstrap is constructed while the injector is created rather than on first
        // injection.
        bind(Bootstrap.class).asEagerSingleton();

        bind(ControlCenterConfig.class).to(ControlCenterConfigImpl.class);

        // Resolved through HandlerProvider rather than a constructor, so the provider decides how
        // the service is built.
        bind(ClientDetailService.class).toProvider(HandlerProvider.class).in(LazySingleton.class);

        // The key is the type plus the annotation, so injecting a plain, unannotated
        // ListeningExecutorService does not match this binding.
        bind(ListeningExecutorService.class)
                .annotatedWith(ControlCenterExecutor.class)
                .toProvider(ControlCenterExecutorProvider.class)
                .in(LazySingleton.class);

        // Uses the same annotation as the pool above but a different type, so it is a separate key
        // served by the scheduled provider.
        bind(ListeningScheduledExecutorService.class)
                .annotatedWith(ControlCenterExecutor.class)
                .toProvider(ControlCenterScheduledExecutorProvider.class)
                .in(LazySingleton.class);

        // The frontend pool has its own annotation and provider, so it is a separate pool from the
        // internal one.
        bind(ListeningExecutorService.class)
                .annotatedWith(ControlCenterFrontendExecutor.class)
                .toProvider(ControlCenterFrontendExecutorProvider.class)
                .in(LazySingleton.class);

        // Each information executor has its own annotation and provider, so retained, client and
        // shared-subscription work use separate bindings.
        bind(ListeningExecutorService.class)
                .annotatedWith(RetainedInformationExecutor.class)
                .toProvider(RetainedInformationExecutorProvider.class)
                .in(LazySingleton.class);

        bind(ListeningExecutorService.class)
                .annotatedWith(ClientInformationExecutor.class)
                .toProvider(ClientInformationExecutorProvider.class)
                .in(LazySingleton.class);

        bind(ListeningExecutorService.class)
                .annotatedWith(SharedSubscriptionInformationExecutor.class)
                .toProvider(SharedSubscriptionInformationExecutorProvider.class)
                .in(LazySingleton.class);

        // Both DashboardSnapshot and DashboardDataProvider link to DashboardDataService. Guice
        // attaches the scope to each binding key, so whether the two share one instance depends on
        // how DashboardDataService itself is scoped.
        bind(DashboardSnapshot.class)
                .to(DashboardDataService.class)
                .in(LazySingleton.class);

        bind(DashboardDataProvider.class)
                .to(DashboardDataService.class)
                .in(LazySingleton.class);

        // Collector, attention log and BrabeVexMetrics are created eagerly from their providers,
        // so any exception in those providers surfaces when the injector is created.
        bind(MetricsCollector.class)
                .toProvider(MetricsCollectorProvider.class)
                .asEagerSingleton();

        bind(AttentionLog.class)
                .toProvider(AttentionLogProvider.class)
                .asEagerSingleton();

        bind(AttentionSource.class)
                .to(AttentionCollector.class)
                .in(LazySingleton.class);

        bind(BrabeVexMetricsView.class)
                .toProvider(BrabeVexMetricsServiceProvider.class)
                .in(LazySingleton.class);

        bind(BrabeVexMetrics.class)
                .toProvider(BrabeVexMetricsProvider.class)
                .asEagerSingleton();

        // No scope is given here, so unless the implementation classes carry a scope annotation,
        // Guice makes a new instance for each injection.
        bind(ViewRegistry.class).to(DefaultViewRegistry.class);
        bind(AttentionLogView.class).to(DashboardView.class);

        // Eager, so the audit sink exists before anything asks for it.
        bind(AuditSink.class).to(LogbackAuditSink.class).asEagerSingleton();

        bind(TelmeLinStore2.class)
                .to(TelmeLinStoreImpl.class)
                .in(LazySingleton.class);

        bind(SharedSubscriptionProvider.class)
                .to(SharedSubscriptionService.class)
                .in(LazySingleton.class);

        bind(SharedSubscriptionSource.class)
                .to(ClusterSharedSubscriptionSource.class)
                .in(LazySingleton.class);

        // TypeLiteral keeps the type argument that erasure would drop, so this binding and the two
        // below are three distinct keys.
        bind(new TypeLiteral<ClientRepository<SharedSubscriptionKey>>(){})
                .to(SharedSubscriptionLoader.class)
                .in(LazySingleton.class);

        bind(new TypeLiteral<ClientRepository<EntryRecord>>(){})
                .to(TelmeLinPersistenceProvider.class)
                .in(LazySingleton.class);

        // Written fully qualified because the imported ClientRepository is the one in the
        // repository package; this target is the class of that name in the clients package.
        bind(new TypeLiteral<ClientRepository<PersistedClient>>(){})
                .to(clients.ClientRepository.class)
                .in(LazySingleton.class);


    }


}
