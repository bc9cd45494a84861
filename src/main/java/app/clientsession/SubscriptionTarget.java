/*
 * Immutable result of SharedSubscriptionManager.resolveTarget: the subscription to register, whose
 * topic no longer has the share prefix when shared, the flag byte built by
 * SessionExpiry.createFlags, and the share group.
 */
package app.clientsession;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.client.Subscription;

public class SubscriptionTarget {

    private final @NotNull Subscription subscription;
    private final byte sharedFlag;
    /**
     * Null when the subscription is not a shared one.
     */
    private final @Nullable String sharedGroup;

    public SubscriptionTarget(final @NotNull Subscription subscription,
                              final byte sharedFlag,
                              final @Nullable String sharedGroup) {
        this.subscription = subscription;
        this.sharedFlag = sharedFlag;
        this.sharedGroup = sharedGroup;
    }

    public @NotNull Subscription getSubscription() {
        return subscription;
    }

    public byte getSharedFlag() {
        return sharedFlag;
    }

    public @Nullable String getSharedGroup() {
        return sharedGroup;
    }
}
