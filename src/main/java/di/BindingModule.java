/*
 * Guice module wiring the REST API, event dispatch and resource interfaces to their
 * implementations, creating ExtensionBootstrap when the injector starts and supplying the
 * annotated worker executor from WorkerExecutorProvider.
 */
package di;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.AbstractModule;

import app.rest.management.BackupApi;
import app.rest.management.BackupFileApi;
import app.rest.management.BackupFileResource;
import app.rest.management.BackupResource;
import app.rest.management.SeltaZaApi;
import app.rest.management.SeltaZaResource;
import app.rest.management.SeltaZaResource2;
import app.rest.management.SeltaZaResourceImpl;

import app.clients.ClientSubscriptionResource;
import app.clients.ClientSubscriptionResourceImpl;
import app.clients.MqttClientsApi;
import app.clients.ClientResourceImpl;

import rest.api.RestApiService;
import rest.api.RestApiServer;

import extension.bootstrap.EventDispatcher;
import extension.bootstrap.EventDispatcherImpl;
import extension.bootstrap.ExtensionBootstrap;

public class BindingModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(RestApiService.class).to(RestApiServer.class);

        bind(EventDispatcher.class).to(EventDispatcherImpl.class);

        // Eager singleton: built as soon as the injector is created, not on first request.
        bind(ExtensionBootstrap.class).asEagerSingleton();

        // Only injection points marked WorkerExecutorBinding receive this pool; the provider is
        // obtained through the injector, so its own constructor dependencies are injected.
        bind(ListeningExecutorService.class).annotatedWith(WorkerExecutorBinding.class).toProvider(WorkerExecutorProvider.class);

        bind(BackupApi.class).to(BackupResource.class);
        bind(BackupFileApi.class).to(BackupFileResource.class);
        bind(MqttClientsApi.class).to(ClientResourceImpl.class);
        bind(ClientSubscriptionResource.class).to(ClientSubscriptionResourceImpl.class);
        // SeltaZaResource2 and SeltaZaApi are separate bindings to different classes.
        bind(SeltaZaResource2.class).to(SeltaZaResourceImpl.class);
        bind(SeltaZaApi.class).to(SeltaZaResource.class);
    }
}
