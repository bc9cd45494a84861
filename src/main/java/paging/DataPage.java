package paging;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * One page of a paged REST listing, with the cursor of the next page when there is one.
 *
 * @param <T> the type of the listed items
 */
public class DataPage<T> {

    private final @NotNull ImmutableList<T> items;
    private final @Nullable NextPage next;

    public DataPage(final @NotNull ImmutableList<T> items, final @Nullable String nextCursor) {
        this.items = items;
        this.next = nextCursor == null ? null : new NextPage(nextCursor);
    }

    public @NotNull ImmutableList<T> getItems() {
        return items;
    }

    /**
     * @return the next page, null on the last page
     */
    public @Nullable NextPage getNext() {
        return next;
    }

    public static class NextPage {

        private final @NotNull String cursor;

        NextPage(final @NotNull String cursor) {
            this.cursor = cursor;
        }

        public @NotNull String getCursor() {
            return cursor;
        }
    }
}
