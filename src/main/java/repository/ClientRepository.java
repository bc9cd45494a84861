package repository;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;

import persistence.KeyValuePair;

import java.util.List;
import java.util.Map;

/**
 * The control center's snapshot of one kind of item (clients, retained messages, shared
 * subscriptions), as the paged tables and the detail views read it. A snapshot is taken by
 * reload; reads are served from it with filters, sorting and paging.
 *
 * @param <T> the item type
 */
public interface ClientRepository<T> {

    /**
     * Takes a new snapshot from the cluster; the future completes when it is stored.
     */
    @NotNull ListenableFuture<Void> reload();

    /**
     * @return whether a snapshot has been taken.
     */
    boolean isLoaded();

    /**
     * @return one page of the snapshot: take items after skipping skip, filtered and sorted.
     */
    @NotNull ListenableFuture<List<T>> getPage(
            int skip,
            int take,
            @Nullable String sortBy,
            @Nullable SortDirection sortDirection,
            @NotNull Map<String, Object> filters);

    /**
     * @return the number of items of the snapshot that pass the filters.
     */
    @NotNull ListenableFuture<Integer> count(@NotNull Map<String, Object> filters);

    /**
     * @return the keys of the items before (key) and after (value) the item with the given key,
     * in the order the table shows them; null where there is none.
     */
    @NotNull KeyValuePair<String, String> getNeighbours(
            @NotNull String key,
            @Nullable String sortBy,
            @Nullable SortDirection sortDirection,
            @NotNull Map<String, Object> filters);
}
