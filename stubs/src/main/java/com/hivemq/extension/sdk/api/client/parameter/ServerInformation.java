/*
 * Stand-in for the extension SDK type ServerInformation (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.client.parameter;

public interface ServerInformation {
}
