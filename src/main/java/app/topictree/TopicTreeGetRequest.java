/*
 * Keyed lookup request for one topic string within the segment named by segmentKey; it carries no
 * subscriber.
 */
package app.topictree;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;

public class TopicTreeGetRequest implements KeyedRequest {

    private final @NotNull String segmentKey;
    private final @NotNull String topic;

    public TopicTreeGetRequest(final @NotNull String segmentKey, final @NotNull String topic) {
        this.segmentKey = segmentKey;
        this.topic = topic;

        // These checks follow assignment, yet a null still aborts construction.
        Preconditions.checkNotNull(segmentKey, "Segment Key must not be null");
        Preconditions.checkNotNull(topic, "Topic must not be null");
    }

    @Override
    public @NotNull String getRequestType() {
        return "TopicTreeGetRequest";
    }

    public @NotNull String getSegmentKey() {
        return segmentKey;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    /**
     * The key is the segment, not the topic, so lookups for different topics in one segment share
     * a key.
     */
    @Override
    public @NotNull String getRequestName() {
        return segmentKey;
    }

}
