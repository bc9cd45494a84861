/*
 * Extends QueueReplicateAllItem with no state or logic of its own, so only its runtime type sets
 * it apart from the parent. Each constructor forwards its arguments as they are to the parent
 * constructor of the same shape.
 */
package items;

import client.ClientRef;
import clientqueue.SubscriptionEntry;
import clientqueue.SubscriptionGroup;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.List;

/**
 * A QueueReplicateAllItem under its own wire id (version 40 of the replicate-all request).
 */
public class QueueReplicateAllItem40 extends QueueReplicateAllItem {

    /**
     * Builds the item from its parts. The sharedGroup argument is nullable, as its annotation
     * allows.
     */
    public QueueReplicateAllItem40(final @NotNull String clientId,
                                   final boolean persistent,
                                   final @Nullable ClientRef sharedGroup,
                                   final @NotNull List<SubscriptionEntry> subscriptions,
                                   final boolean enabled) {
        super(clientId, persistent, sharedGroup, subscriptions, enabled);
    }

    /**
     * Builds the item from a subscription group, and the parent reads the group's parts.
     */
    public QueueReplicateAllItem40(final @NotNull SubscriptionGroup group) {
        super(group);
    }
}
