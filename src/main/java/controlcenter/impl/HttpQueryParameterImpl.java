/*
 * Immutable name/value pair for one query-string parameter, compared by both fields. The value is
 * kept as given; no decoding happens here.
 */
package controlcenter.impl;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpQueryParameter;

import java.util.Objects;

/**
 * Implementation of {@link HttpQueryParameter}.
 */
public final class HttpQueryParameterImpl implements HttpQueryParameter {

    private final @NotNull String name;
    private final @NotNull String value;

    public HttpQueryParameterImpl(final @NotNull String name, final @NotNull String value) {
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
        // Null or any other HttpQueryParameter implementation gives false, even when the name and
        // value match.
        if (!(o instanceof HttpQueryParameterImpl)) {
            return false;
        }
        final HttpQueryParameterImpl that = (HttpQueryParameterImpl) o;
        return Objects.equals(name, that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal parameters hash alike.
        return Objects.hash(name, value);
    }

    @Override
    public @NotNull String toString() {
        return "HttpQueryParameterImpl{" + "name='" + name + '\'' + ", value='" + value + '\'' + '}';
    }
}
