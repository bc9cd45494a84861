/*
 * Fieldless cluster message of type PingRequest; the private constructor leaves INSTANCE as the
 * one shared object.
 */
package ping;

import request.ClusterMessage;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class PingRequest implements ClusterMessage {

    public static final PingRequest INSTANCE = new PingRequest();

    private PingRequest() {

    }

    @Override
    public @NotNull String getRequestType() {
        return "PingRequest";
    }

}
