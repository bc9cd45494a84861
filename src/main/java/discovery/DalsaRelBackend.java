/*
 * Declares the cluster messaging backend that DefaultDalsaRelService forwards to. Registration,
 * unregistration and sending each take the calling extension's ExtensionClassLoader, so calls from
 * separate DefaultDalsaRelService instances reach the backend tagged with their own loader.
 */
package discovery;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageCallback;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageResponse;

import responses.ResponseCallback;
import classloader.ExtensionClassLoader;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * An extension messaging service that can be used to send and receive messages to other cluster nodes.
 */
public interface DalsaRelBackend {

    @NotNull String getClusterNodeId();

    void registerCallback(
        final @NotNull String topic,
        final @NotNull ExtensionMessageCallback callback,
        final @NotNull ExtensionClassLoader classLoader);

    /**
     * The boolean result is passed straight back to the extension by
     * DefaultDalsaRelService.unregister.
     */
    boolean unregisterCallback(
        final @NotNull String topic,
        final @NotNull ExtensionClassLoader classLoader);

    @NotNull List<CompletableFuture<ExtensionMessageResponse>> sendMessage(
        final @NotNull String topic,
        final @NotNull byte[] payload,
        final @NotNull ExtensionMessageOptions options,
        final @NotNull ExtensionClassLoader classLoader);

    /**
     * Unlike sendMessage, takes no class loader and reports through a ResponseCallback instead of
     * returning futures; DefaultDalsaRelService does not call it.
     */
    void sendMessageWithListener(
            final @NotNull String topic,
            final @NotNull byte[] payload,
            final @NotNull ExtensionMessageOptions options,
            final @NotNull ResponseCallback callback);
}
