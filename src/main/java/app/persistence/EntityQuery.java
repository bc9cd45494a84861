package app.persistence;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import persistence.KeyValuePair;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Xodus-backed persistence of the entities (type T) that the control center pages through:
 * persisted in sets, loaded, queried by page, by neighbours and by count, each selection by a map
 * of filters (property name to value).
 * <p>
 * The implementations name the operations differently (the client persistence by "clients", the
 * retained message persistence by the plain verb), so each operation is declared under both names
 * and each name calls the other: an implementation overrides one name of each pair.
 */
public interface EntityQuery<T> {

    default void persist(final @NotNull Set<T> entities) {
        persistClients(entities);
    }

    default void persistClients(final @NotNull Set<T> entities) {
        persist(entities);
    }

    default @NotNull ListenableFuture<Void> loadAll() {
        return loadAllClients();
    }

    default @NotNull ListenableFuture<Void> loadAllClients() {
        return loadAll();
    }

    default @NotNull List<T> query(final int skip, final int take, final @Nullable String sortBy,
                                   final @Nullable SortDirection sortDirection, final @NotNull Map<String, Object> filters) {
        return queryClients(skip, take, sortBy, sortDirection, filters);
    }

    default @NotNull List<T> queryClients(final int skip, final int take, final @Nullable String sortBy,
                                          final @Nullable SortDirection sortDirection, final @NotNull Map<String, Object> filters) {
        return query(skip, take, sortBy, sortDirection, filters);
    }

    default @NotNull KeyValuePair<String, String> findNeighbors(final @NotNull String key, final @Nullable String sortBy,
                                                                final @Nullable SortDirection sortDirection,
                                                                final @NotNull Map<String, Object> filters) {
        return queryClientIds(key, sortBy, sortDirection, filters);
    }

    default @NotNull KeyValuePair<String, String> queryClientIds(final @NotNull String key, final @Nullable String sortBy,
                                                                 final @Nullable SortDirection sortDirection,
                                                                 final @NotNull Map<String, Object> filters) {
        return findNeighbors(key, sortBy, sortDirection, filters);
    }

    default @NotNull Integer count(final @NotNull Map<String, Object> filters) {
        return countClients(filters);
    }

    default @NotNull Integer countClients(final @NotNull Map<String, Object> filters) {
        return count(filters);
    }

    default @NotNull EntityIterable filterEntities(final @NotNull StoreTransaction transaction,
                                                   final @NotNull Map<String, Object> filters) {
        return buildClientQuery(transaction, filters);
    }

    default @NotNull EntityIterable buildClientQuery(final @NotNull StoreTransaction transaction,
                                                     final @NotNull Map<String, Object> filters) {
        return filterEntities(transaction, filters);
    }

    /**
     * The entities that match every filter, as app.query's counters and pages read them.
     */
    default @NotNull EntityIterable filter(final @NotNull StoreTransaction transaction, final @NotNull Map<String, Object> filters) {
        return filterEntities(transaction, filters);
    }
}
