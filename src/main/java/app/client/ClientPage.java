/*
 * A JSON page of ClientId entries under items, with optional pagination links under _links.
 * Storage and the getters live in LinkedPage, so this class only provides the Jackson creator.
 */
package app.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.common.LinkedPage;
import app.common.PageLinks;

import java.util.List;

public class ClientPage extends LinkedPage<ClientId> {

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public ClientPage(
            final @JsonProperty(value = "items") @NotNull List<@NotNull ClientId> items,
            final @JsonProperty(value = "_links") @Nullable PageLinks links
    ) {
        // Passes both values straight to LinkedPage; a null links means no PageLinks object was
        // present.
        super(items, links);
    }
}
