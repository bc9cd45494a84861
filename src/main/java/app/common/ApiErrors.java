/*
 * Error body that lists ApiError entries under an errors key.
 */
package app.common;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Arrays;
import java.util.List;

public class ApiErrors {

    @JsonProperty("errors")
    private final @NotNull List<@NotNull ApiError> errors;

    public ApiErrors(final @NotNull ApiError... errors) {
        // Arrays.asList returns a fixed-size list backed by the varargs array, and an empty call
        // yields an empty list.
        this.errors = Arrays.asList(errors);
    }

    public @NotNull List<@NotNull ApiError> getErrors() {
        return errors;
    }
}
