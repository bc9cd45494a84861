/*
 * Stand-in for the extension SDK type ExtensionMessageResponse (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging.parameter;

/** The answer of one cluster node to an extension message. */
public interface ExtensionMessageResponse {
}
