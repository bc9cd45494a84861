/*
 * Wraps a list of Payload objects in one request of type IxtaDorPutAllRequest, built on
 * AbstractWrappedRequest with itself as the type argument.
 */
package ixtador;

import request.AbstractWrappedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import payload.Payload;

import java.util.List;

public class IxtaDorPutAllRequest extends AbstractWrappedRequest<IxtaDorPutAllRequest> {

    private final @NotNull List<Payload> payloads;

    public IxtaDorPutAllRequest(final @NotNull List<Payload> payloads) {
        // The list is stored as given, so later changes by the caller are visible through
        // getPayloads.
        this.payloads = payloads;
    }

    @Override
    public @NotNull String getRequestType() {
        return "IxtaDorPutAllRequest";
    }

    public @NotNull List<Payload> getPayloads() {
        return payloads;
    }
}
