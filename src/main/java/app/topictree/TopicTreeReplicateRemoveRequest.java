/*
 * Keyed request with the same fields and checks as TopicTreeRemoveRequest (segment key, topic
 * string, subscriber and optional shared group), sent under its own request type string.
 */
package app.topictree;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import request.KeyedRequest;

public class TopicTreeReplicateRemoveRequest implements KeyedRequest {

    private final @NotNull String segmentKey;
    private final @NotNull String topic;
    private final @NotNull String subscriber;
    private final @Nullable String sharedGroup;

    public TopicTreeReplicateRemoveRequest(final @NotNull String segmentKey, final @NotNull String topic, final @NotNull String subscriber, final @Nullable String sharedGroup) {
        this.segmentKey = segmentKey;
        this.topic = topic;
        this.subscriber = subscriber;
        this.sharedGroup = sharedGroup;

        // Although these checks run after assignment, they still prevent an instance with a null
        // segment key, topic or subscriber from being returned; sharedGroup stays unchecked and
        // may be null.
        Preconditions.checkNotNull(segmentKey, "Segment Key must not be null");
        Preconditions.checkNotNull(topic, "Topic must not be null");
        Preconditions.checkNotNull(subscriber, "Subscriber must not be null");
    }

    @Override
    public @NotNull String getRequestType() {
        return "TopicTreeReplicateRemoveRequest";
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
     * The segment key routes it, the same key the add and remove requests use for that segment.
     */
    @Override
    public @NotNull String getRequestName() {
        return segmentKey;
    }

    public @Nullable String getSharedGroup() {
        return sharedGroup;
    }

}
