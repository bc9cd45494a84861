/*
 * Stand-in for the extension SDK type ExtensionMessageCallback (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** Receives the extension messages sent under one identifier. */
public interface ExtensionMessageCallback {

    void receive(@NotNull ExtensionMessage message);
}
