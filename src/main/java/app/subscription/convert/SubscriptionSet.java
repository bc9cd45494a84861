/*
 * Wraps a set of client sessions and converts it to and from SplitSubscriptions. split keeps
 * non-shared sessions as they are and reduces each shared one to a "group/filter" key. merge turns
 * each key back into a new session built from only the group name and topic filter, with its other
 * fields fixed. Shared entries therefore do not come back identical after a round trip.
 */
package app.subscription.convert;

import app.replication.providers.SplitSubscriptions;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import session.ClientSession;
import app.session.SessionExpiry;

public class SubscriptionSet {

    private final @NotNull ImmutableSet<ClientSession> subscriptions;

    public SubscriptionSet(final @NotNull ImmutableSet<ClientSession> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public @NotNull ImmutableSet<ClientSession> getSubscriptions() {
        return subscriptions;
    }

    public static @NotNull SplitSubscriptions split(final @NotNull SubscriptionSet subscriptionSet) {
        final ImmutableSet.Builder<ClientSession> nonSharedSubscriptionsBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<String> sharedSubscriptionsBuilder = ImmutableSet.builder();

        for (final ClientSession subscription : subscriptionSet.getSubscriptions()) {
            if (subscription.isShared()) {
                // Shared sessions with the same group and filter give equal keys, so they collapse
                // into a single entry.
                sharedSubscriptionsBuilder.add(subscription.getGroupName() + "/" + subscription.getTopicFilter());
            } else {
                nonSharedSubscriptionsBuilder.add(subscription);
            }
        }

        return new SplitSubscriptions(nonSharedSubscriptionsBuilder.build(), sharedSubscriptionsBuilder.build());
    }

    public static @NotNull SubscriptionSet merge(final @NotNull SplitSubscriptions splitSubscriptions) {
        final ImmutableSet.Builder<ClientSession> subscriptions = ImmutableSet.builder();
        subscriptions.addAll(splitSubscriptions.getNonSharedSubscriptions());

        for(final String sharedSubscription: splitSubscriptions.getSharedSubscriptionKeys()) {
            // The split limit of 2 cuts only at the first slash, so a filter that contains slashes
            // stays whole: "g/a/b" gives group "g" and filter "a/b".
            final String[] keys = sharedSubscription.split("/", 2);
            final String groupName = keys[0];
            final String topicFilter = keys[1];
            // Only the group name and topic filter come from the key; the empty string, zero,
            // expiry flags and empty int array are the same for every rebuilt session.
            subscriptions.add(new ClientSession("",0, SessionExpiry.of(true, false, false), groupName, ImmutableIntArray.of(), topicFilter));
        }

        return new SubscriptionSet(subscriptions.build());
    }
}
