/*
 * Pages through stored shared-subscription entities with the generic paged query, fixing the
 * entity type and turning each entity into a shared subscription key.
 */
package app.subscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;

import app.query.PagedQuery;

import dashboard.DashboardItem;

import cluster.sharedsubscription.SharedSubscriptionKey;
import cluster.sharedsubscription.SharedSubscriptionPersistence;

import java.util.Map;
import java.util.Objects;

import jetbrains.exodus.entitystore.Entity;

@SuppressWarnings("rawtypes")
public class SharedSubscriptionQuery extends PagedQuery {

    public SharedSubscriptionQuery(
            final @Nullable String sortProperty,
            final @Nullable SortDirection sortDirection,
            final int skip,
            final int take,
            final @NotNull Map<String, Object> filters,
            final @NotNull SharedSubscriptionPersistence persistence) {

        super(sortProperty, sortDirection, skip, take, filters, persistence);
    }

    @NotNull
    protected SharedSubscriptionKey createSubscription(final @NotNull Entity entity) {
        // Both Topic and Queue Size must be present, or requireNonNull throws. Queue Size is cast
        // to Integer, so a value stored with another type fails the cast.
        return new SharedSubscriptionKey(
                (String) Objects.requireNonNull(entity.getProperty("Topic")),
                (Integer) Objects.requireNonNull(entity.getProperty("Queue Size")));
    }

    @Override
    protected @NotNull String entityType() {
        return "SharedSubscription";
    }

    @Override
    @NotNull
    protected DashboardItem mapEntity(final @NotNull Entity entity) {
        // Every entity on the page goes through createSubscription.
        return createSubscription(entity);
    }
}
