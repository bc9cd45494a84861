/*
 * Keyed request carrying one ClientPacketIds value; its request key is that value's client id.
 */
package ixvenia;

import app.flow.ClientPacketIds;

import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class IxveNiaPutRequest implements KeyedRequest {

    private final @NotNull ClientPacketIds message;

    public IxveNiaPutRequest(final @NotNull ClientPacketIds message) {
        this.message = message;
    }

    public @NotNull ClientPacketIds getMessage() {
        return message;
    }

    @Override
    public @NotNull String getRequestType() {
        return "IxveNiaPutRequest";
    }

    /**
     * The key is read from the message on each call rather than stored, so two puts for the same
     * client id yield the same key.
     */
    @Override
    public @NotNull String getRequestName() {
        return message.getClientId();
    }
}
