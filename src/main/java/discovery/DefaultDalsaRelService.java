/*
 * Implements the extension messaging service by forwarding each call to a DalsaRelBackend and
 * adding the ExtensionClassLoader fixed at construction as the sender context. The class holds no
 * other state, so all registration bookkeeping lives in the backend. getClusterNodeId is the one
 * method that passes through without the loader.
 */
package discovery;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.cluster.messaging.ExtensionMessagingService;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageCallback;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageResponse;

import classloader.ExtensionClassLoader;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * An issued instance of an {@link ExtensionMessagingService} that is bound to an {@link ExtensionClassLoader} context.
 */
public class DefaultDalsaRelService implements ExtensionMessagingService {

    private final @NotNull DalsaRelBackend delegate;
    /**
     * Never reassigned, so a register and a later unregister of the same topic through one
     * instance always hand the backend the same loader.
     */
    private final @NotNull ExtensionClassLoader senderContext;

    public DefaultDalsaRelService(
            final @NotNull DalsaRelBackend backend,
            final @NotNull ExtensionClassLoader senderContext) {
        this.delegate = backend;
        this.senderContext = senderContext;
    }

    @Override
    public void register(@NotNull final String topic, @NotNull final ExtensionMessageCallback callback) {
        delegate.registerCallback(topic, callback, senderContext);
    }

    @Override
    public boolean unregister(@NotNull final String topic) {
        return delegate.unregisterCallback(topic, senderContext);
    }

    @Override
    public @NotNull List<CompletableFuture<ExtensionMessageResponse>> send(
            final @NotNull String topic,
            final @NotNull byte[] payload,
            final @NotNull ExtensionMessageOptions options) {
        // The payload and options go to the backend unchanged, and the backend's list of futures
        // is returned as it stands.
        return delegate.sendMessage(topic, payload, options, senderContext);
    }

    @Override
    public @NotNull String getClusterNodeId() {
        return delegate.getClusterNodeId();
    }
}
