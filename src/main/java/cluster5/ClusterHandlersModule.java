package cluster5;

import app.executors2.ProviderRegistry;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import handler.RequestHandler;
import ping.PingRequest;

/**
 * Registers every cluster request handler of the program (app.executors2.ProviderRegistry), so a
 * request this node receives reaches the handler its class names.
 */
public class ClusterHandlersModule extends AbstractModule {

    @Override
    protected void configure() {
        requestInjection(new Installer());
    }

    static class Installer {
        @Inject
        void install(final @NotNull ClusterMessageHandler messageHandler, final @NotNull ProviderRegistry providerRegistry) {
            messageHandler.registerAll(providerRegistry.createProviderMap());
            // a ping is answered at once: its round trip is the latency ClusterLatencyProbe measures
            messageHandler.register(PingRequest.class, (RequestHandler<PingRequest>) (request, response, sender) -> response.reply());
        }
    }
}
