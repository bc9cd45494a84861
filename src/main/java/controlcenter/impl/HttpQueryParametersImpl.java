/*
 * Ordered collection of a request's query parameters in which a name may appear more than once.
 * Each lookup filters the list by exact name on every call; no index is kept.
 */
package controlcenter.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpQueryParameter;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpQueryParameters;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class HttpQueryParametersImpl implements HttpQueryParameters {

    private final @NotNull ImmutableList<HttpQueryParameter> parameters;

    public HttpQueryParametersImpl(final @NotNull ImmutableList<HttpQueryParameter> parameters) {
        this.parameters = parameters;
    }

    @Override
    public Optional<String> getFirst(final @NotNull String name) {
        Preconditions.checkNotNull(name, "Name must never be null");
        // Takes the first match in list order: if ?id=1&id=2 is stored as two entries,
        // getFirst("id") yields "1".
        return parameters.stream().filter(s -> s.getName().equals(name)).findFirst().map(HttpQueryParameter::getValue);
    }

    @Override
    public List<@NotNull String> getAllForName(final @NotNull String name) {
        Preconditions.checkNotNull(name, "Name must never be null");
        // Collects every value for the name, in list order, into a new immutable list, which is
        // empty rather than null when the name is absent.
        return parameters.stream()
                .filter(s -> s.getName().equals(name))
                .map(HttpQueryParameter::getValue)
                .collect(ImmutableList.toImmutableList());
    }

    @Override
    public List<@NotNull HttpQueryParameter> asList() {
        // Returns the stored ImmutableList itself rather than a copy; it cannot be modified
        // through this reference.
        return parameters;
    }

    @Override
    public boolean isEmpty() {
        return parameters.isEmpty();
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HttpQueryParametersImpl)) {
            return false;
        }
        final HttpQueryParametersImpl that = (HttpQueryParametersImpl) o;
        // Two collections are equal only if they hold the same parameters in the same order.
        return Objects.equals(parameters, that.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameters);
    }

    @Override
    public @NotNull String toString() {
        return "HttpQueryParametersImpl{" + "list=" + parameters + '}';
    }

}
