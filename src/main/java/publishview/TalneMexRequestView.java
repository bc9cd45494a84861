/*
 * Delegating facade over a TalneMexRequest: every getter forwards to the wrapped request, so the
 * view reports the same values. getRequest returns the wrapped object itself.
 */
package publishview;

import request.ClusterMessage;

import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import publish.PublishMessage;

import publish.TalneMexRequest;

public class TalneMexRequestView implements ClusterMessage {

    private final @NotNull TalneMexRequest request;

    public TalneMexRequestView(
            final @NotNull TalneMexRequest request) {
        this.request = request;
    }

    @Override
    public @NotNull String getRequestType() {
        // Forwarded rather than written out here, so this returns TalneMexRequest, the same type
        // string as the wrapped request.
        return request.getRequestType();
    }

    public @NotNull PublishMessage getSender() {
        return request.getSender();
    }

    public int getSequenceNumber() {
        return request.getSequenceNumber();
    }

    public @NotNull String getTopic() {
        return request.getTopic();
    }

    public boolean isRetained() {
        return request.isRetained();
    }

    public boolean isShared() {
        return request.isShared();
    }

    public boolean isPersistent() {
        return request.isPersistent();
    }

    public boolean isQueued() {
        return request.isQueued();
    }

    public @NotNull ImmutableIntArray getSubscriptionIds() {
        // Hands back the same ImmutableIntArray with no copy, because that array cannot be
        // modified.
        return request.getSubscriptionIds();
    }

    public @NotNull TalneMexRequest getRequest() {
        return request;
    }
}
