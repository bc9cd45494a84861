/*
 * Immutable name/value pair for one HTTP cookie, with value-based equality so that equal cookies
 * match in lists and hash sets.
 */
package controlcenter.impl;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpCookie;

import java.util.Objects;

/**
 * Implementation of {@link HttpCookie}.
 */

public final class HttpCookieImpl implements HttpCookie {

    private final @NotNull String name;
    private final @NotNull String value;

    public HttpCookieImpl(final @NotNull String name, final @NotNull String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test rejects null and other HttpCookie implementations, so a cookie can
        // equal only an HttpCookieImpl with the same name and value.
        if (!(o instanceof HttpCookieImpl)) {
            return false;
        }
        final HttpCookieImpl that = (HttpCookieImpl) o;
        return Objects.equals(name, that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, which keeps equal cookies hashing alike.
        return Objects.hash(name, value);
    }

    @Override
    public @NotNull String toString() {
        return "HttpCookieImpl{" + "name='" + name + '\'' + ", value='" + value + '\'' + '}';
    }

}
