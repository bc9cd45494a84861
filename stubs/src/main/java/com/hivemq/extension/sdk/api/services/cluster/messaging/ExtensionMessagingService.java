/*
 * Stand-in for the extension SDK type ExtensionMessagingService (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageCallback;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Lets extensions send messages to the extensions on the other cluster nodes. */
public interface ExtensionMessagingService {

    void register(@NotNull String identifier, @NotNull ExtensionMessageCallback callback);

    boolean unregister(@NotNull String identifier);

    @NotNull List<CompletableFuture<ExtensionMessageResponse>> send(
            @NotNull String identifier,
            @NotNull byte[] message,
            @NotNull ExtensionMessageOptions options);

    @NotNull String getClusterNodeId();
}
