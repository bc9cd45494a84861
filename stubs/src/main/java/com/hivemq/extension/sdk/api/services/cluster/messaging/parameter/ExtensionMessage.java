/*
 * Stand-in for the extension SDK type ExtensionMessage (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/** A message that an extension on another node sent; the receiver may respond once. */
public interface ExtensionMessage {

    void respond(@Nullable byte[] response);

    @NotNull byte[] receive();

    @NotNull ExtensionMessageOptions getExtensionMessageOptions();
}
