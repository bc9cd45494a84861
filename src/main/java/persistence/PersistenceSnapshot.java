/*
 * Holds what ClientSessionPersistence.getSnapshot returns for a topic and bucket: an immutable set
 * of subscriber ids and an immutable map from string key to ClientSession. Both are Guava
 * immutable collections, so callers cannot change the snapshot through its getters.
 */
package persistence;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import session.ClientSession;

public class PersistenceSnapshot {

    private final @NotNull ImmutableSet<String> subscriberIds;
    private final @NotNull ImmutableMap<String, ClientSession> retainedMessages;

    public PersistenceSnapshot(final @NotNull ImmutableSet<String> subscriberIds,
                               final @NotNull ImmutableMap<String, ClientSession> retainedMessages) {
        this.subscriberIds = subscriberIds;
        this.retainedMessages = retainedMessages;
    }

    public @NotNull ImmutableSet<String> getSubscriberIds() {
        return subscriberIds;
    }

    public @NotNull ImmutableMap<String, ClientSession> getRetainedMessages() {
        return retainedMessages;
    }
}
