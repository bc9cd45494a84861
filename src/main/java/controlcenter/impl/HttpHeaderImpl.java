/*
 * Immutable name/value pair for a single HTTP header. Equality and hash use both fields, and the
 * name is kept exactly as given, with no case folding.
 */
package controlcenter.impl;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpHeader;

import java.util.Objects;

/**
 * Implementation of {@link HttpHeader}.
 */
public final class HttpHeaderImpl implements HttpHeader {

    private final @NotNull String name;
    private final @NotNull String value;

    public HttpHeaderImpl(final @NotNull String name, final @NotNull String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    @Override
    public @NotNull String getValue() {
        return value;
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        if (this == o) {
            return true;
        }
        // Only another HttpHeaderImpl can compare equal; null fails the instanceof test.
        if (!(o instanceof HttpHeaderImpl)) {
            return false;
        }
        final HttpHeaderImpl that = (HttpHeaderImpl) o;
        return Objects.equals(name, that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal headers always share a hash.
        return Objects.hash(name, value);
    }

    @Override
    public @NotNull String toString() {
        return "HttpHeaderImpl{" + "name='" + name + '\'' + ", value='" + value + '\'' + '}';
    }
}
