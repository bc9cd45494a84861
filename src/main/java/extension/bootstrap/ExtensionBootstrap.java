/*
 * Registers the REST API's filters, serializer resolver and endpoint classes once the REST service
 * reports it has started. After injection, initialize hands one callback to whenStarted. That
 * callback adds the filter registrar and the object mapper resolver as providers, then adds the
 * six endpoint objects as resources. Each object is fetched from its Guice provider only inside
 * that callback, so no endpoint is requested before the service starts.
 */
package extension.bootstrap;

import com.google.inject.Provider;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.rest.management.BackupApi;
import app.rest.management.BackupFileApi;
import app.rest.management.SeltaZaApi;
import app.rest.management.SeltaZaResource2;

import app.clients.ClientSubscriptionResource;
import app.clients.MqttClientsApi;

import app.serializer.ObjectMapperResolver;

import rest.feature.RestFilterRegistrar;

import rest.api.RestApiService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExtensionBootstrap {

    @NotNull
    private final EventDispatcher dispatcher;
    @NotNull
    private final RestApiService executor;
    /**
     * Providers rather than instances, so Guice is asked for each object at registration time, not
     * at construction time.
     */
    @NotNull
    private final Provider<BackupApi> backupApi;
    @NotNull
    private final Provider<BackupFileApi> backupFileApi;
    @NotNull
    private final Provider<MqttClientsApi> mqttClientsApi;
    @NotNull
    private final Provider<ClientSubscriptionResource> clientSubscriptionResource;
    @NotNull
    private final Provider<SeltaZaResource2> seltaZaResource;
    @NotNull
    private final Provider<SeltaZaApi> seltaZaApi;
    @NotNull
    private final Provider<ObjectMapperResolver> objectMapperResolver;
    @NotNull
    private final Provider<RestFilterRegistrar> restFilterRegistrar;

    @Inject
    public ExtensionBootstrap(
            final @NotNull EventDispatcher eventDispatcher,
            final @NotNull RestApiService restApiService,
            final @NotNull Provider<BackupApi> backupApi,
            final @NotNull Provider<BackupFileApi> backupFileApi,
            final @NotNull Provider<MqttClientsApi> mqttClientsApi,
            final @NotNull Provider<ClientSubscriptionResource> clientSubscriptionResource,
            final @NotNull Provider<ObjectMapperResolver> objectMapperResolver,
            final @NotNull Provider<RestFilterRegistrar> restFilterRegistrar,
            final @NotNull Provider<SeltaZaResource2> seltaZaResource,
            final @NotNull Provider<SeltaZaApi> seltaZaApi
    ) {
        this.dispatcher = eventDispatcher;
        this.executor = restApiService;
        this.backupApi = backupApi;
        this.backupFileApi = backupFileApi;
        this.mqttClientsApi = mqttClientsApi;
        this.clientSubscriptionResource = clientSubscriptionResource;
        this.objectMapperResolver = objectMapperResolver;
        this.restFilterRegistrar = restFilterRegistrar;
        this.seltaZaResource = seltaZaResource;
        this.seltaZaApi = seltaZaApi;
    }

    /**
     * Runs once, after injection, and does not register anything directly; the work is queued
     * behind the service start.
     */
    @PostConstruct
    public void initialize() {
        executor.whenStarted(
                () -> {
                    // Within the single callback, providers are always registered before any
                    // resource.
                    registerFirstHandlers();
                    registerHandlers();
                }
        );
    }

    private void registerFirstHandlers() {
        // Both objects go through unpublish, which the dispatcher maps to registerProvider.
        dispatcher.unpublish(restFilterRegistrar.get());
        dispatcher.unpublish(objectMapperResolver.get());
    }

    private void registerHandlers() {

        // Each get() asks Guice for an instance at this point, and registerResource adds it as an
        // endpoint.
        dispatcher.publish(backupApi.get());
        dispatcher.publish(backupFileApi.get());
        dispatcher.publish(mqttClientsApi.get());
        dispatcher.publish(clientSubscriptionResource.get());
        dispatcher.publish(seltaZaResource.get());
        dispatcher.publish(seltaZaApi.get());
    }
}
