/*
 * Holds the next link of a paginated result under a next key. A missing key binds as null despite
 * the NotNull marker.
 */
package app.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class PageLinks {

    @JsonProperty("next")
    private final @NotNull String next;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public PageLinks(final @JsonProperty(value = "next") @NotNull String next) {
        this.next = next;
    }

    public @NotNull String getNext() {
        return next;
    }
}
