/*
 * An immutable pair holding the output of SubscriptionSet.split. It keeps the non-shared sessions
 * whole and reduces each shared one to a key string of group name, slash and topic filter, which
 * SubscriptionSet.merge reads back.
 */
package app.replication.providers;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import session.ClientSession;

public class SplitSubscriptions {

    private final @NotNull
    ImmutableSet<ClientSession> nonSharedSubscriptions;
    private final @NotNull
    ImmutableSet<String> sharedSubscriptionKeys;

    public SplitSubscriptions(final @NotNull ImmutableSet<ClientSession> nonSharedSubscriptions, final @NotNull ImmutableSet<String> sharedSubscriptionKeys) {
        this.nonSharedSubscriptions = nonSharedSubscriptions;
        this.sharedSubscriptionKeys = sharedSubscriptionKeys;
    }

    public @NotNull ImmutableSet<ClientSession> getNonSharedSubscriptions() {
        return nonSharedSubscriptions;
    }


    public @NotNull ImmutableSet<String> getSharedSubscriptionKeys() {
        return sharedSubscriptionKeys;
    }
}
