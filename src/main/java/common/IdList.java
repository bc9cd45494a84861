/*
 * Wraps an immutable list of ids and compares by its contents.
 */
package common;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The answer to an inflight messages request: the messages found, in order.
 */
@SuppressWarnings("rawtypes")
public class IdList {

    private final @NotNull ImmutableList ids;

    public IdList(final @NotNull ImmutableList ids) {
        this.ids = ids;
    }

    public @NotNull ImmutableList getIds() {
        return ids;
    }

    @Override
    public boolean equals(final Object o) {
        // Equal when both lists hold equal elements in the same order; hashCode uses the same
        // list, so the two agree.
        return this == o || o instanceof IdList && ids.equals(((IdList) o).ids);
    }

    @Override
    public int hashCode() {
        return ids.hashCode();
    }
}
