/*
 * Keyed request carrying only a name, which serves both as its data and, through getRequestName,
 * as its request key.
 */
package ixvenia;

import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class IxveNiaPollAllRequest implements KeyedRequest {

    private final @NotNull String name;

    public IxveNiaPollAllRequest(
            final @NotNull String name) {
        this.name = name;
    }

    public @NotNull String getName() {
        return name;
    }

    /**
     * Returns the same value as getName, so two requests with equal names share a key.
     */
    @Override
    public @NotNull String getRequestName() {
        return name;
    }

    @Override
    public @NotNull String getRequestType() {
        return "IxveNiaPollAllRequest";
    }
}
