/*
 * Dependency-injection module that maps the broker's extension SDK and internal interfaces to the
 * classes that serve them. The scope on each binding decides how instances are shared:
 * LazySingleton and Singleton bindings share one instance, and unscoped bindings give each
 * injection a new one. Three single-thread executors are built eagerly while configure runs. Each
 * is wrapped for metrics against the registry passed to the constructor and bound as a ready
 * instance under a marker annotation. A zero-based AtomicLong is bound the same way as one shared
 * object. The constructor must store the registry before configure runs, because the executor
 * factories read it.
 */
package app.injection;

import publish2.PublishInterceptor;
import publish2.PublishRouter;
import publish2.PublishRouterImpl;
import publish2.PublishService2;
import cluster.ClusterMessageSender;
import cluster.ClusterMessageSenderImpl;
import cluster.TimerTaskScheduler;
import cluster.TimerTaskSchedulerImpl;

import com.codahale.metrics.InstrumentedScheduledExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.ioc.SingletonModule;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.client.parameter.ServerInformation;
import com.hivemq.extension.sdk.api.events.EventRegistry;
import com.hivemq.extension.sdk.api.services.admin.AdminService;
import com.hivemq.extension.sdk.api.services.auth.SecurityRegistry;
import com.hivemq.extension.sdk.api.services.builder.PublishBuilder;
import com.hivemq.extension.sdk.api.services.builder.RetainedPublishBuilder;
import com.hivemq.extension.sdk.api.services.builder.TopicPermissionBuilder;
import com.hivemq.extension.sdk.api.services.builder.TopicSubscriptionBuilder;
import com.hivemq.extension.sdk.api.services.builder.WillPublishBuilder;
import com.hivemq.extension.sdk.api.services.builders.ConsumerOptionsBuilder;
import com.hivemq.extension.sdk.api.services.builders.ExtensionMessageOptionsBuilder;
import com.hivemq.extension.sdk.api.services.builders.publish.EnterprisePublishBuilder;
import com.hivemq.extension.sdk.api.services.builders.publish.EnterpriseRetainedPublishBuilder;
import com.hivemq.extension.sdk.api.services.builders.publish.EnterpriseWillPublishBuilder;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEventService;
import com.hivemq.extension.sdk.api.services.cluster.ClusterService;
import com.hivemq.extension.sdk.api.services.controlcenter.builder.ControlCenterPermissionBuilder;
import com.hivemq.extension.sdk.api.services.interceptor.GlobalInterceptorRegistry;
import com.hivemq.extension.sdk.api.services.intializer.InitializerRegistry;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.extension.sdk.api.services.publish.RetainedMessageStore;
import com.hivemq.extension.sdk.api.services.session.ClientService;
import com.hivemq.extension.sdk.api.services.session.SessionAttributeStore;
import com.hivemq.extension.sdk.api.services.subscription.SubscriptionStore;

import app.runtime.ThreadFactories;

import bindings.MemberOrParamBinding;
import bindings.MemberOrParamBindingSecondary;
import bindings.ParamBinding;
import bindings.ParamBindingSecondary;

import consumer.ConsumerOptionsBuilderImpl;
import consumer.ConsumerQueueRegistry;
import consumer.DefaultConsumerExecutors;
import consumer.SharedSubscriptionService;
import consumer.SharedSubscriptionServiceImpl;

import config2.ConfigReader;
import broker.ConfigReaderImpl;
import broker.ConfigWriter;
import broker.ConnectionLimiter;
import broker.ConnectionLimiterImpl;
import broker.ListenerRegistry;
import broker.ListenerRegistryImpl;
import broker.MetricsRecorder;
import broker.MetricsRecorderImpl;
import shutdown.ShutdownHook;
import broker.ShutdownHookImpl;
import broker.ThrottleController;

import admin.AdminServiceImpl;

import security.AuthProvider;
import security.AuthProviderImpl;
import security.SecurityChecker;
import security.SecurityCheckerImpl;
import security.SecurityRegistryImpl;

import builders.ControlCenterPermissionBuilderImpl;
import builders.ExtensionMessageOptionsBuilderImpl;
import builders.PublishBuilderImpl;
import builders.RetainedPublishBuilderImpl;
import builders.TopicPermissionBuilderImpl;
import builders.TopicSubscriptionBuilderImpl;
import builders.WillPublishBuilderImpl;

import discovery.DalsaRelBackend;
import discovery.DefaultClusterService;
import discovery.MessagingServiceImpl;

import app.controlcenter.AuthenticatorRegistry;
import app.controlcenter.AuthenticatorRegistryImpl;

import auth.AuthContext;
import context.AuthExecutor;
import context.ContextRegistryImpl;
import context.ExtensionContextImpl;

import initializer.InitializerRegistryImpl;
import initializer.Initializers;
import initializer.InitializersImpl;

import handlers.SomeFactory;
import handlers.SomeFactoryImpl;
import handlers.SomeHandler;
import handlers.SomeHandlerImpl;

import event.registry.ClientLifecycleEventRegistry;
import event.registry.ClientLifecycleListenerRegistry;
import event.registry.DefaultClientLifecycleListenerRegistry;

import interceptors.GlobalInterceptorRegistryImpl;
import interceptors.InterceptorChain;
import interceptors.InterceptorChainImpl;

import publish.PublishServiceImpl;
import retained2.TelmeLinStoreImpl;

import collectors.SomeCollector;
import collectors.SomeCollectorImpl;

import session.ClientServiceImpl;
import session.SessionAttributeStoreImpl;

import subscription.SubscriptionStoreImpl;

import instrumentation.InstrumentedExecutorService2;

import server.ServerInformationImpl;

import app.clientevents.ClientEventServiceImpl;

import app.controlcenter.ControlCenterImpl;
import app.controlcenter.ControlCenterService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Singleton;

/**
 * Parameterised with and constructed from its own class object; its only state is the metric
 * registry used by the executor factories.
 */
public class ServicesModule extends SingletonModule<Class<ServicesModule>> {
    /**
     * Registry that all three executors report to; it is read only by the create methods invoked
     * from configure.
     */
    @NotNull private final MetricRegistry metricRegistry;

    public ServicesModule(@NotNull MetricRegistry metricRegistry) {
        super(ServicesModule.class);
        this.metricRegistry = metricRegistry;
    }

    /**
     * Each call builds three new executors as a side effect of evaluating the toInstance
     * arguments, so configuring the module twice yields two sets of executors.
     */
    @Override
    protected void configure() {
        // Bindings without an in(...) clause, like these, are unscoped, so every injection point
        // gets a freshly constructed implementation.
        bind(ClusterMessageSender.class).to(ClusterMessageSenderImpl.class);
        bind(TimerTaskScheduler.class).to(TimerTaskSchedulerImpl.class);
        bind(ListenerRegistry.class).to(ListenerRegistryImpl.class);
        bind(ConnectionLimiter.class).to(ConnectionLimiterImpl.class);
        bind(ThrottleController.class).to(ConfigReader.class);
        bind(ConfigReaderImpl.class).to(ConfigWriter.class);
        bind(MetricsRecorder.class).to(MetricsRecorderImpl.class);
        bind(SecurityChecker.class).to(SecurityCheckerImpl.class);
        bind(AuthProvider.class).to(AuthProviderImpl.class);
        bind(SecurityRegistry.class).to(SecurityRegistryImpl.class);
        // toInstance hands over one executor created at configure time rather than on demand, and
        // every injection point marked MemberOrParamBinding shares that object.
        bind(ScheduledExecutorService.class).annotatedWith(MemberOrParamBinding.class)
            .toInstance(createFilesystemWatchExecutor());
        // A plain, non-scheduled ExecutorService keyed by ParamBindingSecondary, holding the
        // start-stop executor.
        bind(ExecutorService.class).annotatedWith(ParamBindingSecondary.class)
            .toInstance(createStartStopExecutor());
        bind(AuthExecutor.class).to(ContextRegistryImpl.class);
        bind(AuthContext.class).to(ExtensionContextImpl.class);
        bind(InitializerRegistry.class).to(InitializerRegistryImpl.class);
        // Initializers and ServerInformation are LazySingleton-scoped, so all injections share one
        // instance, unlike the unscoped InitializerRegistry above.
        bind(Initializers.class).to(InitializersImpl.class).in(LazySingleton.class);
        bind(ServerInformation.class).to(ServerInformationImpl.class).in(LazySingleton.class);
        // A single AtomicLong starting at 0 is shared by every injection point annotated
        // MemberOrParamBindingSecondary; nothing in this module resets it.
        bind(AtomicLong.class).annotatedWith(MemberOrParamBindingSecondary.class).toInstance(new AtomicLong(0L));
        bind(RetainedMessageStore.class).to(TelmeLinStoreImpl.class).in(LazySingleton.class);
        bind(ClientService.class).to(ClientServiceImpl.class).in(LazySingleton.class);
        bind(RetainedPublishBuilder.class).to(RetainedPublishBuilderImpl.class);
        bind(SubscriptionStore.class).to(SubscriptionStoreImpl.class).in(LazySingleton.class);
        bind(TopicSubscriptionBuilder.class).to(TopicSubscriptionBuilderImpl.class);
        bind(TopicPermissionBuilder.class).to(TopicPermissionBuilderImpl.class);
        bind(ConsumerOptionsBuilder.class).to(ConsumerOptionsBuilderImpl.class);
        bind(ShutdownHook.class).to(ShutdownHookImpl.class);
        // Second ScheduledExecutorService binding, told apart from the first only by the
        // ParamBinding annotation; repeating the same type and annotation pair would make the
        // injector reject the module.
        bind(ScheduledExecutorService.class).annotatedWith(ParamBinding.class)
            .toInstance(createClusterDiscoveryExecutor());
        bind(ClusterService.class).to(DefaultClusterService.class).in(LazySingleton.class);
        bind(PublishService.class).to(PublishServiceImpl.class).in(LazySingleton.class);
        bind(PublishBuilder.class).to(PublishBuilderImpl.class);
        bind(PublishRouter.class).to(PublishRouterImpl.class).in(LazySingleton.class);
        bind(PublishInterceptor.class).to(PublishService2.class).in(LazySingleton.class);
        bind(WillPublishBuilder.class).to(WillPublishBuilderImpl.class);
        // EventRegistry is the only binding here scoped with the standard javax.inject Singleton
        // rather than LazySingleton; it still yields one instance per injector.
        bind(EventRegistry.class).to(ClientLifecycleEventRegistry.class).in(Singleton.class);
        bind(ClientLifecycleListenerRegistry.class).to(DefaultClientLifecycleListenerRegistry.class).in(LazySingleton.class);
        bind(ControlCenterService.class).to(ControlCenterImpl.class).in(LazySingleton.class);
        bind(SharedSubscriptionService.class).to(SharedSubscriptionServiceImpl.class).in(LazySingleton.class);
        bind(ConsumerQueueRegistry.class).to(DefaultConsumerExecutors.class).in(LazySingleton.class);
        bind(DalsaRelBackend.class).to(MessagingServiceImpl.class).in(LazySingleton.class);
        bind(ExtensionMessageOptionsBuilder.class).to(ExtensionMessageOptionsBuilderImpl.class);
        bind(SomeFactory.class).to(SomeFactoryImpl.class);
        bind(SomeHandler.class).to(SomeHandlerImpl.class);
        bind(GlobalInterceptorRegistry.class).to(GlobalInterceptorRegistryImpl.class).in(LazySingleton.class);
        bind(InterceptorChain.class).to(InterceptorChainImpl.class).in(LazySingleton.class);
        bind(AdminService.class).to(AdminServiceImpl.class).in(LazySingleton.class);
        bind(SessionAttributeStore.class).to(SessionAttributeStoreImpl.class).in(LazySingleton.class);
        bind(ControlCenterPermissionBuilder.class).to(ControlCenterPermissionBuilderImpl.class);
        bind(AuthenticatorRegistry.class).to(AuthenticatorRegistryImpl.class).in(LazySingleton.class);
        bind(ClientEventService.class).to(ClientEventServiceImpl.class).in(LazySingleton.class);
        bind(SomeCollector.class).to(SomeCollectorImpl.class).in(LazySingleton.class);
        // The Enterprise builder interfaces reuse the implementation classes of PublishBuilder,
        // WillPublishBuilder and RetainedPublishBuilder, and like them stay unscoped, so asking
        // for either interface produces a new builder.
        bind(EnterprisePublishBuilder.class).to(PublishBuilderImpl.class);
        bind(EnterpriseWillPublishBuilder.class).to(WillPublishBuilderImpl.class);
        bind(EnterpriseRetainedPublishBuilder.class).to(RetainedPublishBuilderImpl.class);
    }

    /**
     * A single-thread scheduler, so its tasks run one at a time; the Dropwizard wrapper records
     * task metrics in metricRegistry under the given name.
     */
    @NotNull
    private ScheduledExecutorService createFilesystemWatchExecutor() {
        ScheduledExecutorService pure = Executors.newSingleThreadScheduledExecutor(
            ThreadFactories.named("extension-filesystem-watch-executor"));
        return new InstrumentedScheduledExecutorService(pure, metricRegistry,
            "com.hivemq.extensions.filesystem-watch-executor");
    }

    /**
     * Same pattern without scheduling: one thread, so submitted tasks run sequentially in
     * submission order, wrapped by InstrumentedExecutorService2 with the registry and metric name.
     */
    @NotNull
    private ExecutorService createStartStopExecutor() {
        ExecutorService pure = Executors.newSingleThreadExecutor(
            ThreadFactories.named("extension-start-stop-executor"));
        return new InstrumentedExecutorService2(pure, metricRegistry,
            "com.hivemq.extensions.start-stop-executor");
    }

    /**
     * Third single-thread scheduler, bound under ParamBinding; its own thread and metric names
     * keep its work and figures apart from the filesystem-watch executor.
     */
    @NotNull
    private ScheduledExecutorService createClusterDiscoveryExecutor() {
        ScheduledExecutorService pure = Executors.newSingleThreadScheduledExecutor(
            ThreadFactories.named("extension-cluster-discovery-executor"));
        return new InstrumentedScheduledExecutorService(pure, metricRegistry,
            "com.hivemq.extensions.cluster-discovery-executor");
    }
}
