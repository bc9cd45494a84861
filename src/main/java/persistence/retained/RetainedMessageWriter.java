/*
 * Writes EntryRecord items into an entity store as entities of type "TelmeLin", naming "Topic" as
 * the key property for the inherited EntityUpserter to match on. The update and create hooks both
 * hand off to one property writer, so an entity ends with the same four properties whether it was
 * newly made or already existed.
 */
package persistence.retained;

import app.query.EntityUpserter;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import jetbrains.exodus.entitystore.Entity;
import retained2.EntryRecord;

import java.util.Set;

/**
 * Writes retained message entries into the control center's snapshot store, one "TelmeLin"
 * entity per topic.
 */
public class RetainedMessageWriter extends EntityUpserter<EntryRecord> {

    public RetainedMessageWriter(final @NotNull Set<EntryRecord> entities) {
        super(entities);
    }

    @Override
    protected @NotNull String entityType() {
        return "TelmeLin";
    }

    @Override
    protected @NotNull String keyProperty() {
        return "Topic";
    }

    @Override
    protected void update(final @NotNull Entity entity, final @NotNull EntryRecord item) {
        writeProperties(entity, item);
    }

    @Override
    protected void create(final @NotNull Entity entity, final @NotNull EntryRecord item) {
        writeProperties(entity, item);
    }

    /**
     * Overwrites any earlier value of these four properties; on an updated entity, properties not
     * named here stay as they were.
     */
    private static void writeProperties(final @NotNull Entity entity, final @NotNull EntryRecord record) {
        entity.setProperty("Topic", record.getTopic());
        entity.setProperty("Payload Size", record.getPacketId());
        entity.setProperty("Creation Date", record.getTimestamp());
        entity.setProperty("Expiry", record.getExpiryInterval());
    }
}
