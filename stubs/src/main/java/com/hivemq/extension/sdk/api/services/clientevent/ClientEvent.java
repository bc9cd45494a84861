/*
 * Stand-in for the extension SDK type ClientEvent (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.clientevent;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import java.util.Map;

/** One recorded event in the history of a client. */
public interface ClientEvent {

    @NotNull String getClientId();

    long getTimestamp();

    @NotNull ClientEventType getType();

    @NotNull String getDetail();

    @NotNull Map<@NotNull ClientEventAttribute, @NotNull String> getAttributes();
}
