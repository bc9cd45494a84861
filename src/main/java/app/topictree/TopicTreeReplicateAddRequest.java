/*
 * Keyed request with the same payload as TopicTreeAddRequest (subscription, subscriber, segment
 * key, QoS byte and optional shared group) under its own request type string. The constructor
 * takes topic and subscriber before segmentKey, so argument order differs from the add request.
 */
package app.topictree;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.client.Subscription;

import request.KeyedRequest;

public class TopicTreeReplicateAddRequest implements KeyedRequest {

    private final @NotNull Subscription topic;
    private final @NotNull String subscriber;
    private final @NotNull String segmentKey;
    /**
     * QoS is a raw byte with no range check here.
     */
    private final byte qos;
    private final @Nullable String sharedGroup;

    public TopicTreeReplicateAddRequest(final @NotNull Subscription topic, final @NotNull String subscriber, final @NotNull String segmentKey, final byte qos, final @Nullable String sharedGroup){
        this.topic = topic;
        this.subscriber = subscriber;
        this.segmentKey = segmentKey;
        this.qos = qos;
        this.sharedGroup = sharedGroup;

        // Checks follow assignment; a null topic, subscriber or segment key still makes
        // construction throw NullPointerException, while sharedGroup may stay null.
        Preconditions.checkNotNull(topic, "Topic must not be null");
        Preconditions.checkNotNull(subscriber, "Subscriber must not be null");
        Preconditions.checkNotNull(segmentKey, "Segment Key must not be null");
    }

    @Override
    public String getRequestType() {
        return "TopicTreeReplicateAddRequest";
    }

    public @NotNull Subscription getTopic() {
        return topic;
    }

    public @NotNull String getSubscriber() {
        return subscriber;
    }

    public @NotNull String getSegmentKey() {
        return segmentKey;
    }

    /**
     * Keyed by segment, the same key the add and remove requests use for that segment.
     */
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
