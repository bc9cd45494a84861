/*
 * Keyed request to add one subscriber's subscription to the topic tree segment named by
 * segmentKey, with a QoS byte and an optional shared group. Because getRequestName returns
 * segmentKey, every request for the same segment shares one key.
 */
package app.topictree;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.client.Subscription;

import request.KeyedRequest;

public class TopicTreeAddRequest implements KeyedRequest {

    private final @NotNull String segmentKey;
    private final @NotNull Subscription topic;
    private final @NotNull String subscriber;
    private final byte qos;
    /**
     * Null is accepted and never checked.
     */
    private final @Nullable String sharedGroup;

    public TopicTreeAddRequest(final @NotNull String segmentKey, final @NotNull Subscription topic, final @NotNull String subscriber, final byte qos, final @Nullable String sharedGroup){
        this.segmentKey = segmentKey;
        this.topic = topic;
        this.subscriber = subscriber;
        this.qos = qos;
        this.sharedGroup = sharedGroup;

        // The checks run after the fields are set, but a null still makes the constructor throw
        // NullPointerException, so no instance is returned with any of these three fields null;
        // qos and sharedGroup are not checked.
        Preconditions.checkNotNull(segmentKey, "Segment Key must not be null");
        Preconditions.checkNotNull(topic, "Topic must not be null");
        Preconditions.checkNotNull(subscriber, "Subscriber must not be null");
    }

    @Override
    public String getRequestType() {
        return "TopicTreeAddRequest";
    }

    public @NotNull String getSegmentKey() {
        return segmentKey;
    }

    public @NotNull Subscription getTopic() {
        return topic;
    }

    public @NotNull String getSubscriber() {
        return subscriber;
    }

    @Override
    public @NotNull String getRequestName() {
        return segmentKey;
    }

    public byte getQos() {
        return qos;
    }

    public @Nullable String getSharedGroup() {
        return sharedGroup;
    }

}
