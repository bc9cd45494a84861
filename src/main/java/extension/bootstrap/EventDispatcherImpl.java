/*
 * Adapts dispatcher calls onto RestApiService and keeps no state beyond the two injected
 * singletons. Each method is a single delegation. The two extension-scoped methods first ask
 * ExtensionManager for the id that belongs to the given class loader, so the service can file the
 * object under that extension.
 */
package extension.bootstrap;

import extensions.ExtensionManager;

import classloader.ExtensionClassLoader;

import rest.api.RestApiService;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EventDispatcherImpl implements EventDispatcher {

    @NotNull private final RestApiService restApiService;
    @NotNull private final ExtensionManager extensionManager;

    @Inject
    public EventDispatcherImpl(
            final @NotNull RestApiService restApiService,
            final @NotNull ExtensionManager extensionManager) {
        this.restApiService = restApiService;
        this.extensionManager = extensionManager;

    }

    @Override
    public void publish(final @NotNull Object object) {
        restApiService.registerResource(object);
    }

    @Override
    public void unpublish(final @NotNull Object object) {
        // This goes to registerProvider, not to a removal call, so the object is added to the REST
        // application as a provider.
        restApiService.registerProvider(object);
    }

    @Override
    public void publishTo(
            final @NotNull ExtensionClassLoader extensionClassLoader,
            final @NotNull Object object) {

        // The id lookup runs on every call, and the class loader is passed on together with the
        // id.
        restApiService.registerExtensionResource(extensionManager.getExtensionId(extensionClassLoader), extensionClassLoader, object);
    }

    @Override
    public void unpublishFrom(
            final @NotNull ExtensionClassLoader extensionClassLoader,
            final @NotNull Object object) {

        restApiService.registerExtensionProvider(extensionManager.getExtensionId(extensionClassLoader), extensionClassLoader, object);
    }

    @Override
    public void logEvent(final @NotNull String endpointPath) {
        // The path argument is handed to the service as the identifier of the extension to remove.
        restApiService.removeExtension(endpointPath);
    }

    @Override
    public void runAsync(final @NotNull Runnable runnable) {
        // Nothing runs here; the runnable is only handed to the service's whenStarted hook.
        restApiService.whenStarted(runnable);
    }
}
