/*
 * Reuses the layout of QueueReplicateAllItemSerializer and only chooses which item class the
 * decoded fields become, here QueueReplicateAllItem2.
 */
package queuecodec;

import client.ClientRef;
import clientqueue.SubscriptionEntry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import items.QueueReplicateAllItem;
import items.QueueReplicateAllItem2;

import java.util.List;

/**
 * Kryo serializer for QueueReplicateAllItem2, in QueueReplicateAllItemSerializer's layout.
 */
public class QueueReplicateAllItem2Serializer extends QueueReplicateAllItemSerializer {

    /**
     * Builds the item from the fields of the shared layout. The serializers for
     * QueueReplicateAllItem40 and QueueReplicateAllItem41 differ from this one only in the class
     * constructed, and none overrides write.
     */
    @Override
    protected @NotNull QueueReplicateAllItem create(final @NotNull String clientId,
                                                    final boolean persistent,
                                                    final @Nullable ClientRef sharedGroup,
                                                    final @NotNull List<SubscriptionEntry> subscriptions,
                                                    final boolean enabled) {
        return new QueueReplicateAllItem2(clientId, persistent, sharedGroup, subscriptions, enabled);
    }
}
