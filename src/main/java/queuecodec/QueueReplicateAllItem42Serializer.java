/*
 * Reuses QueueReplicateAllItemSerializer's write and read unchanged and only overrides the factory
 * step. A decoded item therefore comes back as a QueueReplicateAllItem42 instead of the base item
 * type, with the same byte layout on the wire.
 */
package queuecodec;

import client.ClientRef;
import clientqueue.SubscriptionEntry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import items.QueueReplicateAllItem;
import items.QueueReplicateAllItem42;

import java.util.List;

/**
 * Kryo serializer for QueueReplicateAllItem42, in QueueReplicateAllItemSerializer's layout.
 */
public class QueueReplicateAllItem42Serializer extends QueueReplicateAllItemSerializer {

    /**
     * The inherited read calls this after every field has been decoded, so the values arrive
     * already parsed and in the base factory's argument order.
     */
    @Override
    protected @NotNull QueueReplicateAllItem create(final @NotNull String clientId,
                                                    final boolean persistent,
                                                    final @Nullable ClientRef sharedGroup,
                                                    final @NotNull List<SubscriptionEntry> subscriptions,
                                                    final boolean enabled) {
        return new QueueReplicateAllItem42(clientId, persistent, sharedGroup, subscriptions, enabled);
    }
}
