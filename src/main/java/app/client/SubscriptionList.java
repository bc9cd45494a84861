/*
 * One page of subscriptions for JSON, pairing the item list with optional paging links. Jackson
 * builds it from the "items" and "_links" properties, and the LinkedPage superclass holds both.
 */
package app.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.common.LinkedPage;
import app.common.PageLinks;

import java.util.List;

public class SubscriptionList extends LinkedPage<Subscription> {
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public SubscriptionList(@JsonProperty("items") final @NotNull List<@NotNull Subscription> items,
                            @JsonProperty("_links") final @Nullable PageLinks links) {
        super(items, links);
    }
}
