/*
 * Read-only facade over a BatchedPublishRequest that reports the same request type and sender but
 * returns a fresh ArrayList copy of the sessions.
 */
package publishview;

import request.ClusterMessage;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import publish.PublishMessage;

import session.ClientSession;

import publish.BatchedPublishRequest;

import java.util.ArrayList;

public class BatchedPublishRequestView implements ClusterMessage {

    private final @NotNull BatchedPublishRequest request;

    public BatchedPublishRequestView(final @NotNull BatchedPublishRequest request) {
        this.request = request;
    }

    @Override
    public @NotNull String getRequestType() {
        return request.getRequestType();
    }

    public @NotNull PublishMessage getSender() {
        return request.getSender();
    }

    /**
     * Copies on every call, so callers may modify the returned list without touching the wrapped
     * ImmutableList; each call costs a full copy.
     */
    public @NotNull ArrayList<ClientSession> getMessages() {
        return new ArrayList<>(request.getMessages());
    }

    public @NotNull BatchedPublishRequest getRequest() {
        return request;
    }
}
