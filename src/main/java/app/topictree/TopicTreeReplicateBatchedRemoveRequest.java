/*
 * Cluster message with the same payload as TopicTreeBatchedRemoveRequest, a subscriber and a list
 * of StringPair entries, sent under a separate request type.
 */
package app.topictree;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import common.StringPair;

import request.ClusterMessage;

public class TopicTreeReplicateBatchedRemoveRequest implements ClusterMessage {

    private final @NotNull
    String subscriber;
    private final @NotNull
    ImmutableList<StringPair> topics;

    public TopicTreeReplicateBatchedRemoveRequest(final @NotNull String subscriber,
                                                  final @NotNull ImmutableList<StringPair> topics) {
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
    public @NotNull String getRequestType() {
        return "TopicTreeReplicateBatchedRemoveRequest";
    }

}
