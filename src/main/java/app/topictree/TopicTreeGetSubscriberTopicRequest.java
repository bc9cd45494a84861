/*
 * Keyed request carrying a segment key, a subscriber and a Level2 topic filter; its handler
 * answers with TopicTreeSubscriberTopicResult, a set of topic strings.
 */
package app.topictree;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import tree.Level2;

import request.KeyedRequest;

public class TopicTreeGetSubscriberTopicRequest implements KeyedRequest {

    private final @NotNull String segmentKey;
    private final @NotNull String subscriber;
    private final @NotNull Level2 topicFilter;

    /**
     * The arguments are stored unchecked, so a null shows up only when a getter's result is used.
     */
    public TopicTreeGetSubscriberTopicRequest(final @NotNull String segmentKey, final @NotNull String subscriber, final @NotNull Level2 topicFilter) {
        this.segmentKey = segmentKey;
        this.subscriber = subscriber;
        this.topicFilter = topicFilter;
    }

    public @NotNull String getSegmentKey() {
        return segmentKey;
    }

    public @NotNull String getSubscriber() {
        return subscriber;
    }

    /**
     * The key is the subscriber, matching the filter request, so both queries for one subscriber
     * share a key.
     */
    @Override
    public @NotNull String getRequestName() {
        return subscriber;
    }

    public @NotNull Level2 getTopicFilter() {
        return topicFilter;
    }

    @Override
    public @NotNull String getRequestType() {
        return "TopicTreeGetSubscriberTopicRequest";
    }

}
