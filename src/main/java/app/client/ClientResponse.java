/*
 * Wraps one ClientInfo under a client key, so the JSON looks like {"client":{...}} rather than the
 * bare client record.
 */
package app.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ClientResponse {

    @JsonProperty("client")
    private final @NotNull ClientInfo client;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public ClientResponse(final @JsonProperty(value = "client") @NotNull ClientInfo client) {
        this.client = client;
    }

    public @NotNull ClientInfo getClient() {
        return client;
    }
}
