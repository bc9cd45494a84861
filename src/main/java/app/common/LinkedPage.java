/*
 * Base for pages that add optional pagination links to an items list, as ClientPage does. The
 * annotated fields write _links and items, and neither the list nor the links object is copied or
 * checked.
 */
package app.common;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public abstract class LinkedPage<T> {

    @JsonProperty("_links")
    @Schema(description = "Links for pagination", nullable = true)
    private final @Nullable PageLinks links;

    @JsonProperty("items")
    @Schema(description = "List of result items that are returned by this endpoint")
    private final @NotNull List<@NotNull T> items;

    /**
     * Subclass creators pass their bound JSON values straight through, so items may hold whatever
     * list Jackson built.
     */
    protected LinkedPage(
            final @NotNull List<@NotNull T> items,
            final @Nullable PageLinks links
    ) {
        this.items = items;
        this.links = links;
    }

    public @Nullable PageLinks getLinks() {
        return links;
    }

    public @NotNull List<@NotNull T> getItems() {
        return items;
    }
}
