/*
 * Read-only view over an ordered list of cookies given by the caller. Lookups scan the list
 * linearly, and equality delegates to the list.
 */
package controlcenter.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpCookie;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpCookies;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Implementation of {@link HttpCookies}.
 */
public final class HttpCookiesImpl implements HttpCookies {

    private final @NotNull ImmutableList<HttpCookie> cookies;

    public HttpCookiesImpl(final @NotNull ImmutableList<HttpCookie> cookies) {
        this.cookies = cookies;
    }

    @Override
    public Optional<String> get(final @NotNull String name) {
        Preconditions.checkNotNull(name, "Name must never be null");
        // The name match is exact and case-sensitive, and with duplicate names the earliest cookie
        // wins: for [a=1, a=2], get("a") gives Optional of "1". A missing name gives an empty
        // Optional.
        return cookies.stream().filter(c -> c.getName().equals(name)).findFirst().map(HttpCookie::getValue);
    }

    @Override
    public List<@NotNull HttpCookie> asList() {
        // The result is an ImmutableList, so callers cannot change the stored cookies through it.
        return ImmutableList.copyOf(cookies);
    }

    @Override
    public boolean isEmpty() {
        return cookies.isEmpty();
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HttpCookiesImpl)) {
            return false;
        }
        final HttpCookiesImpl that = (HttpCookiesImpl) o;
        // Equal only when both lists hold equal cookies in the same order.
        return Objects.equals(cookies, that.cookies);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cookies);
    }

    @Override
    public @NotNull String toString() {
        return "HttpCookiesImpl{" + "list=" + cookies + '}';
    }
}
