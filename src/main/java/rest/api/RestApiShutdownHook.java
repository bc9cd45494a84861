/*
 * Adapts a REST API service to the shutdown hook contract, reporting a fixed name and HIGH
 * priority and stopping the service when run.
 */
package rest.api;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import shutdown.ShutdownHook;

public class RestApiShutdownHook implements ShutdownHook {

    private final @NotNull RestApiService restApiService;

    public RestApiShutdownHook(final @NotNull RestApiService restApiService) {
        this.restApiService = restApiService;
    }

    @Override
    public @NotNull String name() {
        return "REST API shutdown";
    }

    @Override
    public @NotNull ShutdownPriority priority() {
        return ShutdownPriority.HIGH;
    }

    @Override
    public void run() {
        // Delegates entirely to the service's stop().
        restApiService.stop();
    }

}
