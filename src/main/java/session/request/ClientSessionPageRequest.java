package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import chunk.RequestContext;
import request.NamedRequest;

/**
 * Asks one node for its next page of client sessions; the node id and the paging context go
 * straight to NamedRequest.
 */
public class ClientSessionPageRequest extends NamedRequest {

    public ClientSessionPageRequest(@NotNull final String nodeId, @NotNull final RequestContext context) {
        super(nodeId, context);
    }

    @Override
    public @NotNull String getRequestType() {
        return "ClientSessionPageRequest";
    }
}
