/*
 * Carries a prefix string and a set of SubscriptionTarget entries as a plain ClusterMessage. Both
 * are stored as given and returned without copying; the set is a Guava ImmutableSet, so holders
 * cannot alter it.
 */
package subscription;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.SubscriptionTarget;

import request.ClusterMessage;

public class InvalidateSharedSubscriptionCacheRequest implements ClusterMessage {

    private final @NotNull String prefix;
    private final @NotNull ImmutableSet<SubscriptionTarget> entries;

    public InvalidateSharedSubscriptionCacheRequest(
            @NotNull final String prefix,
            @NotNull final ImmutableSet<SubscriptionTarget> entries) {
        this.prefix = prefix;
        this.entries = entries;
    }

    public @NotNull String getPrefix() {
        return prefix;
    }

    public @NotNull ImmutableSet<SubscriptionTarget> getEntries() {
        return entries;
    }

    @Override
    public @NotNull String getRequestType() {
        return "InvalidateSharedSubscriptionCacheRequest";
    }
}
