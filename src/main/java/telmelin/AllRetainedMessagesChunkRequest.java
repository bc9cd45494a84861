/*
 * NamedRequest subclass that only fixes the request type; its String argument, named limit, and
 * its RequestContext go straight to the NamedRequest constructor.
 */
package telmelin;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import chunk.RequestContext;

import request.NamedRequest;

public class AllRetainedMessagesChunkRequest extends NamedRequest {

    public AllRetainedMessagesChunkRequest(
            final @NotNull String limit,
            final @NotNull RequestContext context) {
        super(limit, context);
    }

    @Override
    public @NotNull String getRequestType() {
        return "AllRetainedMessagesChunkRequest";
    }
}
