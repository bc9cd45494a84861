/*
 * Stand-in for the extension SDK type HttpHeaders (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.http;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import java.util.List;
import java.util.Optional;

/** The headers of an HTTP request. */
public interface HttpHeaders {

    @NotNull Optional<String> getFirst(@NotNull String name);

    @NotNull List<@NotNull String> getAllForName(@NotNull String name);

    @NotNull List<@NotNull HttpHeader> asList();

    boolean isEmpty();
}
