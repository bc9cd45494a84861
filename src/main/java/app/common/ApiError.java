/*
 * A single error entry with a title and an optional detail, written through the annotated fields.
 * It has no JsonCreator, so it is built in code, and ApiErrors groups these entries into a
 * response body.
 */
package app.common;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import io.swagger.v3.oas.annotations.media.Schema;

public class ApiError {

    @JsonProperty("title")
    @Schema(description = "The type of this error")
    private final @NotNull String title;

    @JsonProperty("detail")
    @Schema(description = "Detailed contextual description of this error")
    private final @Nullable String detail;

    /**
     * Stores both values unchanged; a null detail is allowed and is still written as the detail
     * property.
     */
    public ApiError(final @NotNull String title, final @Nullable String detail) {
        this.title = title;
        this.detail = detail;
    }

    public @NotNull String getTitle() {
        return title;
    }

    public @Nullable String getDetail() {
        return detail;
    }
}
