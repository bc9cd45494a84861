package rest.api;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Lifecycle and registration contract for the REST API. Registrations made under one extension id
 * are grouped together, so that removeExtension can drop all of them at once. Resources and
 * providers registered without an id stay until the service is stopped.
 */
public interface RestApiService {

    /**
     * Starts the {@link RestApiService}.
     */
    void start();

    /**
     * Stops the {@link RestApiService}.
     */
    void stop();

    /**
     * Sets a runnable which is executed after the RestApiService is started.
     * When the RestApiService is already started it is executed immediately.
     *
     * @param runnable the task
     */
    void whenStarted(@NotNull Runnable runnable);

    /**
     * Registers a HiveMQ resource inside the jax-rs deployment
     * @param resource the jax-rs annotated resource
     */
    void registerResource(@NotNull Object resource);

    /**
     * Registers a jax-rs provider
     * @param provider the provider object
     */
    void registerProvider(@NotNull Object provider);

    /**
     * Registers a HiveMQ Extension specific Resource
     * @param id the extension id
     * @param classLoader the extension classloader
     * @param resource the extension resource
     */
    void registerExtensionResource(@NotNull String id, @NotNull ClassLoader classLoader, @NotNull Object resource);

    /**
     * Registers a HiveMQ Extension specific jax-rs provider
     * @param id the extension id
     * @param classLoader the extension classloader
     * @param singleton the extension singleton
     */
    void registerExtensionProvider(@NotNull String id, @NotNull ClassLoader classLoader, @NotNull Object singleton);

    /**
     * Removes an extension deployment
     * @param id the extension id
     */
    void removeExtension(@NotNull String id);
}
