package items;

import client.ClientRef;
import clientqueue.SubscriptionEntry;
import clientqueue.SubscriptionGroup;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.List;
import java.util.Objects;

/**
 * One queue of a "replicate all" request as it travels to a node: the queue id, whether it is
 * persistent, the shared group it belongs to (if any), its entries and whether it is enabled. The
 * numbered subclasses are the same item under the id of the request version that carries it.
 */
public class QueueReplicateAllItem {

    private final @NotNull String clientId;
    private final boolean persistent;
    private final @Nullable ClientRef sharedGroup;
    private final @NotNull List<SubscriptionEntry> subscriptions;
    private final boolean enabled;

    public QueueReplicateAllItem(final @NotNull String clientId,
                                 final boolean persistent,
                                 final @Nullable ClientRef sharedGroup,
                                 final @NotNull List<SubscriptionEntry> subscriptions,
                                 final boolean enabled) {
        this.clientId = clientId;
        this.persistent = persistent;
        this.sharedGroup = sharedGroup;
        this.subscriptions = subscriptions;
        this.enabled = enabled;
    }

    public QueueReplicateAllItem(final @NotNull SubscriptionGroup group) {
        this(group.getClientId(), group.isPersistent(), group.getSharedGroup(), group.getSubscriptions(), group.isEnabled());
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

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final QueueReplicateAllItem that = (QueueReplicateAllItem) o;
        return persistent == that.persistent && enabled == that.enabled && clientId.equals(that.clientId) &&
                Objects.equals(sharedGroup, that.sharedGroup) && subscriptions.equals(that.subscriptions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientId, persistent, sharedGroup, subscriptions, enabled);
    }
}
