/*
 * Signals, for one client id, that a publish is available. Unlike the keyed requests in this
 * package, it implements ClusterMessage and has only a request type, with no request name.
 */
package replication.queue;

import request.ClusterMessage;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class PublishAvailableRequest implements ClusterMessage {

    @NotNull
    private final String clientId;

    public PublishAvailableRequest(@NotNull String clientId) {
        this.clientId = clientId;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "PublishAvailableRequest";
    }
}
