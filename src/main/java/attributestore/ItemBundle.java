package attributestore;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

//The stored payload, which can contain either a single attribute or a whole bunch of them (i.e. an attribute map)
public class ItemBundle {
    /**
     * The set is kept as given; being an ImmutableSet, holders of this bundle cannot change it.
     */
    @NotNull final ImmutableSet<VersionedAttribute> items;

    public ItemBundle(@NotNull ImmutableSet<VersionedAttribute> items) {
        this.items = items;
    }

    @NotNull public ImmutableSet<VersionedAttribute> getItems() {
        return items;
    }
}
