/*
 * Declares one store operation for each kind of entity read from a backup file. Each operation
 * returns a future that completes when the entity is stored, so a caller can wait on the imports
 * or chain them.
 */
package app.backup4;

import com.hivemq.backup.imports.entity.AttributeFromXML;
import com.hivemq.backup.imports.entity.ClientSessionFromXML;
import com.hivemq.backup.imports.entity.QueuedMessageFromXML;
import com.hivemq.backup.imports.entity.RetainedMessageFromXML;
import com.hivemq.backup.imports.entity.SubscriptionFromXML;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Stores the entities read from a backup file.
 */
public interface ImportExecutor {

    @NotNull
    ListenableFuture<Void> importClientSession(@NotNull ClientSessionFromXML session);

    @NotNull
    ListenableFuture<Void> importSubscription(@NotNull SubscriptionFromXML subscription);

    /**
     * Takes the retained message entities of the backup.
     */
    @NotNull
    ListenableFuture<Void> importTelmeLin(@NotNull RetainedMessageFromXML message);

    @NotNull
    ListenableFuture<Void> importAttribute(@NotNull AttributeFromXML attribute);

    @NotNull
    ListenableFuture<Void> importQueuedMessage(@NotNull QueuedMessageFromXML message);
}
