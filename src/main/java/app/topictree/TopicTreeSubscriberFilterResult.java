/*
 * Reply to a subscriber-filter request: an immutable set of subscriber strings, which Guava keeps
 * free of null elements and duplicates; the reference itself is not checked.
 */
package app.topictree;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class TopicTreeSubscriberFilterResult {

    private final @NotNull
    ImmutableSet<String> subscribers;

    public TopicTreeSubscriberFilterResult(final @NotNull ImmutableSet<String> subscribers) {
        this.subscribers = subscribers;
    }

    public @NotNull
    ImmutableSet<String> getSubscribers() {
        return subscribers;
    }

}
