/*
 * Wraps an immutable Guava list of TopicSubscription entries; it is plain data, not a request, and
 * keeps list order and any duplicates as given.
 */
package subscription;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import cluster.sessions.TopicSubscription;

public class ClientSessionSubscriptionList {

    private final @NotNull ImmutableList<TopicSubscription> subscriptions;

    public ClientSessionSubscriptionList(
            final @NotNull ImmutableList<TopicSubscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public @NotNull ImmutableList<TopicSubscription> getSubscriptions() {
        return subscriptions;
    }

}
