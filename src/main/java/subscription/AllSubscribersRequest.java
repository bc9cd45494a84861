/*
 * A NamedRequest whose name and RequestContext are stored by the superclass; this class adds only
 * its fixed type string.
 */
package subscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import chunk.RequestContext;

import request.NamedRequest;

public class AllSubscribersRequest extends NamedRequest {

    public AllSubscribersRequest(
            @NotNull final String name,
            @NotNull final RequestContext context) {
        super(name, context);
    }

    @Override
    public @NotNull String getRequestType() {
        return "AllSubscribersRequest";
    }
}
