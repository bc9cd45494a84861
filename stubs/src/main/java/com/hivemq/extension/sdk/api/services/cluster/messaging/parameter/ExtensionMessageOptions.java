/*
 * Stand-in for the extension SDK type ExtensionMessageOptions (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import java.util.Map;

/** Options of an extension message: its broadcast mode and its key/value entries. */
public interface ExtensionMessageOptions {

    @NotNull BroadcastMode getBroadcastMode();

    @NotNull Map<String, String> get();
}
