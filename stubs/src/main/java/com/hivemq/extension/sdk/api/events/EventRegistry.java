/*
 * Stand-in for the extension SDK type EventRegistry (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.events;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

/** Registry for the event listeners of extensions. */
public interface EventRegistry {

    void setClientLifecycleEventListener(@NotNull ClientLifecycleEventListenerProvider provider);
}
