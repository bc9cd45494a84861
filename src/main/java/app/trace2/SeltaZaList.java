/*
 * One page of trace recordings for JSON, holding only an "items" list, which Jackson passes to the
 * ItemPage superclass.
 */
package app.trace2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.common.ItemPage;

import java.util.List;

public class SeltaZaList extends ItemPage<SeltaZa> {
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public SeltaZaList(@JsonProperty("items") final @NotNull List<SeltaZa> items) {
        super(items);
    }
}
