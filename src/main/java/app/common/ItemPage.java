/*
 * Base for pages that carry only an items list, with no pagination links. It has no creator of its
 * own, so subclasses such as BackupList supply the Jackson constructor.
 */
package app.common;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public abstract class ItemPage<T> {

    @JsonProperty("items")
    @Schema(description = "List of result items that are returned by this endpoint")
    private final @NotNull List<@NotNull T> items;

    protected ItemPage(final @NotNull List<@NotNull T> items) {
        this.items = items;
    }

    public @NotNull List<@NotNull T> getItems() {
        return items;
    }
}
