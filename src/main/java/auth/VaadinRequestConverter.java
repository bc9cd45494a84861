/*
 * Copies a Vaadin servlet request into the extension SDK's HttpRequest model. toHttpRequest walks
 * every header name with each of its values, every parameter name with each of its values, and the
 * cookies, adding one name/value entry per pair to an immutable list. The URL, method, whole body,
 * remote host and remote port are taken as they stand. The request must be a VaadinServletRequest,
 * or the first cast throws. Reading the body consumes the request's input stream.
 */
package auth;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpRequest;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServletRequest;

import controlcenter.impl.HttpCookieImpl;
import controlcenter.impl.HttpCookiesImpl;
import controlcenter.impl.HttpHeaderImpl;
import controlcenter.impl.HttpHeadersImpl;
import controlcenter.impl.HttpQueryParameterImpl;
import controlcenter.impl.HttpQueryParametersImpl;
import controlcenter.impl.HttpRequestImpl;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.inject.Singleton;

@Singleton
public class VaadinRequestConverter {

    @NotNull
    public HttpRequest toHttpRequest(@NotNull final VaadinRequest vaadinRequest) throws IOException {
        // Throws ClassCastException for a non-servlet request before anything is read.
        VaadinServletRequest vaadinServletRequest = (VaadinServletRequest) vaadinRequest;

        ImmutableList.Builder headersBuilder = new ImmutableList.Builder<>();
        vaadinRequest.getHeaderNames().asIterator().forEachRemaining(headerName -> {
            // A header sent twice yields two entries with the same name. For example, two Accept
            // lines give two HttpHeaderImpl objects, in the order the container reports them.
            vaadinRequest.getHeaders(headerName).asIterator().forEachRemaining(headerValue -> {
                headersBuilder.add(new HttpHeaderImpl(headerName, headerValue));
            });
        });

        ImmutableList.Builder queryParameterBuilder = new ImmutableList.Builder<>();
        ((VaadinServletRequest) vaadinRequest).getParameterNames().asIterator().forEachRemaining(parameterName -> {
            // Each value of a repeated parameter becomes its own entry, so a=1&a=2 gives two
            // entries both named a.
            Arrays.stream(((VaadinServletRequest) vaadinRequest).getParameterValues(parameterName))
                    .forEach(parameterValue -> {
                        queryParameterBuilder.add(new HttpQueryParameterImpl(parameterName, parameterValue));
                    });
        });

        // getRequestURL leaves out the query string, so this URL holds only scheme, host, port and
        // path, and the parameters travel separately. A malformed URL throws
        // MalformedURLException, which is an IOException.
        URL uri = new URL(vaadinServletRequest.getRequestURL().toString());

        ImmutableList.Builder httpCookieBuilder = new ImmutableList.Builder<>();
        // The servlet API returns null when the request carries no cookies, which leaves the
        // cookie list empty.
        if (vaadinRequest.getCookies() != null) {
            Arrays.stream(vaadinRequest.getCookies()).forEach(cookie -> {
                httpCookieBuilder.add(new HttpCookieImpl(cookie.getName(), cookie.getValue()));
            });
        }

        final HttpHeadersImpl httpHeaders = new HttpHeadersImpl(headersBuilder.build());

        final HttpQueryParametersImpl httpQueryParameters = new HttpQueryParametersImpl(queryParameterBuilder.build());
        final String httpMethod = vaadinRequest.getMethod();

        final HttpCookiesImpl httpCookies = new HttpCookiesImpl(httpCookieBuilder.build());
        // The whole body is read into memory, and ByteBuffer.wrap shares that array rather than
        // copying it.
        return new HttpRequestImpl(uri,
                httpHeaders,
                httpQueryParameters,
                httpMethod,
                httpCookies,
                ByteBuffer.wrap(vaadinRequest.getInputStream().readAllBytes()),
                vaadinRequest.getRemoteHost(),
                vaadinRequest.getRemotePort());
    }
}
