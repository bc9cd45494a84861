/*
 * Holds one regex pattern used as a trace filter. Equality and hashing depend on the pattern text,
 * so a set of filters treats equal patterns as one.
 */
package app.trace2;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

public class TraceFilter {

    @JsonProperty("regex")
    @Schema(description = "Regex pattern this filter will trace for.")
    private @Nullable String regex;

    public TraceFilter(final @NotNull String regex) {
        this.regex = regex;
    }

    /**
     * Leaves regex null, so Jackson can then set the annotated field directly.
     */
    public TraceFilter() {

    }
    public @Nullable String getRegex() {
        return regex;
    }

    public static @NotNull TraceFilter of(final @NotNull String regex) {
        return new TraceFilter(regex);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final TraceFilter that = (TraceFilter) o;
        // Objects.equals makes two filters with a null regex equal, and hashCode uses the same
        // field, so equal filters get the same hash.
        return Objects.equals(regex, that.regex);
    }

    @Override
    public int hashCode() {
        return Objects.hash(regex);
    }
}
