/*
 * Subclasses QueueReplicateAllItem and adds no fields or behaviour, so only the runtime type
 * distinguishes it from its parent. Each constructor forwards its arguments unchanged to the
 * parent constructor with the same parameters.
 */
package items;

import client.ClientRef;
import clientqueue.SubscriptionEntry;
import clientqueue.SubscriptionGroup;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.List;

/**
 * A QueueReplicateAllItem under its own wire id (version 42 of the replicate-all request).
 */
public class QueueReplicateAllItem42 extends QueueReplicateAllItem {

    /**
     * Builds the item from its parts. The sharedGroup argument may be null.
     */
    public QueueReplicateAllItem42(final @NotNull String clientId,
                                   final boolean persistent,
                                   final @Nullable ClientRef sharedGroup,
                                   final @NotNull List<SubscriptionEntry> subscriptions,
                                   final boolean enabled) {
        super(clientId, persistent, sharedGroup, subscriptions, enabled);
    }

    /**
     * Builds the item from a subscription group, and the parent constructor reads the group's
     * parts.
     */
    public QueueReplicateAllItem42(final @NotNull SubscriptionGroup group) {
        super(group);
    }
}
