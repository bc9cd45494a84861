/*
 * Loads one page of dashboard items from a store transaction. It selects all entities of the
 * subclass's type, or only those matching the filters, sorts them when asked, skips and takes the
 * requested counts, and maps each entity through the subclass. compute lets the query run as a
 * transactional computation that returns the page as a list.
 */
package app.query;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;

import dashboard.DashboardItem;
import app.persistence.EntityQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalComputable;

public abstract class PagedQuery<T extends DashboardItem> implements StoreTransactionalComputable<List<T>> {

    private final @Nullable String sortProperty;
    private final @Nullable SortDirection sortDirection;
    private final int skip;
    private final int take;
    private final @NotNull Map<String, Object> filters;
    private final @NotNull EntityQuery<T> persistence;

    public PagedQuery(
            final @Nullable String sortProperty,
            final @Nullable SortDirection sortDirection,
            final int skip,
            final int take,
            final @NotNull Map<String, Object> filters,
            final @NotNull EntityQuery<T> persistence) {

        // Only filters and persistence are checked; a null sort property or direction just means
        // no sorting.
        Preconditions.checkNotNull(filters, "Filters must not be null !");
        Preconditions.checkNotNull(persistence, "Persistence must not be null !");

        this.sortProperty = sortProperty;
        this.sortDirection = sortDirection;
        this.skip = skip;
        this.take = take;
        this.filters = filters;
        this.persistence = persistence;
    }

    public @NotNull List<T> query(final @NotNull StoreTransaction txn) {
        Preconditions.checkNotNull(txn, "Transaction must not be null");

        final List<T> entities = new ArrayList<>();
        EntityIterable ei;

        // An empty filter map selects every entity of entityType(); otherwise the entity query
        // builds the filtered selection.
        if (filters.isEmpty()) {
            ei = txn.getAll(entityType());
        } else {
            ei = persistence.filter(txn, filters);
        }

        if (sortProperty != null && sortDirection != null) {
            ei = txn.sort(
                    entityType(),
                    sortProperty,
                    ei,
                    SortDirection.ASCENDING.equals(sortDirection)
            );
        }

        // skip and take apply after sorting, so a page holds positions skip through skip+take-1 of
        // the sorted sequence. Example: skip 20 and take 10 return positions 20 to 29, or fewer
        // near the end.
        for (final Entity entity : ei.skip(skip).take(take)) {
            entities.add(mapEntity(entity));
        }

        return entities;
    }

    protected abstract @NotNull T mapEntity(final @NotNull Entity entity);

    protected abstract @NotNull  String entityType();

    @Override
    public @NotNull List<T> compute(final @NotNull StoreTransaction txn) {
        return query(txn);
    }

}
