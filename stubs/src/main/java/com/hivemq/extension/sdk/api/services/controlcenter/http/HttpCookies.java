/*
 * Stand-in for the extension SDK type HttpCookies (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.http;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import java.util.List;
import java.util.Optional;

/** The cookies of an HTTP request. */
public interface HttpCookies {

    @NotNull Optional<String> get(@NotNull String name);

    @NotNull List<@NotNull HttpCookie> asList();

    boolean isEmpty();
}
