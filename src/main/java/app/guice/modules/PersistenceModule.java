/*
 * Binds persistence stores, registries and async wrappers for the injector that ExecutorModule
 * installs this module into, reusing objects the parent injector already has. The payload and
 * retained-message store classes are chosen from two config type strings. bindOptionalProvider
 * then looks each concrete store up in the parent and binds both the interface and the class to
 * that one object. If nothing comes back, it falls back to a provider class. Client-event bindings
 * switch between a real and a no-op service on the same config flag that CoreModule checks.
 */
package app.guice.modules;

import attributestore.AttributeStoreProvider;
import attributes.AttributeStoreService;
import app.clientevents.ClientEventPersistence;
import app.clientevents.ClientEventService2;
import app.clientevents.ClientEventsManager;
import clientevents.NoOpClientEventService;
import clientqueue.AsyncPersistence;
import clientqueue.ClientQueueImpl;
import clientqueue.ClientQueuePersistence;
import clientqueue.LocalLoadCounter;
import clientqueue.QueuedMessageStore;
import publish2.ClientRegistry;
import clients.ClientRegistryProvider;
import app.clientsession.PersistenceService;
import clientsession.PersistenceServiceProvider;
import app.clientsession.SubscriptionStore2;
import clientsession.SubscriptionStore2Provider;
import com.google.inject.Injector;
import com.google.inject.util.Providers;
import com.hivemq.bootstrap.ioc.SingletonModule;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConfigContext;
import channel.ClientChannelRegistry;
import core.ClientChannelRegistryImpl;
import core.PersistenceContext;
import app.flow.AsyncFlowStore;
import app.flow.AsyncFlowStoreImpl;
import app.flow.FlowStore;
import app.flow.FlowStoreImpl;
import javax.inject.Singleton;
import payload.FileNativePayloadStore;
import payload.PayloadPersistence;
import payload.PayloadPersistenceProvider;
import payload.PayloadReader;
import payload.PayloadReaderImpl;
import payload.RocksPayloadStore;
import persistence.ClientSessionPersistence;
import persistence.TelmeLinPersistence;
import persistence.SubscriptionPersistence;
import persistence.provider.AttributePersistenceProvider;
import persistence.provider.ClientSessionPersistenceProvider;
import persistence.provider.TelmeLinPersistenceProvider;
import persistence.provider.SharedPersistenceProvider;
import providers.SubscriptionPersistenceProvider;
import app.replication.providers.ReplicationStateProvider;
import app.replication.providers.SingletonProvider;
import retained3.AsyncRetainedStore;
import retained.AsyncRetainedStoreProvider;
import retained3.RetainedStore;
import filestore.FileNativeRetainedMessageStore;
import filestore.FileAttributeStore;
import filestore.DefaultRetainedMessageStore;
import session.AsyncAttributeStore;
import session.AttributeStore;
import sessionstore.FileClientSessionStore;
import sessionstore.LocalClientSessionStore;
import sessionstorage.SubscriptionPersistenceImpl;
import storage.PersistenceType;
import services.ClusterService2;
import services.TopicTreeService;

class PersistenceModule extends SingletonModule<Class<PersistenceModule>> {

    private final @NotNull Injector injector;
    private final @NotNull ConfigContext config;

    public PersistenceModule(final @NotNull Injector injector, final @NotNull ConfigContext config) {
        super(PersistenceModule.class);
        this.injector = injector;
        this.config = config;
    }

    @Override
    protected void configure() {
        // Both type strings are read once per configure; only the FILE_NATIVE value changes which
        // class is chosen below.
        final var messageFormat = PersistenceType.fromString(config.getConfigReader().getString("payload-persistence.type"));
        final var telmeLinFormat = PersistenceType.fromString(config.getConfigReader().getString("retained-message-persistence.type"));

        // For example, a retained-message type parsed as FILE_NATIVE picks
        // FileNativeRetainedMessageStore, and any other parsed value picks
        // DefaultRetainedMessageStore. The payload line below works the same way, with
        // RocksPayloadStore as the other choice.
        bindOptionalProvider(RetainedStore.class, telmeLinFormat == PersistenceType.FILE_NATIVE ? FileNativeRetainedMessageStore.class : DefaultRetainedMessageStore.class, TelmeLinPersistenceProvider.class);
        bindOptionalProvider(PayloadPersistence.class, messageFormat == PersistenceType.FILE_NATIVE ? FileNativePayloadStore.class : RocksPayloadStore.class, PayloadPersistenceProvider.class);
        bindOptionalProvider(ClientSessionPersistence.class, FileClientSessionStore.class, ClientSessionPersistenceProvider.class);
        // LocalClientSessionStore links to FileClientSessionStore; when the parent returned a
        // store on the line above, both keys yield that same object.
        bind(LocalClientSessionStore.class).to(FileClientSessionStore.class);
        bindOptionalProvider(SubscriptionPersistence.class, SubscriptionPersistenceImpl.class, SubscriptionPersistenceProvider.class);
        // With a null fallback, LocalLoadCounter gets no binding here if the parent returns
        // nothing for ClientQueuePersistence.
        bindOptionalProvider(LocalLoadCounter.class, ClientQueuePersistence.class, null);

        bindOptionalProvider(TelmeLinPersistence.class, FileAttributeStore.class, AttributePersistenceProvider.class);
        bindOptionalProvider(FlowStore.class, FlowStoreImpl.class, SharedPersistenceProvider.class);


        // Disabled client events leave ClientEventPersistence without a binding from this module.
        if (config.getClientEventsConfig().isEnabled()) {
            bindOptionalProvider(ClientEventPersistence.class, ClientEventPersistence.class, null);
        }

        bind(AsyncRetainedStore.class).toProvider(AsyncRetainedStoreProvider.class).in(LazySingleton.class);
        bind(ClientChannelRegistry.class).to(ClientChannelRegistryImpl.class).in(Singleton.class);
        bind(ClientRegistry.class).toProvider(ClientRegistryProvider.class).in(LazySingleton.class);
        bind(PersistenceService.class).toProvider(PersistenceServiceProvider.class).in(LazySingleton.class);
        bind(SubscriptionStore2.class).toProvider(SubscriptionStore2Provider.class).in(LazySingleton.class);
        bind(ClusterService2.class).toProvider(ReplicationStateProvider.class).in(Singleton.class);
        bind(TopicTreeService.class).toProvider(SingletonProvider.class).in(Singleton.class);

        // AsyncPersistence and QueuedMessageStore both resolve through ClientQueueImpl.
        bind(AsyncFlowStore.class).to(AsyncFlowStoreImpl.class).in(LazySingleton.class);
        bind(AsyncPersistence.class).to(ClientQueueImpl.class).in(LazySingleton.class);
        bind(QueuedMessageStore.class).to(ClientQueueImpl.class).in(LazySingleton.class);
        bind(AttributeStore.class).to(AsyncAttributeStore.class).in(LazySingleton.class);
        bind(AttributeStoreService.class).toProvider(AttributeStoreProvider.class).in(LazySingleton.class);
        // Fully qualified because the imported session.AttributeStore shares the simple name; this
        // second AttributeStore key resolves through AttributeStoreService and so through
        // AttributeStoreProvider.
        bind(attributestore.AttributeStore.class).to(AttributeStoreService.class);

        // These three are taken from the parent while configure runs, so the parent must already
        // be able to build them; this injector then hands out the parent's objects.
        bind(PayloadReader.class).toInstance(injector.getInstance(PayloadReader.class));
        bind(PayloadReaderImpl.class).toInstance(injector.getInstance(PayloadReaderImpl.class));
        bind(PersistenceContext.class).toInstance(injector.getInstance(PersistenceContext.class));
        // Same flag as above: enabled gives ClientEventsManager and disabled gives
        // NoOpClientEventService, so ClientEventService2 is bound either way.
        bind(ClientEventService2.class).to(config.getClientEventsConfig().isEnabled() ? ClientEventsManager.class
                : NoOpClientEventService.class).in(LazySingleton.class);

    }


    // Reuses the instance from the parent injector if there is one, otherwise binds the fallback provider.
    private void bindOptionalProvider(final @NotNull Class type, final @NotNull Class implementation, final @Nullable Class fallbackProvider) {

        // The parent is asked for the concrete class, not the interface, so the object bound below
        // is the one the parent resolves for that class.
        final var instance = injector.getInstance(implementation);

        if (instance != null) {
            // Through a provider, not toInstance: this injector must not inject the parent's object
            // again (its @PostConstruct already ran there and would open the store a second time).
            bind(implementation).toProvider(Providers.of(instance));
            // The interface key gets the same object, so interface and implementation return one
            // shared instance.
            bind(type).toProvider(Providers.of(instance));
        } else if (fallbackProvider != null) {
            // Reached only when the parent returned null; the fallback provider's result is held
            // in singleton scope for this key.
            bind(type).toProvider(fallbackProvider).in(Singleton.class);
        }
    }

}
