/*
 * Finds, inside a store transaction, the keys of the entities directly before and after a target
 * key in a filtered and optionally sorted sequence of one entity type. It builds the sequence the
 * same way the paged query does and walks it once. compute returns the pair, so the finder can run
 * as a transactional computation.
 */
package app.query;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;

import app.persistence.EntityQuery;
import persistence.KeyValuePair;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalComputable;

public class NeighborFinder implements StoreTransactionalComputable<KeyValuePair<String, String>> {

    private final @NotNull String targetValue;
    private final @Nullable SortDirection sortDirection;
    private final @Nullable String sortProperty;
    private final @NotNull Map<String, Object> filters;
    private final @NotNull EntityQuery persistence;
    private final @NotNull String entityType;
    private final @NotNull String keyProperty;

    public NeighborFinder(
            final @NotNull String targetValue,
            final @Nullable String sortProperty,
            final @Nullable SortDirection sortDirection,
            final @NotNull Map<String, Object> filters,
            final @NotNull EntityQuery persistence,
            final @NotNull String entityType,
            final @NotNull String keyProperty) {
        this.sortProperty = sortProperty;
        this.targetValue = targetValue;
        this.sortDirection = sortDirection;
        this.filters = filters;
        this.persistence = persistence;
        this.entityType = entityType;
        this.keyProperty = keyProperty;
    }

    /**
     * Returns the keys of the entities right before and right after the target entity.
     */
    public @NotNull KeyValuePair<String, String> findNeighbors(final @NotNull StoreTransaction txn) {
        EntityIterable ei;
        if (filters.isEmpty()) {
            ei = txn.getAll(entityType);
        } else {
            ei = persistence.filter(txn, filters);
        }

        // Sorting applies only when both property and direction are set. Any direction other than
        // ASCENDING sorts descending; without sorting, the store's own order is used.
        if (sortProperty != null && sortDirection != null) {
            ei = txn.sort(entityType, sortProperty, ei, SortDirection.ASCENDING.equals(sortDirection));
        }

        // prevKey tracks the last key seen before the target, and the loop stops right after
        // reading the entity that follows it. Example with keys a, b, c: target b gives (a, c),
        // target a gives (null, b), target c gives (b, null), and an absent target gives (null,
        // null). A null key just before the target becomes prevKey.
        boolean found = false;
        String prevKey = null;
        String nextKey = null;
        for (final Entity e : ei) {
            if (found) {
                nextKey = (String) e.getProperty(keyProperty);
                break;
            }

            final String key = (String) e.getProperty(keyProperty);

            if (key != null && key.equals(targetValue)) {
                found = true;
            } else {
                prevKey = key;
            }
        }
        return found ? new KeyValuePair<>(prevKey, nextKey) : new KeyValuePair<>(null, null);
    }

    @Override
    public @NotNull KeyValuePair<String, String> compute(final @NotNull StoreTransaction txn) {
        return findNeighbors(txn);
    }

}
