/*
 * Asks to collect a size for one client id. The request holds only that id, which also serves as
 * its request name.
 */
package replication.queue;

import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class SharedSizeCollectRequest implements KeyedRequest {

    @NotNull
    private final String clientId;

    public SharedSizeCollectRequest(@NotNull String clientId) {
        this.clientId = clientId;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    @NotNull
    @Override
    public String getRequestName() {
        return clientId;
    }

    @Override
    @NotNull
    public String getRequestType() {
        return "SharedSizeCollectRequest";
    }
}
