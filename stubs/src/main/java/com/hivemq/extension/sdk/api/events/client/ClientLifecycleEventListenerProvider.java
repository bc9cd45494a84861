/*
 * Stand-in for the extension SDK type ClientLifecycleEventListenerProvider (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.events.client;

public interface ClientLifecycleEventListenerProvider {
}
