/*
 * Cluster message naming one subscriber and a list of StringPair entries to remove together, the
 * batched counterpart of the single remove request.
 */
package app.topictree;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import common.StringPair;

import request.ClusterMessage;

public class TopicTreeBatchedRemoveRequest implements ClusterMessage {

    private final @NotNull
    String subscriber;
    private final @NotNull
    ImmutableList<StringPair> topics;

    public TopicTreeBatchedRemoveRequest(final @NotNull String subscriber,
                                         final @NotNull ImmutableList<StringPair> topics) {
        // A null subscriber or list fails with NullPointerException before any field is set; an
        // empty list is accepted, and duplicate entries are kept as given.
        Preconditions.checkNotNull(subscriber, "Subscriber must not be null");
        Preconditions.checkNotNull(topics, "Topics must not be null");

        this.subscriber = subscriber;
        this.topics = topics;
    }

    public @NotNull
    String getSubscriber() {
        return subscriber;
    }

    public @NotNull
    ImmutableList<StringPair> getTopics() {
        return topics;
    }

    @Override
    public String getRequestType() {
        return "TopicTreeBatchedRemoveRequest";
    }

}
