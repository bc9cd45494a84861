/*
 * Immutable JSON value with a single "connected" flag, which Jackson builds through the annotated
 * constructor and which is read back through getConnected.
 */
package app.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

public class ClientConnectionState {
    @JsonProperty("connected")
    @Schema(description = "If this client is currently connected")
    private final boolean connected;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public ClientConnectionState(@JsonProperty("connected") final boolean connected) {
        this.connected = connected;
    }

    /**
     * Jackson derives the property name "connected" from this getter, which matches the annotated
     * field.
     */
    public boolean getConnected() {
        return connected;
    }
}
