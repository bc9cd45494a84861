/*
 * Bundles an immutable list of RetainedEntry values into one request of type
 * TelmeLinPutAllRequest. It extends AbstractWrappedRequest, parameterised by itself, and also
 * implements ClusterRequest.
 */
package telmelin;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import cluster3.ClusterRequest;

import request.AbstractWrappedRequest;

import retained3.RetainedEntry;

public class TelmeLinPutAllRequest extends AbstractWrappedRequest<TelmeLinPutAllRequest> implements ClusterRequest {

    /**
     * The ImmutableList fixes order and contents after construction, and duplicate entries are
     * kept.
     */
    private final @NotNull ImmutableList<RetainedEntry> messages;

    public TelmeLinPutAllRequest(final @NotNull ImmutableList<RetainedEntry> messages) {
        this.messages = messages;
    }

    @Override
    public @NotNull String getRequestType() {
        return "TelmeLinPutAllRequest";
    }

    public @NotNull ImmutableList<RetainedEntry> getMessages() {
        return messages;
    }
}
