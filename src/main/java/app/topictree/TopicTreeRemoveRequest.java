/*
 * Keyed request to remove one subscriber's subscription to a topic from the segment named by
 * segmentKey, optionally within a shared group. It mirrors TopicTreeAddRequest but holds the topic
 * as a plain String and carries no QoS.
 */
package app.topictree;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import request.KeyedRequest;

public class TopicTreeRemoveRequest implements KeyedRequest {

    private final @NotNull String segmentKey;
    private final @NotNull String topic;
    private final @NotNull String subscriber;
    /**
     * Nullable and unchecked, as in the add request.
     */
    private final @Nullable String sharedGroup;

    public TopicTreeRemoveRequest(final @NotNull String segmentKey, final @NotNull String topic, final @NotNull String subscriber, final @Nullable String sharedGroup) {
        this.segmentKey = segmentKey;
        this.topic = topic;
        this.subscriber = subscriber;
        this.sharedGroup = sharedGroup;

        // A null in any of the first three arguments throws NullPointerException from the
        // constructor, even though the fields were already assigned.
        Preconditions.checkNotNull(segmentKey, "Segment Key must not be null");
        Preconditions.checkNotNull(topic, "Topic must not be null");
        Preconditions.checkNotNull(subscriber, "Subscriber must not be null");
    }

    @Override
    public @NotNull String getRequestType() {
        return "TopicTreeRemoveRequest";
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

    public @Nullable String getSharedGroup() {
        return sharedGroup;
    }

    /**
     * Keyed by segment, so removals and additions for one segment share a key.
     */
    @Override
    public @NotNull String getRequestName() {
        return segmentKey;
    }

}
