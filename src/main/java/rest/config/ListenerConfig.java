package rest.config;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * One HTTP listener of the REST API: the port and the address it binds to.
 */
public class ListenerConfig {

    private final int port;
    private final @NotNull String host;

    public ListenerConfig(final int port, final @NotNull String host) {
        this.port = port;
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public @NotNull String getHost() {
        return host;
    }
}
