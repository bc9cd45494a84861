/*
 * Wraps a single client identifier that Jackson reads and writes under the key id through the
 * PROPERTIES creator.
 */
package app.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ClientId {

    @JsonProperty("id")
    private final @NotNull String id;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public ClientId(final @JsonProperty(value = "id") @NotNull String id) {
        this.id = id;
    }

    public @NotNull String getId() {
        return id;
    }


    @Override
    public String toString() {
        // With an id of abc, this returns Client{id='abc'}.
        return "Client{" +
                "id='" + id + '\'' +
                '}';
    }
}
