/*
 * Keyed cluster request for one topic within a segment. The segment key also serves as the request
 * name, and the request type is a fixed string.
 */
package topictree2;

import request.KeyedRequest;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class TopicTreeGetRequest implements KeyedRequest {
    private final @NotNull String segmentKey;
    private final @NotNull String topic;

    public TopicTreeGetRequest(@NotNull final String segmentKey, @NotNull final String topic) {
        this.segmentKey = segmentKey;
        this.topic = topic;

        // The checks run after the fields are assigned, but the constructor throws on null, so no
        // instance with a null field is returned.
        Preconditions.checkNotNull(segmentKey, "Segment Key must not be null");
        Preconditions.checkNotNull(topic, "Topic must not be null");
    }

    @Override
    public @NotNull String getRequestType() {
        return "TopicTreeGetRequest_4_5_0";
    }

    public @NotNull String getSegmentKey() {
        return segmentKey;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    @Override
    public @NotNull String getRequestName() {
        // Returning the segment key means requests for different topics in the same segment share
        // one name.
        return segmentKey;
    }
}
