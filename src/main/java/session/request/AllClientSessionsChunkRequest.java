/*
 * A named request whose constructor passes its client-ID string and request context straight to
 * NamedRequest, adding only a fixed request type.
 */
package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import chunk.RequestContext;
import request.NamedRequest;

public class AllClientSessionsChunkRequest extends NamedRequest {

    public AllClientSessionsChunkRequest(@NotNull final String clientIds, @NotNull final RequestContext context) {
        super(clientIds, context);
    }

    @Override
    public @NotNull String getRequestType() {
        return "AllClientSessionsChunkRequest";
    }
}
