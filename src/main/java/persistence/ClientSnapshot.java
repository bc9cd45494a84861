/*
 * Bundles the result of ClientSessionPersistence.getClientSnapshot: a set of client ids, string
 * keys mapped to MessageHolder-wrapped sessions, and a list of ClientTopicPair entries. The
 * constructor keeps the three collections as given and the getters return those same references,
 * so changes made through them show in the snapshot.
 */
package persistence;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matcher.MessageHolder;
import session.ClientSession;

public class ClientSnapshot {

    private final @NotNull Set<String> clientIds;
    private final @NotNull Map<String, MessageHolder<ClientSession>> subscriptions;
    private final @NotNull List<ClientTopicPair> topicFilters;

    public ClientSnapshot(final @NotNull Set<String> clientIds,
                          final @NotNull Map<String, MessageHolder<ClientSession>> subscriptions,
                          final @NotNull List<ClientTopicPair> topicFilters) {
        this.clientIds = clientIds;
        this.subscriptions = subscriptions;
        this.topicFilters = topicFilters;
    }

    public @NotNull Set<String> getClientIds() {
        return clientIds;
    }

    public @NotNull Map<String, MessageHolder<ClientSession>> getSubscriptions() {
        return subscriptions;
    }

    public @NotNull List<ClientTopicPair> getTopicFilters() {
        return topicFilters;
    }
}
