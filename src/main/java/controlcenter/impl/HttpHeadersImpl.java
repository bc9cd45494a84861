/*
 * Holds a request's headers as an ordered list in which a name may repeat. getFirst and
 * getAllForName both filter this list by exact, case-sensitive name, so "Content-Type" and
 * "content-type" count as different names.
 */
package controlcenter.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpHeader;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpHeaders;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class HttpHeadersImpl implements HttpHeaders {

    private final @NotNull ImmutableList<HttpHeader> headers;

    public HttpHeadersImpl(final @NotNull ImmutableList<HttpHeader> headers) {
        this.headers = headers;
    }

    @Override
    public Optional<String> getFirst(final @NotNull String name) {
        Preconditions.checkNotNull(name, "Name must never be null");
        // Gives the value of the first header in list order with this name, or an empty Optional
        // if there is none.
        return headers.stream().filter(s -> s.getName().equals(name)).findFirst().map(HttpHeader::getValue);
    }

    @Override
    public List<@NotNull String> getAllForName(final @NotNull String name) {
        Preconditions.checkNotNull(name, "Name must never be null");
        // Keeps every match in list order: for [X=a, Y=b, X=c], getAllForName("X") returns [a, c].
        // An absent name returns an empty immutable list, never null.
        return headers.stream()
                .filter(s -> s.getName().equals(name))
                .map(HttpHeader::getValue)
                .collect(ImmutableList.toImmutableList());
    }

    @Override
    public List<@NotNull HttpHeader> asList() {
        return ImmutableList.copyOf(headers);
    }

    @Override
    public boolean isEmpty() {
        return headers.isEmpty();
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HttpHeadersImpl)) {
            return false;
        }
        final HttpHeadersImpl that = (HttpHeadersImpl) o;
        // Order matters here: the same headers listed in a different order are not equal.
        return Objects.equals(headers, that.headers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(headers);
    }

    @Override
    public @NotNull String toString() {
        return "HttpHeadersImpl{" + "list=" + headers + '}';
    }

}
