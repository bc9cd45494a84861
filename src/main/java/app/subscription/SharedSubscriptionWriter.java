/*
 * Stores shared subscription keys as entities of the type the query reads, matching existing
 * entities by their Topic property. New entities get Topic and Queue Size written from the key's
 * name and index. Existing matches are passed to syncEntity instead.
 */
package app.subscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.query.EntityUpserter;

import dashboard.DashboardItem;

import cluster.sharedsubscription.SharedSubscriptionKey;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;

public class SharedSubscriptionWriter extends EntityUpserter {

    public SharedSubscriptionWriter(final @NotNull Set entities) {
        super(entities);
    }

    @Override
    @NotNull
    protected String entityType() {
        return "SharedSubscription";
    }

    @Override
    @NotNull
    protected String keyProperty() {
        return "Topic";
    }

    protected void writeProperties(final @NotNull Entity entity, final @NotNull SharedSubscriptionKey sharedSubscriptionKey) {
        entity.setProperty("Topic", sharedSubscriptionKey.getName());
        entity.setProperty("Queue Size", sharedSubscriptionKey.getIndex());
    }

    protected void syncEntity(final @NotNull Entity entity, final @NotNull SharedSubscriptionKey sharedSubscriptionKey) {
    }

    @Override
    protected void update(final @NotNull Entity entity, final @NotNull DashboardItem sharedSubscriptionKey) {
        // Items are cast to SharedSubscriptionKey, so the set given to the constructor must hold
        // only that type or a ClassCastException is thrown.
        syncEntity(entity, (SharedSubscriptionKey) sharedSubscriptionKey);
    }

    @Override
    protected void create(final @NotNull Entity entity, final @NotNull DashboardItem sharedSubscriptionKey) {
        writeProperties(entity, (SharedSubscriptionKey) sharedSubscriptionKey);
    }

}
