/*
 * Reads one page of retained message entries from the control center's snapshot and turns each
 * stored entity into an EntryRecord. PagedQuery does the paging, sorting and filtering; this class
 * names the entity type and maps the properties.
 */
package persistence.retained;

import app.persistence.EntityQuery;
import app.query.PagedQuery;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;
import jetbrains.exodus.entitystore.Entity;
import retained2.EntryRecord;

import java.util.Map;
import java.util.Objects;

/**
 * Reads one page of retained message entries from the control center's snapshot store, as
 * {@link RetainedMessageWriter} stored them.
 */
public class RetainedMessageQuery extends PagedQuery<EntryRecord> {

    public RetainedMessageQuery(
            final @Nullable String sortProperty,
            final @Nullable SortDirection sortDirection,
            final int skip,
            final int take,
            final @NotNull Map<String, Object> filters,
            final @NotNull EntityQuery<EntryRecord> persistence) {
        super(sortProperty, sortDirection, skip, take, filters, persistence);
    }

    @Override
    protected @NotNull String entityType() {
        // Must match the entity type under which the writer stores these entries, or the query
        // finds none.
        return "TelmeLin";
    }

    @Override
    protected @NotNull EntryRecord mapEntity(final @NotNull Entity entity) {
        // Each property must be present and of the cast type. A missing one throws
        // NullPointerException, and a different type throws ClassCastException. The values go in
        // the order creation date, payload size, topic, expiry.
        return new EntryRecord(
                (Long) Objects.requireNonNull(entity.getProperty("Creation Date")),
                (Integer) Objects.requireNonNull(entity.getProperty("Payload Size")),
                (String) Objects.requireNonNull(entity.getProperty("Topic")),
                (Long) Objects.requireNonNull(entity.getProperty("Expiry")));
    }
}
