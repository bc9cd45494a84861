/*
 * Stand-in for the extension SDK type TimeoutFallback (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.async;

/** What happens to an asynchronous output whose time-out expires. */
public enum TimeoutFallback {
    SUCCESS,
    FAILURE
}
