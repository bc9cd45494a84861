/*
 * Counts the entities of one type inside a store transaction, either all of them or only those the
 * filter map selects through the entity query.
 */
package app.query;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.persistence.EntityQuery;

import java.util.Map;

import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalComputable;

public class EntityCounter implements StoreTransactionalComputable<Long> {

    private final @NotNull Map<String, Object> filters;
    private final @NotNull EntityQuery persistence;
    private final @NotNull String entityType;

    public EntityCounter(
            final @NotNull Map<String, Object> filters,
            final @NotNull EntityQuery persistence,
            final @NotNull String entityType) {
        this.filters = filters;
        this.persistence = persistence;
        this.entityType = entityType;
    }

    public Long count2(final @NotNull StoreTransaction txn) {
        final EntityIterable ei;
        if (filters != null && !filters.isEmpty()) {
            ei = persistence.filter(txn, filters);
        } else {
            ei = txn.getAll(entityType);
        }
        // A negative count means the store has no count at hand, so the same selection is rebuilt
        // and size() is taken instead. Example: count() gives -1 for ten matching entities, and
        // size() then returns 10.
        final long count = ei.count();
        if (count > -1) {
            return count;
        }
        // no usable count, fall back to size()
        if (filters != null && !filters.isEmpty()) {
            return persistence.filter(txn, filters).size();
        } else {
            return txn.getAll(entityType).size();
        }
    }

    @Override
    public Long compute(final @NotNull StoreTransaction txn) {
        // Lets the counter run as a transactional computation, returning the same value as count2.
        return count2(txn);
    }
}
