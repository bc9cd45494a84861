/*
 * Writes a set of dashboard items into a store transaction, updating the entity whose key property
 * equals the item's sort key or creating a new entity when none matches. Subclasses supply the
 * entity type, the key property, and how an item is copied onto a new or an existing entity.
 */
package app.query;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import dashboard.DashboardItem;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalExecutable;

public abstract class EntityUpserter<T extends DashboardItem> implements StoreTransactionalExecutable {

    private final @NotNull Set<T> entities;

    public EntityUpserter(final @NotNull Set<T> entities) {
        this.entities = entities;
    }

    @Override
    public void execute(final @NotNull StoreTransaction txn) {
        for (final T entity : entities) {
            // The find results are still checked for an exact string match on the key. Only the
            // first match is updated; later entities with the same key are left as they are.
            final Iterable<Entity> existingEntities = txn.find(entityType(), keyProperty(), entity.getSortKey());
            boolean update = false;
            for (final Entity e : existingEntities) {
                final String key = (String) e.getProperty(keyProperty());
                if (entity.getSortKey().equals(key)) {
                    update = true;
                    update(e, entity);
                    break;
                }
            }
            if (!update) {
                create(txn.newEntity(entityType()), entity);
            }
        }
    }

    protected abstract @NotNull String entityType();

    protected abstract @NotNull String keyProperty();

    protected abstract void update(final @NotNull Entity entity, final @NotNull T item);

    protected abstract void create(final @NotNull Entity entity, final @NotNull T item);

}
