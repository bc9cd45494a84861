package extension.bootstrap;

import classloader.ExtensionClassLoader;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The method names do not match the implementation. publish and unpublish register resources and
 * providers. logEvent removes an extension, and runAsync defers work until the service has
 * started.
 */
public interface EventDispatcher {


    /**
     * Registers an object as a rest resource.
     *
     * @param object The object to register.
     */
    void publish(@NotNull Object object);

    /**
     * Registers an object as a rest provider.
     */
    void unpublish(@NotNull Object object);

    /**
     * Registers an extension resource.
     *
     * @param extensionClassLoader The {@link ExtensionClassLoader} of the extension.
     * @param object               The resource to register.
     */
    void publishTo(
            @NotNull final ExtensionClassLoader extensionClassLoader,
            @NotNull final Object object);

    /**
     * Registers an extension provider.
     *
     * @param extensionClassLoader The {@link ExtensionClassLoader} of the extension.
     * @param object               The provider to register.
     */
    void unpublishFrom(
            @NotNull final ExtensionClassLoader extensionClassLoader,
            @NotNull final Object object);


    /**
     * The implementation passes this string to removeExtension.
     */
    void logEvent(
           @NotNull final String app);

    /**
     * The implementation starts no thread. The runnable goes to whenStarted.
     */
    void runAsync(@NotNull final Runnable runnable);

}
