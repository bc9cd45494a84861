/*
 * Keyed request naming a segment, a topic string and a subscriber, with no QoS or shared group
 * field.
 */
package app.topictree;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;

public class TopicTreeSharedSubscriberRequest implements KeyedRequest {

    private final @NotNull String segmentKey;
    private final @NotNull String topic;
    private final @NotNull String subscriber;

    /**
     * No null checks; all three values are stored as given.
     */
    public TopicTreeSharedSubscriberRequest(final @NotNull String segmentKey, final @NotNull String topic, final @NotNull String subscriber) {
        this.segmentKey = segmentKey;
        this.topic = topic;
        this.subscriber = subscriber;
    }

    public @NotNull String getSegmentKey() {
        return segmentKey;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public @NotNull String getSubscriber() {
        return subscriber;
    }

    /**
     * Keyed by segment, so it shares a key with add and remove requests for the same segment.
     */
    @Override
    public @NotNull String getRequestName() {
        return segmentKey;
    }

    @Override
    public String getRequestType() {
        return "TopicTreeSharedSubscriberRequest";
    }

}
