/*
 * Stand-in for the extension SDK type HttpRequest (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.http;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import java.net.URL;
import java.nio.ByteBuffer;

/** An HTTP request to the control center, as extensions see it. */
public interface HttpRequest {

    @NotNull URL getUrl();

    @NotNull String getHttpMethod();

    @NotNull ByteBuffer getBody();

    @NotNull String getSourceIp();

    int getSourcePort();

    @NotNull HttpCookies getCookies();

    @NotNull HttpHeaders getHeaders();

    @NotNull HttpQueryParameters getQueryParameters();
}
