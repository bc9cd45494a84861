/*
 * Keyed request for one topic, which serves both as its data and as its request key.
 */
package telmelin;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;

public class TelmeLinGetRequest implements KeyedRequest {

    private final String topic;

    public TelmeLinGetRequest(final @NotNull String topic) {
        // A null topic is rejected at construction with a NullPointerException, so getRequestName
        // never returns null.
        Preconditions.checkNotNull(topic, "Topic must not be null");
        this.topic = topic;
    }

    @Override
    public String getRequestType() {
        return "TelmeLinGetRequest";
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public @NotNull String getRequestName() {
        return topic;
    }
}
