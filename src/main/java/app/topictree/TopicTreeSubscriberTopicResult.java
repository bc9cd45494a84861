/*
 * Reply to a subscriber-topic request: an immutable set of topic strings, without duplicates or
 * null elements, stored as passed.
 */
package app.topictree;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class TopicTreeSubscriberTopicResult {

    private final @NotNull
    ImmutableSet<String> topics;

    public TopicTreeSubscriberTopicResult(final @NotNull ImmutableSet<String> topics) {
        this.topics = topics;
    }

    public @NotNull
    ImmutableSet<String> getTopics() {
        return topics;
    }

}
