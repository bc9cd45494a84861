/*
 * Adapts DefaultClusterService to the shutdown hook contract: running the hook calls the service's
 * shutdown, which destroys every registered discovery callback and then shuts down the executor.
 */
package discovery;

import shutdown.ShutdownHook;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ClusterServiceShutdownHook implements ShutdownHook {

    private final @NotNull DefaultClusterService service;

    ClusterServiceShutdownHook(final @NotNull DefaultClusterService service) {
        this.service = service;
    }

    @Override
    public @NotNull String name() {
        return "Extension cluster service shutdown";
    }

    @Override
    public @NotNull ShutdownPriority priority() {
        return ShutdownPriority.FIRST;
    }

    @Override
    public void run() {
        service.shutdown();
    }
}
