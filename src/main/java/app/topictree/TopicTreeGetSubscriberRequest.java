/*
 * Keyed request holding a segment key, a subscriber and a topic string; the constructor stores
 * them without null checks.
 */
package app.topictree;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;

public class TopicTreeGetSubscriberRequest implements KeyedRequest {

    private final @NotNull
    String segmentKey;
    private final @NotNull String subscriber;
    private final @NotNull String topic;


    public TopicTreeGetSubscriberRequest(final @NotNull String segmentKey, final @NotNull String subscriber, final @NotNull String topic) {
        this.segmentKey = segmentKey;
        this.subscriber = subscriber;
        this.topic = topic;
    }

    public @NotNull
    String getSegmentKey() {
        return segmentKey;
    }

    public @NotNull
    String getSubscriber() {
        return subscriber;
    }

    public @NotNull
    String getTopic() {
        return topic;
    }

    /**
     * The key is the topic, so requests for one topic share a key across segments and subscribers,
     * while the other get requests key by subscriber or segment.
     */
    @Override
    public @NotNull String getRequestName() {
        return topic;
    }

    @Override
    public @NotNull String getRequestType() {
        return "TopicTreeGetSubscriberRequest";
    }

}
