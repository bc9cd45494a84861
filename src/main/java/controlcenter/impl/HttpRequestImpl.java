/*
 * Immutable snapshot of one HTTP request: URL, method, headers, query parameters, cookies, body
 * and the client's address. The collections are kept as the concrete Impl types of this package.
 * Each one is reachable through an SDK-typed getter and through an accessor that returns the
 * concrete type, and both hand back the same object.
 */
package controlcenter.impl;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpCookies;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpHeaders;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpQueryParameters;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpRequest;

import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Implementation of {@link HttpRequest}.
 */
public class HttpRequestImpl implements HttpRequest {

    private final @NotNull URL url;
    private final @NotNull HttpHeadersImpl headers;
    private final @NotNull HttpQueryParametersImpl queryParams;
    private final @NotNull String httpMethod;
    private final @NotNull HttpCookiesImpl cookies;
    /**
     * The buffer is shared with whoever built the request. getBody only hands out read-only views,
     * so readers cannot change its contents.
     */
    private final @NotNull ByteBuffer body;
    private final @NotNull String sourceIp;
    private final int sourcePort;

    public HttpRequestImpl(final @NotNull URL url, final @NotNull HttpHeadersImpl headers,
            final @NotNull HttpQueryParametersImpl queryParams, final @NotNull String httpMethod,
            final @NotNull HttpCookiesImpl cookies, final @NotNull ByteBuffer body, final @NotNull String sourceIp,
            final int sourcePort) {
        this.url = url;
        this.headers = headers;
        this.queryParams = queryParams;
        this.httpMethod = httpMethod;
        this.cookies = cookies;
        this.body = body;
        this.sourceIp = sourceIp;
        this.sourcePort = sourcePort;
    }

    @Override
    public @NotNull URL getUrl() {
        return url;
    }

    /**
     * Returns the concrete type for code that needs Impl members; getHeaders returns this same
     * object typed as the SDK interface.
     */
    public @NotNull HttpHeadersImpl headersImpl() {
        return headers;
    }

    public @NotNull HttpQueryParametersImpl queryParamsImpl() {
        return queryParams;
    }

    @Override
    public @NotNull String getHttpMethod() {
        return httpMethod;
    }

    public @NotNull HttpCookiesImpl cookiesImpl() {
        return cookies;
    }

    @Override
    public @NotNull ByteBuffer getBody() {
        // Each call makes a new read-only view whose position and limit start from the stored
        // buffer's. Reading one view therefore does not move another view or the original.
        return body.asReadOnlyBuffer();
    }

    @Override
    public @NotNull String getSourceIp() {
        return sourceIp;
    }

    @Override
    public int getSourcePort() {
        return sourcePort;
    }

    @Override
    public String toString() {
        // The body appears as the ByteBuffer's own toString, which shows position, limit and
        // capacity but not the bytes.
        return "HttpRequestImpl{" + "url=" + url + ", headers=" + headers + ", queryParams=" + queryParams +
                ", httpMethod='" + httpMethod + '\'' + ", cookies=" + cookies + ", requestBody=" + body +
                ", sourceIp='" + sourceIp + '\'' + ", sourcePort=" + sourcePort + '}';
    }

    @Override
    public @NotNull HttpCookies getCookies() {
        return cookiesImpl();
    }

    @Override
    public @NotNull HttpHeaders getHeaders() {
        return headersImpl();
    }

    @Override
    public @NotNull HttpQueryParameters getQueryParameters() {
        return queryParamsImpl();
    }
}
