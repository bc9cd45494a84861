/*
 * Stand-in for the extension SDK type HttpCookie (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.http;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** One name/value pair of an HTTP request. */
public interface HttpCookie {

    @NotNull String getName();

    @NotNull String getValue();
}
