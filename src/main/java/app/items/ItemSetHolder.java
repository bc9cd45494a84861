/*
 * Holds one Guava ImmutableSet of items, fixed at construction, and returns that same set on
 * request.
 */
package app.items;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ItemSetHolder<Item> {

    private final ImmutableSet<Item> items;

    public ItemSetHolder(@NotNull final ImmutableSet<Item> items) {
        // Keeps the given reference as is, with no copy and no null check here.
        this.items = items;
    }

    public @NotNull ImmutableSet<Item> getItems() {
        return items;
    }
}
