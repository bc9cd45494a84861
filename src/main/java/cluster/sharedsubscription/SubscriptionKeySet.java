package cluster.sharedsubscription;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

/**
 * The shared subscriptions of one bucket, as a node answers for them.
 */
public class SubscriptionKeySet {

    private final @NotNull ImmutableSet<SharedSubscriptionKey> keys;

    @SuppressWarnings("unchecked")
    public SubscriptionKeySet(final @NotNull Set<? extends SharedSubscriptionKey> keys) {
        this.keys = ImmutableSet.copyOf(keys);
    }

    public @NotNull ImmutableSet<SharedSubscriptionKey> getKeys() {
        return keys;
    }
}
