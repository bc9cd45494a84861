/*
 * Holds one queue as replicate all carries it. It is built either from four values or from one of
 * the three QueueReplicateAllItem versions, and each item constructor copies the same five values,
 * including the enabled flag. Equality and hash code cover every field, the entry list included,
 * so two groups are equal only when their entries are equal and in the same order.
 */
package clientqueue;

import client.ClientRef;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import items.QueueReplicateAllItem40;
import items.QueueReplicateAllItem41;
import items.QueueReplicateAllItem42;

import java.util.List;
import java.util.Objects;

/**
 * A whole client (or shared) queue as "replicate all" hands it to the backup node: the queue id,
 * whether it is persistent, its clock, its entries and whether it is enabled.
 */
public class SubscriptionGroup {

    private final @NotNull String clientId;
    private final boolean persistent;
    /**
     * Nullable; Objects.equals makes two groups that both lack this value equal on this field.
     */
    private final @Nullable ClientRef sharedGroup;
    /**
     * Stored as the given list, not copied, so later changes to that list show in
     * getSubscriptions, equals and hashCode.
     */
    private final @NotNull List<SubscriptionEntry> subscriptions;
    /**
     * Stays true after the four-argument constructor. It is the only field that can change after
     * construction. Because equals and hashCode use it, changing it while the group is in a hash
     * set or is a map key leaves the group filed under its old hash.
     */
    private boolean enabled = true;

    public SubscriptionGroup(final @NotNull String clientId,
                             final boolean persistent,
                             final @Nullable ClientRef sharedGroup,
                             final @NotNull List<SubscriptionEntry> subscriptions) {
        this.clientId = clientId;
        this.persistent = persistent;
        this.sharedGroup = sharedGroup;
        this.subscriptions = subscriptions;
    }

    public SubscriptionGroup(final @NotNull QueueReplicateAllItem40 item) {
        this(item.getClientId(), item.isPersistent(), item.getSharedGroup(), item.getSubscriptions());
        // The delegated constructor leaves enabled true, so this line is what carries the item's
        // flag over. The two constructors below do the same for their item versions.
        this.enabled = item.isEnabled();
    }

    public SubscriptionGroup(final @NotNull QueueReplicateAllItem41 item) {
        this(item.getClientId(), item.isPersistent(), item.getSharedGroup(), item.getSubscriptions());
        this.enabled = item.isEnabled();
    }

    public SubscriptionGroup(final @NotNull QueueReplicateAllItem42 item) {
        this(item.getClientId(), item.isPersistent(), item.getSharedGroup(), item.getSubscriptions());
        this.enabled = item.isEnabled();
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public @Nullable ClientRef getSharedGroup() {
        return sharedGroup;
    }

    public @NotNull List<SubscriptionEntry> getSubscriptions() {
        return subscriptions;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubscriptionGroup)) {
            return false;
        }
        final SubscriptionGroup that = (SubscriptionGroup) o;
        return persistent == that.persistent && enabled == that.enabled && clientId.equals(that.clientId) &&
                Objects.equals(sharedGroup, that.sharedGroup) && subscriptions.equals(that.subscriptions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientId, persistent, enabled, sharedGroup, subscriptions);
    }
}
