/*
 * Keyed request about one subscriber in the segment segmentKey, matched against a Level2 filter;
 * its handler's reply type is TopicTreeSubscriberFilterResult.
 */
package app.topictree;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import tree.Level2;

import request.KeyedRequest;

public class TopicTreeGetSubscriberFilterRequest implements KeyedRequest {

    private final @NotNull String segmentKey;
    private final @NotNull String subscriber;
    private final @NotNull Level2 filter;

    /**
     * No null checks here; the arguments are stored as passed.
     */
    public TopicTreeGetSubscriberFilterRequest(final @NotNull String segmentKey, final @NotNull String subscriber, final @NotNull Level2 filter) {
        this.segmentKey = segmentKey;
        this.subscriber = subscriber;
        this.filter = filter;
    }

    public @NotNull String getSegmentKey() {
        return segmentKey;
    }

    public @NotNull String getSubscriber() {
        return subscriber;
    }

    /**
     * Keyed by subscriber rather than segmentKey, unlike the add and remove requests, so all such
     * requests for one subscriber share a key.
     */
    @Override
    public @NotNull String getRequestName() {
        return subscriber;
    }

    public @NotNull Level2 getFilter() {
        return filter;
    }

    @Override
    public @NotNull String getRequestType() {
        return "TopicTreeGetSubscriberFilterRequest";
    }

}
